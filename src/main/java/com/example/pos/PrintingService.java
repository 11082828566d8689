package com.example.pos;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PrintingService extends Service {
    private static final String TAG = "PrintingService";

    private static final UUID BLUETOOTH_SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private SettingsManager settingsManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothSocket bluetoothSocket;
    private OutputStream bluetoothOutputStream;

    private static final String PREF_RECEIPT_PREFS = "ReceiptPrefs";
    private static final String PREF_RECEIPT_NUMBER = "last_receipt_number";
    private SharedPreferences receiptPrefs;
    // Prints run one at a time off the main thread, where onStartCommand is called
    private final ExecutorService printExecutor = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        super.onCreate();
        settingsManager = new SettingsManager(this);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        receiptPrefs = getSharedPreferences(PREF_RECEIPT_PREFS, Context.MODE_PRIVATE);
        if (receiptPrefs.getInt(PREF_RECEIPT_NUMBER, 0) == 0) {
            receiptPrefs.edit().putInt(PREF_RECEIPT_NUMBER, 0).apply();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "PrintingService started");

        printExecutor.execute(() -> {
            try {
                if (intent != null) {
                    try {
                        ArrayList<CartItem> cartItems = intent.getParcelableArrayListExtra("cart_items");
                        double totalAmount = intent.getDoubleExtra("total_amount", 0.0);
                        String cashierName = intent.getStringExtra("cashier_name");
                        String customerName = intent.getStringExtra("customer_name");
                        String paymentMethod = intent.getStringExtra("payment_method");
                        double cashReceived = intent.getDoubleExtra("cash_received", 0.0);
                        double change = intent.getDoubleExtra("change", 0.0);
                        String saleNumber = intent.getStringExtra("sale_number");
                        String invoiceNumber = intent.getStringExtra("invoice_number");
                        int itemsCount = intent.getIntExtra("items_count", 0);

                        if (cartItems != null && !cartItems.isEmpty()) {
                            printReceipt(cartItems, totalAmount, cashierName, customerName,
                                    paymentMethod, cashReceived, change, saleNumber, invoiceNumber, itemsCount);
                        } else {
                            Log.e(TAG, "No cart items received");
                            sendPrintResultBroadcast(false, "No items to print");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error processing print request: " + e.getMessage());
                        e.printStackTrace();
                        sendPrintResultBroadcast(false, "Print error: " + e.getMessage());
                    }
                } else {
                    Log.e(TAG, "Null intent received");
                    sendPrintResultBroadcast(false, "No print data received");
                }
            } finally {
                stopSelf(startId);
            }
        });

        return START_NOT_STICKY;
    }

    private void printReceipt(ArrayList<CartItem> cartItems, double totalAmount,
                              String cashierName, String customerName, String paymentMethod,
                              double cashReceived, double change, String saleNumber,
                              String invoiceNumber, int itemsCount) {
        AppSettings settings = settingsManager.getSettings();
        if (settings == null) {
            Log.e(TAG, "AppSettings is null");
            sendPrintResultBroadcast(false, "Settings not configured");
            return;
        }

        Log.d(TAG, "Generating receipt for " + cartItems.size() + " items");
        Log.d(TAG, "Printer type: " + settings.getPrinterType());
        Log.d(TAG, "Total amount: " + totalAmount);
        Log.d(TAG, "Customer: " + customerName);
        Log.d(TAG, "Cashier: " + cashierName);
        Log.d(TAG, "Sale Number: " + saleNumber);
        Log.d(TAG, "Invoice Number: " + invoiceNumber);

        int weighedItemsCount = 0;
        for (CartItem item : cartItems) {
            if (item.getProduct().isWeighedProduct()) {
                weighedItemsCount++;
                Log.d(TAG, "Weighed item in cart: " + item.getProduct().getName() +
                        " - Weight: " + item.getWeight() + "kg" +
                        " - Quantity: " + item.getQuantity() +
                        " - Unit Price: $" + item.getProduct().getPrice() + "/kg");
            }
        }
        Log.d(TAG, "Total weighed items: " + weighedItemsCount + " out of " + cartItems.size());

        try {
            String receiptContent = generateCompactReceiptContent(cartItems, totalAmount,
                    cashierName, customerName, paymentMethod, cashReceived, change,
                    saleNumber, invoiceNumber, itemsCount, settings);

            boolean printSuccess = false;
            String errorMessage = "";

            switch (settings.getPrinterType().toLowerCase()) {
                case "bluetooth":
                    printSuccess = printViaBluetooth(receiptContent, settings);
                    if (!printSuccess) {
                        errorMessage = "Bluetooth printing failed. Check connection and pairing.";
                    }
                    break;

                case "network":
                    printSuccess = printViaNetwork(receiptContent, settings);
                    if (!printSuccess) {
                        errorMessage = "Network printing failed. Check printer IP and connection.";
                    }
                    break;

                case "usb":
                    printSuccess = printViaUsb(receiptContent, settings);
                    if (!printSuccess) {
                        errorMessage = "USB printing failed";
                    }
                    break;

                default:
                    errorMessage = "Printer type not supported: " + settings.getPrinterType();
                    break;
            }

            if (printSuccess) {
                Log.d(TAG, "Receipt printed successfully");
                sendPrintResultBroadcast(true, "Receipt printed successfully");
            } else {
                Log.e(TAG, "Failed to print receipt: " + errorMessage);
                sendPrintResultBroadcast(false, errorMessage);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error printing receipt: " + e.getMessage());
            e.printStackTrace();
            sendPrintResultBroadcast(false, "Print error: " + e.getMessage());
        }
    }

    private String generateCompactReceiptContent(ArrayList<CartItem> cartItems, double totalAmount,
                                                 String cashierName, String customerName,
                                                 String paymentMethod, double cashReceived,
                                                 double change, String saleNumber,
                                                 String invoiceNumber, int itemsCount,
                                                 AppSettings settings) {
        StringBuilder receipt = new StringBuilder();

        receipt.append('\u001B').append("@");

        receipt.append('\u001B').append("a").append('\u0001');

        receipt.append('\u001B').append("E").append('\u0001');
        receipt.append(settings.getShopName().toUpperCase()).append("\n");
        receipt.append('\u001B').append("E").append('\u0000');

        receipt.append("----------------\n");

        receipt.append('\u001B').append("a").append('\u0000');

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault());
        String dateTime = dateFormat.format(new Date());
        String orderNum = getNextOrderNumber();

        receipt.append(dateTime).append(" #").append(orderNum).append("\n");
        receipt.append("CASHIER: ").append(cashierName != null ? cashierName : "Cashier").append("\n");

        receipt.append("----------------\n");

        receipt.append("QTY  ITEM            AMOUNT\n");
        receipt.append("----------------\n");

        for (CartItem item : cartItems) {
            String name = item.getProduct().getName();

            if (name.length() > 12) {
                name = name.substring(0, 12);
            }

            double quantity = item.getQuantity();
            double price = item.getProduct().getPrice();
            double itemTotal = quantity * price;

            String qtyStr;

            if (item.getProduct().isWeighedProduct()) {
                qtyStr = String.format(Locale.getDefault(), "%.2f", quantity);
            } else {
                if (quantity == (int)quantity) {
                    qtyStr = String.format(Locale.getDefault(), "%d", (int)quantity);
                } else {
                    qtyStr = String.format(Locale.getDefault(), "%.2f", quantity);
                }
            }

            String itemLine = String.format("%-4s %-12s %6.2f", qtyStr, name, itemTotal);
            receipt.append(itemLine).append("\n");
        }

        receipt.append("----------------\n");

        String subTotalLine = String.format("SUB-TOTAL:     $%7.2f", totalAmount);
        receipt.append(subTotalLine).append("\n");

        if (paymentMethod != null && paymentMethod.equalsIgnoreCase("cash")) {
            String cashLine = String.format("CASH:          $%7.2f", cashReceived);
            String changeLine = String.format("CHANGE:        $%7.2f", change);

            receipt.append(cashLine).append("\n");
            receipt.append(changeLine).append("\n");
        } else {
            receipt.append("PAYMENT:       ").append(paymentMethod != null ? paymentMethod : "CASH").append("\n");
        }

        receipt.append("----------------\n");

        receipt.append('\u001B').append("a").append('\u0001');
        receipt.append("THANK YOU!\n");

        receipt.append('\u001D').append("V").append('B').append('\u0000');

        return receipt.toString();
    }

    private String getNextOrderNumber() {
        int lastNumber = receiptPrefs.getInt(PREF_RECEIPT_NUMBER, 0);
        int nextNumber = lastNumber + 1;
        receiptPrefs.edit().putInt(PREF_RECEIPT_NUMBER, nextNumber).apply();

        if (nextNumber < 10) {
            return "0" + nextNumber;
        } else {
            return String.valueOf(nextNumber);
        }
    }

    private String centerText(String text) {
        int width = 32;

        if (text.length() >= width) {
            return text.substring(0, width);
        }

        int padding = (width - text.length()) / 2;
        StringBuilder centered = new StringBuilder();

        for (int i = 0; i < padding; i++) {
            centered.append(" ");
        }

        centered.append(text);

        while (centered.length() < width) {
            centered.append(" ");
        }

        return centered.toString();
    }

    private String formatToFiveDigits(String number) {
        if (number == null || number.trim().isEmpty()) {
            return generateFiveDigitNumber();
        }

        try {
            String cleanNumber = number.replaceAll("[^0-9]", "");

            if (!cleanNumber.isEmpty()) {
                int numValue = Integer.parseInt(cleanNumber);
                int fiveDigitValue = Math.abs(numValue) % 100000;
                return String.format("%05d", fiveDigitValue);
            } else {
                return generateFiveDigitNumber();
            }
        } catch (NumberFormatException e) {
            return generateFiveDigitNumber();
        }
    }

    private String generateFiveDigitNumber() {
        int randomNum = (int)(Math.random() * 90000) + 10000;
        return String.format("%05d", randomNum);
    }

    private boolean printViaBluetooth(String receiptContent, AppSettings settings) {
        Log.d(TAG, "Attempting Bluetooth print to: " + settings.getBluetoothAddress());

        if (bluetoothAdapter == null) {
            Log.e(TAG, "Bluetooth not supported");
            return false;
        }

        if (!bluetoothAdapter.isEnabled()) {
            Log.e(TAG, "Bluetooth is disabled");
            return false;
        }

        String address = settings.getBluetoothAddress();
        if (address == null || address.isEmpty()) {
            Log.e(TAG, "No Bluetooth address configured");
            return false;
        }

        address = address.toUpperCase().replace(":", "");
        if (address.length() != 12) {
            Log.e(TAG, "Invalid Bluetooth MAC address: " + address);
            return false;
        }

        StringBuilder formattedAddress = new StringBuilder();
        for (int i = 0; i < address.length(); i += 2) {
            if (i > 0) formattedAddress.append(":");
            formattedAddress.append(address.substring(i, i + 2));
        }
        String finalAddress = formattedAddress.toString();

        try {
            if (!checkBluetoothPermissions()) {
                Log.e(TAG, "Bluetooth permissions not granted");
                return false;
            }

            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(finalAddress);
            if (device == null) {
                Log.e(TAG, "Device not found: " + finalAddress);
                return false;
            }

            Log.d(TAG, "Connecting to: " + device.getName() + " (" + device.getAddress() + ")");

            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                Log.e(TAG, "Device is not paired. Please pair first in Bluetooth settings.");
                return false;
            }

            bluetoothSocket = device.createRfcommSocketToServiceRecord(BLUETOOTH_SPP_UUID);
            bluetoothAdapter.cancelDiscovery();

            try {
                bluetoothSocket.connect();
            } catch (Exception e) {
                Log.e(TAG, "Connection failed, trying fallback method...");
                try {
                    bluetoothSocket.close();
                } catch (Exception closeError) {
                    Log.e(TAG, "Error closing failed socket: " + closeError.getMessage());
                }
                try {
                    bluetoothSocket = (BluetoothSocket) device.getClass()
                            .getMethod("createRfcommSocket", int.class)
                            .invoke(device, 1);
                    bluetoothSocket.connect();
                } catch (Exception e2) {
                    Log.e(TAG, "Fallback connection also failed: " + e2.getMessage());
                    return false;
                }
            }

            bluetoothOutputStream = bluetoothSocket.getOutputStream();
            Log.d(TAG, "Bluetooth connected successfully");

            byte[] printData = receiptContent.getBytes("UTF-8");
            int chunk = 1024;
            for (int i = 0; i < printData.length; i += chunk) {
                int end = Math.min(printData.length, i + chunk);
                byte[] part = Arrays.copyOfRange(printData, i, end);
                bluetoothOutputStream.write(part);
                bluetoothOutputStream.flush();
                Thread.sleep(10);
            }

            bluetoothOutputStream.flush();

            Thread.sleep(500);

            Log.d(TAG, "Print data sent successfully");
            return true;

        } catch (Exception e) {
            Log.e(TAG, "Bluetooth printing error: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            e.printStackTrace();
            return false;
        } finally {
            disconnectBluetooth();
        }
    }

    private boolean checkBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED &&
                    (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        }
    }

    private boolean printViaNetwork(String receiptContent, AppSettings settings) {
        Log.d(TAG, "Printing via Network to: " + settings.getNetworkPrinterIp() + ":" + settings.getNetworkPrinterPort());

        PrinterManager printerManager = new PrinterManager(this);
        return printerManager.printViaNetwork(receiptContent,
                settings.getNetworkPrinterIp(),
                settings.getNetworkPrinterPort());
    }

    private boolean printViaUsb(String receiptContent, AppSettings settings) {
        Log.d(TAG, "USB printing not fully implemented in this version");
        return false;
    }

    private void disconnectBluetooth() {
        try {
            if (bluetoothOutputStream != null) {
                bluetoothOutputStream.close();
                bluetoothOutputStream = null;
            }
            if (bluetoothSocket != null) {
                bluetoothSocket.close();
                bluetoothSocket = null;
            }
            Log.d(TAG, "Bluetooth disconnected");
        } catch (Exception e) {
            Log.e(TAG, "Error disconnecting Bluetooth: " + e.getMessage());
        }
    }

    private void sendPrintResultBroadcast(boolean success, String message) {
        try {
            Intent broadcastIntent = new Intent("PRINT_RESULT");
            broadcastIntent.putExtra("success", success);
            broadcastIntent.putExtra("message", message);
            sendBroadcast(broadcastIntent);
            Log.d(TAG, "Print result broadcast sent: " + success);
        } catch (Exception e) {
            Log.e(TAG, "Error sending print result broadcast: " + e.getMessage());
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        printExecutor.shutdown();
        disconnectBluetooth();
        Log.d(TAG, "PrintingService destroyed");
    }

    public void resetOrderNumbers() {
        receiptPrefs.edit().putInt(PREF_RECEIPT_NUMBER, 0).apply();
        Log.d(TAG, "Order numbers reset to 0");
    }
}

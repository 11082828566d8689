/*
 * Robolectric tests that start PrintingService the way Android would and read back what reached
 * the printer. Each test saves settings through SettingsManager, then starts the service with a
 * checkout intent that has been through a parcel. It waits until the service stops itself for that
 * start id and takes the last PRINT_RESULT broadcast as the outcome. Network receipts go to a
 * loopback ServerSocket acting as a raw TCP printer; Bluetooth receipts are read from
 * Robolectric's shadow socket sink.
 */
package com.example.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PrintingServiceTest {
    /**
     * Saved as the Bluetooth address and also used to fetch the shadow device, so both refer to
     * the same printer.
     */
    private static final String PRINTER_ADDRESS = "00:11:22:33:AA:BB";

    private Application app;
    private PrintingService service;
    /**
     * Raised on every start, so result() waits for the stop that belongs to the latest start and
     * not an earlier one.
     */
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Only onCreate runs here; each test drives onStartCommand itself through start().
        service = Robolectric.buildService(PrintingService.class).create().get();
    }

    // The intent a checkout sends: bread by the piece and apples by weight
    private static Intent checkoutIntent() {
        Product bread = new Product();
        bread.setName("Bread");
        bread.setPrice(2.50);
        Product apples = new Product();
        apples.setName("Apples");
        apples.setPrice(4.00);
        apples.setWeighedProduct(true);
        // Bread is 2 pieces at 2.50 = 5.00 and apples are 0.75 kg at 4.00 = 3.00, for 8.00 in
        // total; 10.00 cash leaves 2.00 change. These are the figures the receipt assertions look
        // for.
        ArrayList<CartItem> cart = new ArrayList<>();
        cart.add(new CartItem(bread, 2, 0));
        cart.add(new CartItem(apples, 0.75, 0.75));
        return new Intent()
                .putParcelableArrayListExtra("cart_items", cart)
                .putExtra("total_amount", 8.00)
                .putExtra("cashier_name", "Ann")
                .putExtra("payment_method", "cash")
                .putExtra("cash_received", 10.00)
                .putExtra("change", 2.00);
    }

    /**
     * Both the Bluetooth address and the network IP are always saved, so printerType alone picks
     * the path the service takes. Callers pass port 0 where no port is used.
     */
    private void saveSettings(String printerType, int port) {
        AppSettings settings = new AppSettings();
        settings.setPrinterType(printerType);
        settings.setShopName("Corner Shop");
        settings.setBluetoothAddress(PRINTER_ADDRESS);
        settings.setNetworkPrinterIp("127.0.0.1");
        settings.setNetworkPrinterPort(port);
        new SettingsManager(app).saveSettings(settings);
    }

    // Starts the service as Android does: the intent crosses a parcel on its way there
    private void start(Intent intent) {
        Parcel parcel = Parcel.obtain();
        // Parcelling and rebuilding the intent makes CartItem's writeToParcel and its Parcel
        // constructor run, so a mismatch between them fails the test.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The rebuilt extras are unparcelled with this loader, so the CartItem and Product classes
        // can be resolved.
        delivered.setExtrasClassLoader(PrintingService.class.getClassLoader());
        // Cleared before the start, so the last broadcast seen afterwards belongs to this start.
        shadowOf(app).clearBroadcastIntents();
        service.onStartCommand(delivered, 0, ++startId);
    }

    // The service prints on its own thread and stops itself for this start once it is done
    private Intent result() throws Exception {
        // A ten-second cap, so a service that never stops fails with "timed out" instead of
        // hanging the run.
        long deadline = System.currentTimeMillis() + 10_000;
        while (shadowOf(service).getStopSelfId() != startId) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Takes the newest broadcast, relying on start() having cleared the older ones.
        Intent result = sent.get(sent.size() - 1);
        assertEquals("PRINT_RESULT", result.getAction());
        return result;
    }

    private Intent print(Intent intent) throws Exception {
        start(intent);
        return result();
    }

    private static void assertResult(Intent result, boolean success, String message) {
        assertEquals(message, result.getStringExtra("message"));
        // The default is the opposite of the expected value, so a missing "success" extra fails
        // instead of passing by accident.
        assertEquals(success, result.getBooleanExtra("success", !success));
    }

    // A raw TCP printer on this machine: each connection's bytes are one receipt
    private static CompletableFuture<String> receiveReceipt(ServerSocket printer) {
        // Runs on a common-pool thread, because the accept must be waiting while the service
        // connects and writes.
        return CompletableFuture.supplyAsync(() -> {
            try (Socket connection = printer.accept(); InputStream in = connection.getInputStream()) {
                // readAllBytes returns only at end of stream, when the service closes its socket,
                // so the whole receipt is read.
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private String printOnNetwork(ServerSocket printer) throws Exception {
        // Starts listening before the print, then waits up to ten seconds for the bytes.
        CompletableFuture<String> receipt = receiveReceipt(printer);
        assertResult(print(checkoutIntent()), true, "Receipt printed successfully");
        return receipt.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void printsReceiptOnNetworkPrinter() throws Exception {
        // Port 0 lets the system pick a free port, with a backlog of 1, bound to loopback only.
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            saveSettings("network", printer.getLocalPort());
            String receipt = printOnNetwork(printer);

            // The shop name is saved as "Corner Shop" but expected upper-cased on the receipt.
            assertTrue(receipt, receipt.contains("CORNER SHOP\n"));
            assertTrue(receipt, receipt.contains("CASHIER: Ann\n"));
            // The expected lines show a piece count printed as a whole number and a weight with
            // two decimals, both in fixed-width columns with the line total at the right.
            assertTrue(receipt, receipt.contains("2    Bread          5.00\n"));
            assertTrue(receipt, receipt.contains("0.75 Apples         3.00\n"));
            assertTrue(receipt, receipt.contains("SUB-TOTAL:     $   8.00\n"));
            assertTrue(receipt, receipt.contains("CHANGE:        $   2.00\n"));
        }
    }

    @Test
    public void printsReceiptOnPairedBluetoothPrinter() throws Exception {
        // The port is unused on the Bluetooth path.
        saveSettings("bluetooth", 0);
        // Granted up front, so the outcome depends only on the adapter and bond state set below.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice(PRINTER_ADDRESS);
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        // Created here for the device and UUID, so the test holds the socket whose output sink
        // collects the written receipt.
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

        start(checkoutIntent());
        // A Bluetooth print takes over half a second; the main thread is back long before
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertResult(result(), true, "Receipt printed successfully");

        String receipt = new String(shadowOf(socket).getOutputStreamSink().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(receipt, receipt.contains("CORNER SHOP\n"));
        assertTrue(receipt, receipt.contains("0.75 Apples         3.00\n"));
        assertTrue(receipt, receipt.contains("THANK YOU!\n"));
    }

    @Test
    public void refusesWhatItCannotPrint() throws Exception {
        // No settings have been saved yet in this test, so getSettings returns null and nothing is
        // printed.
        assertResult(print(checkoutIntent()), false, "Settings not configured");

        saveSettings("bluetooth", 0);
        // An empty intent carries no cart_items extra at all.
        assertResult(print(new Intent()), false, "No items to print");

        String bluetoothFailed = "Bluetooth printing failed. Check connection and pairing.";
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A disabled adapter and an unbonded device both give the same Bluetooth failure message.
        shadowOf(adapter).setEnabled(false);
        assertResult(print(checkoutIntent()), false, bluetoothFailed);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(PRINTER_ADDRESS)).setBondState(BluetoothDevice.BOND_NONE);
        assertResult(print(checkoutIntent()), false, bluetoothFailed);

        // "usb" has its own failure message, while an unknown type is refused with its name in the
        // message.
        saveSettings("usb", 0);
        assertResult(print(checkoutIntent()), false, "USB printing failed");
        saveSettings("serial", 0);
        assertResult(print(checkoutIntent()), false, "Printer type not supported: serial");

        // The socket closes when the block ends, so its port is known but nothing listens there
        // and the connect is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            saveSettings("network", closed.getLocalPort());
        }
        assertResult(print(checkoutIntent()), false, "Network printing failed. Check printer IP and connection.");
    }

    @Test
    public void numbersOrdersUntilReset() throws Exception {
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            saveSettings("network", printer.getLocalPort());

            assertTrue(printOnNetwork(printer).contains(" #01\n"));
            assertTrue(printOnNetwork(printer).contains(" #02\n"));
            service.resetOrderNumbers();
            assertTrue(printOnNetwork(printer).contains(" #01\n"));
        }
    }
}

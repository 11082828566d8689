/*
 * Plain holder for the printer, shop and server settings that SettingsManager writes to and
 * rebuilds from shared preferences. It has no defaults of its own, so strings stay null and the
 * port stays 0 until set.
 */
package com.example.pos;

public class AppSettings {
    private String printerType;
    private String shopName;
    private String bluetoothAddress;
    private String networkPrinterIp;
    /**
     * Zero until set; SettingsManager.getSettings fills in 9100 only when no port key was ever
     * saved.
     */
    private int networkPrinterPort;
    /**
     * The sync tests show SyncService adding a trailing slash when this value lacks one.
     */
    private String serverUrl;

    public String getPrinterType() { return printerType; }
    public void setPrinterType(String printerType) { this.printerType = printerType; }

    public String getShopName() { return shopName; }
    public void setShopName(String shopName) { this.shopName = shopName; }

    public String getBluetoothAddress() { return bluetoothAddress; }
    public void setBluetoothAddress(String bluetoothAddress) { this.bluetoothAddress = bluetoothAddress; }

    public String getNetworkPrinterIp() { return networkPrinterIp; }
    public void setNetworkPrinterIp(String networkPrinterIp) { this.networkPrinterIp = networkPrinterIp; }

    public int getNetworkPrinterPort() { return networkPrinterPort; }
    public void setNetworkPrinterPort(int networkPrinterPort) { this.networkPrinterPort = networkPrinterPort; }

    public String getServerUrl() { return serverUrl; }
    public void setServerUrl(String serverUrl) { this.serverUrl = serverUrl; }
}

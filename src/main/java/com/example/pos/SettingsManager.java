/*
 * Keeps AppSettings in the private "AppSettings" shared preferences file and rebuilds it on
 * demand. getSettings returns null while the file is empty, which lets callers tell "never
 * configured" apart from a configured app. saveSettings writes every field synchronously and only
 * then sends the SETTINGS_CHANGED broadcast, so a receiver that re-reads the preferences sees the
 * new values.
 */
package com.example.pos;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class SettingsManager {
    private static final String PREFS_NAME = "AppSettings";
    private static final String KEY_PRINTER_TYPE = "printer_type";
    private static final String KEY_SHOP_NAME = "shop_name";
    private static final String KEY_BLUETOOTH_ADDRESS = "bluetooth_address";
    private static final String KEY_NETWORK_PRINTER_IP = "network_printer_ip";
    private static final String KEY_NETWORK_PRINTER_PORT = "network_printer_port";
    private static final String KEY_SERVER_URL = "server_url";

    /**
     * Held so that saveSettings can send its broadcast.
     */
    private final Context context;
    private final SharedPreferences prefs;

    public SettingsManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // Returns null until settings have been saved once
    public AppSettings getSettings() {
        // Any stored key counts as configured. A file holding only a server URL still yields
        // settings, with the other strings null.
        if (prefs.getAll().isEmpty()) {
            return null;
        }
        AppSettings settings = new AppSettings();
        settings.setPrinterType(prefs.getString(KEY_PRINTER_TYPE, null));
        settings.setShopName(prefs.getString(KEY_SHOP_NAME, null));
        settings.setBluetoothAddress(prefs.getString(KEY_BLUETOOTH_ADDRESS, null));
        settings.setNetworkPrinterIp(prefs.getString(KEY_NETWORK_PRINTER_IP, null));
        // 9100 is used only when the port key is absent; a saved 0 comes back as 0.
        settings.setNetworkPrinterPort(prefs.getInt(KEY_NETWORK_PRINTER_PORT, 9100));
        settings.setServerUrl(prefs.getString(KEY_SERVER_URL, null));
        return settings;
    }

    // Saves the settings and tells SyncService, within this app, that they changed
    public void saveSettings(AppSettings settings) {
        // commit finishes writing before the broadcast below. A null string removes its key
        // instead of storing null. The port is always written, so even an all-null save leaves the
        // file non-empty.
        prefs.edit()
                .putString(KEY_PRINTER_TYPE, settings.getPrinterType())
                .putString(KEY_SHOP_NAME, settings.getShopName())
                .putString(KEY_BLUETOOTH_ADDRESS, settings.getBluetoothAddress())
                .putString(KEY_NETWORK_PRINTER_IP, settings.getNetworkPrinterIp())
                .putInt(KEY_NETWORK_PRINTER_PORT, settings.getNetworkPrinterPort())
                .putString(KEY_SERVER_URL, settings.getServerUrl())
                .commit();
        context.sendBroadcast(new Intent("SETTINGS_CHANGED").setPackage(context.getPackageName()));
    }
}

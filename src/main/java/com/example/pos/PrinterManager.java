package com.example.pos;

import android.content.Context;
import android.util.Log;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

// Sends receipts to a raw TCP (network) printer
public class PrinterManager {
    private static final String TAG = "PrinterManager";
    private static final int CONNECT_TIMEOUT_MS = 5000;

    // PrintingService hands in its Context; the network path needs none of it
    public PrinterManager(Context context) {
    }

    /**
     * Blocks on the network, so it runs on PrintingService's print thread, never the main thread.
     * True once every byte is written.
     */
    public boolean printViaNetwork(String content, String ip, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
            OutputStream out = socket.getOutputStream();
            out.write(content.getBytes("UTF-8"));
            out.flush();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Network printing error: " + e.getMessage());
            return false;
        }
    }
}

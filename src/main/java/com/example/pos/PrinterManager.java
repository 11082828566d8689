package com.example.pos;

import android.content.Context;
import android.util.Log;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Sends receipts to a raw TCP (network) printer
public class PrinterManager {
    private static final String TAG = "PrinterManager";
    private static final int CONNECT_TIMEOUT_MS = 5000;

    // PrintingService hands in its Context; the network path needs none of it
    public PrinterManager(Context context) {
    }

    /**
     * Android refuses network I/O on the main thread, where PrintingService runs, so the socket
     * work runs on a worker thread and this call waits for it. True once every byte is written.
     */
    public boolean printViaNetwork(String content, String ip, int port) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(() -> {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
                    OutputStream out = socket.getOutputStream();
                    out.write(content.getBytes("UTF-8"));
                    out.flush();
                    return true;
                }
            }).get();
        } catch (Exception e) {
            Log.e(TAG, "Network printing error: " + e.getMessage());
            return false;
        } finally {
            executor.shutdown();
        }
    }
}

/*
 * Reports how a sync operation ended, as a message for success or for failure.
 */
package com.example.pos;

public interface SyncCallback {
    void onSuccess(String message);

    void onError(String message);
}

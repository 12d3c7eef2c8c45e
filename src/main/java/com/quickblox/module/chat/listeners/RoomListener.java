package com.quickblox.module.chat.listeners;

/**
 * Told why a room operation failed.
 */
public interface RoomListener {

    /**
     * The error argument is a text describing why the operation failed.
     */
    public void onError(String error);
}

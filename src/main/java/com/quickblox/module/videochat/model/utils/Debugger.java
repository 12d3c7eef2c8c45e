/*
 * Writes video chat messages to the Android log under one fixed tag per area, errors at error
 * level and everything else at debug level.
 */
package com.quickblox.module.videochat.model.utils;

import android.util.Log;

/**
 * Log output of the video chat, one tag per area.
 */
public class Debugger {

    public static void logConnection(String message) {
        // String.valueOf logs a null message as "null" instead of failing.
        Log.d("VideoChatConnection", String.valueOf(message));
    }

    public static void logReceivers(String message) {
        Log.d("VideoChatReceivers", String.valueOf(message));
    }

    public static void logSenders(String message) {
        Log.d("VideoChatSenders", String.valueOf(message));
    }

    public static void logError(String message) {
        Log.e("VideoChatError", String.valueOf(message));
    }

    /**
     * The throwable is passed along so its stack trace is logged too; error itself must not be
     * null, since getMessage is called on it.
     */
    public static void logError(Throwable error) {
        Log.e("VideoChatError", String.valueOf(error.getMessage()), error);
    }
}

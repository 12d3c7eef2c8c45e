package com.quickblox.module.chat.listeners;

/**
 * Results of a chat login and the end of its connection. Called on the login thread or on Smack's
 * connection thread, not on the main thread.
 */
public interface SessionListener {

    /**
     * These callbacks do not run on the main thread, so UI work must be posted to it.
     */
    public void onLoginSuccess();

    public void onLoginError();

    public void onDisconnect();

    /**
     * exc is the cause of an unexpected drop. A normal end calls onDisconnect instead.
     */
    public void onDisconnectOnError(Exception exc);
}

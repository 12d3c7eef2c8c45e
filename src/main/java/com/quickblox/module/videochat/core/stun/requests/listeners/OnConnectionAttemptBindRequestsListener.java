package com.quickblox.module.videochat.core.stun.requests.listeners;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

/**
 * Result of a connection bind: the data connection to the peer through the relay, and its
 * streams.
 */
public interface OnConnectionAttemptBindRequestsListener {

    /**
     * The streams belong to dataSocket, and closing the socket closes them too.
     */
    void onComplete(Socket dataSocket, DataOutputStream dataOutputStream, DataInputStream dataInputStream);
}

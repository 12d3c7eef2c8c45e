package com.quickblox.module.videochat.core.stun.requests.listeners;

import java.net.Socket;

/**
 * Result of a TURN allocation with its permission: the control connection and the relayed
 * address as "ip:port".
 */
public interface OnAllocationCreatePermissionRequestsListener {

    /**
     * Over TCP, a TURN allocation lasts only while its control connection stays open.
     */
    void onComplete(Socket connectionSocket, String relayIpPort);
}

package com.quickblox.module.videochat.core.stun.requests.listeners;

import java.net.DatagramSocket;

/**
 * Result of a STUN binding over UDP: the socket it was made from and
 * "publicIp:port,localIp:port,xorAddress".
 */
public interface OnUdpBindingRequestListener {

    /**
     * fullAddress splits on ",". Each of its first two parts splits at its last ":" into ip and
     * port.
     */
    void onCompleteHandler(DatagramSocket dataSocket, String fullAddress);
}

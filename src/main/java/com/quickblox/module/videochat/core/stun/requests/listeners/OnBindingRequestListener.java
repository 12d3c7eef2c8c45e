package com.quickblox.module.videochat.core.stun.requests.listeners;

import java.net.Socket;

/**
 * Result of a STUN binding over TCP: "publicAddress,localAddress,xorMappedAddressHex".
 */
public interface OnBindingRequestListener {

    /**
     * The parts are split on ",". The third part is hex, not an address.
     */
    void onCompleteHandler(String fullAddress, Socket socket, int port);
}

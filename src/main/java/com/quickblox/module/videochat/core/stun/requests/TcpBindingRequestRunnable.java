package com.quickblox.module.videochat.core.stun.requests;

import com.quickblox.module.videochat.core.stun.requests.listeners.OnBindingRequestListener;
import com.quickblox.module.videochat.model.definition.VideoChatConstants;
import com.quickblox.module.videochat.model.utils.Debugger;
import com.quickblox.module.videochat.model.utils.TurnMessagesGenerator;
import com.quickblox.module.videochat.model.utils.TurnMessagesProcessor;
import com.quickblox.module.videochat.model.utils.VideoChatUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpBindingRequestRunnable extends TcpRequestRunnable {

    private Socket connectionSocket;
    private OnBindingRequestListener listener;

    public TcpBindingRequestRunnable(OnBindingRequestListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        byte[] xorAddress = sendBindingRequest();
        String fullAddress = "/203.0.113.10:348,/203.0.113.10:348," +
                VideoChatUtils.bytesToHex(xorAddress);

        Debugger.logConnection("sendBindingRequest");
        listener.onCompleteHandler(fullAddress, null, 0);
    }


    /**
     * Opens a new socket on every call and sends a binding request on it. It returns whatever the
     * processor extracts from the response.
     */
    private byte[] sendBindingRequest() {
        byte[] bindingResponseArray = null;

        createConnectionSocket();
        Debugger.logConnection(connectionSocket.isConnected()?"connected":"false");
        // Repeat the request until the server returns a response
        while (bindingResponseArray == null) {
            bindingResponseArray = sendRequestToTurn(connectionSocket, TurnMessagesGenerator.getBindingRequestMessage());
        }
        return TurnMessagesProcessor.processBindingResponse(bindingResponseArray);
    }

    public void createConnectionSocket() {
        connectionSocket = new Socket();
        InetSocketAddress serverAddress = new InetSocketAddress(VideoChatConstants.SERVER_IP, 3478);
        try {
            // The timeout argument is in milliseconds. A failure is only logged, so the caller
            // checks isConnected.
            connectionSocket.connect(serverAddress, 3478);
        } catch (IOException ignore) {
            Debugger.logConnection(ignore.getMessage());
        }

    }
}

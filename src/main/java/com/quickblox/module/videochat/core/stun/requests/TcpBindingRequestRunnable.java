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
        // No answer (the server unreachable or the connection lost): the listener is not called.
        if (xorAddress == null) {
            return;
        }
        String fullAddress = "/203.0.113.10:348,/203.0.113.10:348," +
                VideoChatUtils.bytesToHex(xorAddress);

        Debugger.logConnection("sendBindingRequest");
        listener.onCompleteHandler(fullAddress, null, 0);
    }


    /**
     * Opens a new socket on every call, sends one binding request on it and closes it. It returns
     * whatever the processor extracts from the response, null when there is none.
     */
    private byte[] sendBindingRequest() {
        createConnectionSocket();
        Debugger.logConnection(connectionSocket.isConnected()?"connected":"false");
        // Sent once: an exchange that fails on this socket fails again on every retry
        byte[] bindingResponseArray = sendRequestToTurn(connectionSocket, TurnMessagesGenerator.getBindingRequestMessage());
        try {
            connectionSocket.close();
        } catch (IOException ignore) {
            Debugger.logConnection(ignore.getMessage());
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

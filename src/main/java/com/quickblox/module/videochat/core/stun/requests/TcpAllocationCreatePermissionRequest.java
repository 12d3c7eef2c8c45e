/*
 * Obtains a TURN relay over TCP and then grants a peer permission on it, both on one connection.
 * run opens the socket, sendAllocationRequest sends the allocation request and parses the relay
 * address, and sendCreatePermissionRequest sends a permission request built from xorAddress. Only
 * after both exchanges does the listener receive the open socket and the relay string.
 */
package com.quickblox.module.videochat.core.stun.requests;

import com.quickblox.module.videochat.core.QBVideoChat;
import com.quickblox.module.videochat.core.stun.requests.listeners.OnAllocationCreatePermissionRequestsListener;
import com.quickblox.module.videochat.model.definition.VideoChatConstants;
import com.quickblox.module.videochat.model.utils.Debugger;
import com.quickblox.module.videochat.model.utils.TurnMessagesGenerator;
import com.quickblox.module.videochat.model.utils.TurnMessagesProcessor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpAllocationCreatePermissionRequest extends TcpRequestRunnable {

    private static final String TAG = QBVideoChat.class.getCanonicalName();

    private Socket connectionSocket;
    private OnAllocationCreatePermissionRequestsListener listener;
    /**
     * Peer address bytes supplied by the caller and passed unchanged to build the permission
     * request.
     */
    private byte[] xorAddress;

    public TcpAllocationCreatePermissionRequest(byte[] xorAddress, OnAllocationCreatePermissionRequestsListener listener) {
        this.listener = listener;
        this.xorAddress = xorAddress;
    }

    @Override
    public void run() {
        createConnectionSocket();
        sendAllocationRequest();
    }

    private void sendAllocationRequest() {
        byte[] allocationResponseArray = sendRequestToTurn(connectionSocket, TurnMessagesGenerator.getAllocationRequestMessage());
        String relayIpPort = TurnMessagesProcessor.processAllocationRequest(allocationResponseArray);
        Debugger.logConnection("relayIpPort=" + relayIpPort);
        sendCreatePermissionRequest();
        // The socket is not closed here; it passes to the listener together with the relay
        // address.
        listener.onComplete(connectionSocket,relayIpPort);
    }

    private void sendCreatePermissionRequest() {
        byte[] setPermissionResponseArray = sendRequestToTurn(connectionSocket, TurnMessagesGenerator
                .getGetPermissionRequestMessage(xorAddress));
        TurnMessagesProcessor.processSetPermissionRequest(setPermissionResponseArray);
    }

    private void createConnectionSocket() {
        connectionSocket = new Socket();
        InetSocketAddress serverAddress = new InetSocketAddress(VideoChatConstants.SERVER_IP, 3478);
        try {
            // The second argument is a connect timeout in milliseconds. A failure is only logged,
            // and the exchanges then run on an unconnected socket, where sendRequestToTurn returns
            // null.
            connectionSocket.connect(serverAddress, 3478);
        } catch (IOException e) {
            Debugger.logError(e);
        }
    }
}

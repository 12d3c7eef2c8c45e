/*
 * Waits on an already open TURN control connection for the server's connection-attempt message. It
 * then opens a second TCP connection to the same server and binds it to the connection ID taken
 * from that message. run blocks in checkForConnectionAttempt, and connectToTurn creates the data
 * socket. If that socket connected, sendConnectionBindRequest performs the bind and hands the data
 * socket and the streams left by sendRequestToTurn to the listener. If the control stream ends
 * first, the data socket fails to connect or an IOException occurs, the listener is not called.
 */
package com.quickblox.module.videochat.core.stun.requests;

import com.quickblox.module.videochat.core.QBVideoChat;
import com.quickblox.module.videochat.core.stun.requests.listeners.OnConnectionAttemptBindRequestsListener;
import com.quickblox.module.videochat.model.definition.VideoChatConstants;
import com.quickblox.module.videochat.model.utils.Debugger;
import com.quickblox.module.videochat.model.utils.TurnMessagesGenerator;
import com.quickblox.module.videochat.model.utils.TurnMessagesProcessor;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpConnectionAttemptConnectToTurnBindRequests extends TcpRequestRunnable {

    private static final String TAG = QBVideoChat.class.getCanonicalName();

    /**
     * Control connection supplied by the caller; it is only read from here and never closed.
     */
    private Socket connectionSocket;
    /**
     * Second connection created in createDataSocket; it stays open and is handed to the listener.
     */
    private Socket dataSocket;
    private OnConnectionAttemptBindRequestsListener listener;

    public TcpConnectionAttemptConnectToTurnBindRequests(Socket connectionSocket,
                                                         OnConnectionAttemptBindRequestsListener listener) {
        this.connectionSocket = connectionSocket;
        this.listener = listener;
    }

    @Override
    public void run() {
        checkForConnectionAttempt();
    }


    private void checkForConnectionAttempt() {
        try {
            // isConnected stays true once a socket has connected. If the stream has since ended,
            // read returns -1 and the method returns without a callback.
            if (connectionSocket.isConnected()) {

                DataInputStream dataInputStream = new DataInputStream(
                        new BufferedInputStream(
                                connectionSocket.getInputStream()));


                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(outStream);

                byte[] buffer = new byte[BUFFER_LENGTH];

                int read = 0;

                // read blocks until data arrives. toByteArray never returns null, so the first
                // chunk, up to BUFFER_LENGTH bytes, ends the loop and is taken as the whole
                // message.
                while ((read = dataInputStream.read(buffer)) != -1) {

                    dos.write(buffer, 0, read);
                    dos.flush();
                    if (outStream.toByteArray() != null) {
                        Debugger.logConnection("ConnectionAttempt");
                        dos.close();
                        outStream.close();
                        // toByteArray still works after close, because closing a
                        // ByteArrayOutputStream has no effect.
                        connectToTurn(TurnMessagesProcessor.processConnectionAttempt(outStream.toByteArray()));
                        return;
                    }
                }
            }
        } catch (IOException ignore) {
            Debugger.logConnection(ignore.getMessage());
        }
    }

    private void connectToTurn(byte[] connectionID) {
        createDataSocket();
        if (dataSocket.isConnected()) {
            Debugger.logConnection("ConnectionToTurn");
            sendConnectionBindRequest(connectionID);
        }
    }

    private void sendConnectionBindRequest(byte[] connectionId) {
        Debugger.logConnection("ConnectionBindRequest");

        byte[] connectionBindResponseArray = sendRequestToTurn(dataSocket, TurnMessagesGenerator
                .getConnectionBindRequestMessage(connectionId));
        TurnMessagesProcessor.processConnectionBindResponse(connectionBindResponseArray);
        // These are the inherited stream fields, set by the sendRequestToTurn call above on
        // dataSocket.
        listener.onComplete(dataSocket,dataOutputStream,dataInputStream);
    }

    public void createDataSocket() {
        try {
            InetAddress opponentAddress = InetAddress
                    .getByName(VideoChatConstants.SERVER_IP);
            int opponentPort = 3478;
            dataSocket = new Socket();

            Debugger.logConnection(opponentAddress == null ? "createDataSocket failed - opponentAddress == null"
                    : "createDataSocket success");

            InetSocketAddress serverAddress = new InetSocketAddress
                    (opponentAddress.getHostAddress().replace("/", ""), opponentPort);

            // The second argument is a connect timeout of 3478 ms. A failure is only logged and
            // leaves dataSocket unconnected, so connectToTurn skips the bind.
            dataSocket.connect(serverAddress, opponentPort);

        } catch (IOException e) {
            Debugger.logError(e);
        }
    }
}

/*
 * Base for the TCP request runnables. run does nothing here and is overridden, while
 * sendRequestToTurn performs one request-response exchange on a socket the subclass has connected.
 * Each call on a connected socket replaces the shared stream fields with new wrappers on that
 * socket, and subclasses may pass these on.
 */
package com.quickblox.module.videochat.core.stun.requests;

import com.quickblox.module.videochat.core.QBVideoChat;
import com.quickblox.module.videochat.model.utils.Debugger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

public class TcpRequestRunnable implements Runnable {

    private static final String TAG = QBVideoChat.class.getCanonicalName();

    protected DataInputStream dataInputStream;
    protected DataOutputStream dataOutputStream;
    protected final int BUFFER_LENGTH = 500;

    @Override
    public void run() {
    }

    protected byte[] sendRequestToTurn(Socket socket, byte[] headerData) {
        byte[] result = null;

        try {
            // An unconnected socket yields null without any I/O.
            if (!socket.isConnected()) {
                Debugger.logConnection("didn`t sendRequestToTurn");
            } else {
                dataOutputStream = new DataOutputStream(socket.getOutputStream());
                dataInputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                dataOutputStream.flush();
                dataOutputStream.write(headerData);

                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(outStream);

                byte[] buffer = new byte[BUFFER_LENGTH];

                int read = 0;
                // This is a single read of at most BUFFER_LENGTH (500) bytes. A longer reply, or
                // one arriving in several segments, is cut at what this read returns.
                read = dataInputStream.read(buffer);
                // If the stream had already ended, read returned -1, write throws and the catch
                // leaves result null.
                dos.write(buffer, 0, read);
                dos.flush();
                dos.close();
                outStream.close();
                Debugger.logError("sendRequestToTurn");
                result = outStream.toByteArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}

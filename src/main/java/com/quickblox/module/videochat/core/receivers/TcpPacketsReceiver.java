/*
 * Receives a TCP byte stream on a background thread, cuts it into packets at each run of eight
 * 0xFF bytes, and passes each packet body to the inherited parseIncomingData. setDataSocket must
 * be called before startReceiver, because it creates the thread that startReceiver starts.
 * stopReceiver closes the socket, which ends a blocked read with an IOException; that exception
 * also clears isRunning. Bytes after the last separator are held in previousReceivedData until a
 * later read completes the packet.
 */
package com.quickblox.module.videochat.core.receivers;

import android.os.Handler;
import android.os.Looper;

import com.quickblox.module.videochat.model.listeners.OnConnectingClientListener;
import com.quickblox.module.videochat.model.utils.Debugger;
import com.quickblox.module.videochat.model.utils.PacketsReceiver;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

public class TcpPacketsReceiver extends PacketsReceiver {


    private Thread tcpAudioVideoReceiverThread;
    private TcpAudioVideoReceiverRunnable tcpAudioVideoReceiverRunnable;

    public TcpPacketsReceiver(OnConnectingClientListener onConnectingClientListener) {
        super(onConnectingClientListener);
        // These are the four-byte type tags that TcpPacketsSender writes just before each
        // separator; the two lengths below are their byte counts.
        audioIdentifier = "F5F6F7F8";
        videoIdentifier = "F1F2F3F4";

        audioTypeLength = 4;
        videoTypeLength = 4;
    }

    public void setDataSocket(Socket dataSocket, DataInputStream dataInputStream){
        tcpAudioVideoReceiverRunnable = new TcpAudioVideoReceiverRunnable(dataSocket, dataInputStream);
        // The thread is only created here and startReceiver starts it; a Thread can be started
        // once, so starting again needs a new setDataSocket call.
        tcpAudioVideoReceiverThread = new Thread(tcpAudioVideoReceiverRunnable);
    }

    @Override
    public void startReceiver() {
        Debugger.logReceivers("startTcpReceiver");
        tcpAudioVideoReceiverThread.start();
    }

    @Override
    public void stopReceiver() {
        Debugger.logReceivers("stopTcpReceiver");
        try {
            tcpAudioVideoReceiverRunnable.dataSocket.close();
            tcpAudioVideoReceiverRunnable.isRunning = false;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private class TcpAudioVideoReceiverRunnable implements Runnable {

        private volatile boolean isRunning;
        private static final int NOT_FOUND = -1;

        private byte[] previousReceivedData;
        private volatile Socket dataSocket;
        private DataInputStream dataInputStream;

        public TcpAudioVideoReceiverRunnable(Socket dataSocket, DataInputStream dataInputStream){
            this.dataInputStream = dataInputStream;
            this.dataSocket = dataSocket;
            this.isRunning = true;
            previousReceivedData = new byte[0];
        }

        @Override
        public void run() {

            Handler errorPostHandler = new Handler(Looper.getMainLooper());
            // Runs the inherited sendErrorTask on the main thread five seconds after the loop
            // begins; by then sendError has been cleared if any read returned something other than
            // -1.
            errorPostHandler.postDelayed(sendErrorTask, 5000);
            int read;
            while (isRunning){
                // A fresh 4000-byte buffer on each pass; read may fill only part of it, so only
                // the first read bytes are passed on.
                byte[] buffer = new byte[4000];
                try {
                    read = dataInputStream.read(buffer);
                    if (read != -1) {
                        sendError = false;
                        if(read>0){
                            divideIntoVideoAudioPackets(buffer, read);
                        }
                    } else {
                        // -1 means the peer closed its side of the stream, so the loop ends.
                        isRunning = false;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    isRunning = false;
                }
            }
        }


        /**
         * Appends the new bytes to the carry-over and cuts off every complete packet. Example:
         * carry-over [A B] and a read of [C, eight FF, D] give [A B C, eight FF, D]; the separator
         * starts at 3, so [A B C] is parsed and [D] stays for the next read. Any exception here is
         * swallowed.
         */
        private void divideIntoVideoAudioPackets(byte[] receivedData, int dataLength){
            try{

                int previousLength = previousReceivedData.length;
                // Grows the carry-over by dataLength while keeping its old bytes in front; the
                // arraycopy then fills the new tail.
                previousReceivedData = Arrays.copyOf(previousReceivedData, previousLength+dataLength);
                System.arraycopy(receivedData, 0, previousReceivedData, previousLength, dataLength);
                int position = 0;
                Debugger.logReceivers("before cycle: " + dataLength);
                while (position != NOT_FOUND){
                    position = findPacketSeparatorPosition(previousReceivedData);

                    if(position ==NOT_FOUND){
                        break;
                    }

                    parseIncomingData(Arrays.copyOfRange(previousReceivedData, 0, position));
                    // Drops the parsed packet together with its eight-byte separator.
                    previousReceivedData = Arrays.copyOfRange(previousReceivedData, position+PACKET_SEPARATOR_LENGTH, previousReceivedData.length);
                }


                Debugger.logReceivers("after cycle: " + dataLength);
                System.gc();
            }catch (Exception e){
            }

        }

        private static final int PACKET_SEPARATOR_LENGTH = 8;

        /**
         * Returns the index where the first run of eight consecutive 0xFF bytes (signed value -1)
         * starts, or NOT_FOUND. Example: 0xFF at indexes 5 to 12 makes the count reach 8 at i =
         * 12, so it returns 12 - 8 + 1 = 5. In a run of nine, the ninth byte is left as the first
         * byte of the next packet.
         */
        public int findPacketSeparatorPosition(byte[] receivedData){
            byte separatorCount = 0;
            for(int i=0; i<receivedData.length;i++){
                if(receivedData[i]==-1){
                    separatorCount++;
                    if(separatorCount==PACKET_SEPARATOR_LENGTH){
                        return i-PACKET_SEPARATOR_LENGTH+1;
                    }
                }else{
                    separatorCount = 0;
                }
            }
            return NOT_FOUND;
        }
    }
}

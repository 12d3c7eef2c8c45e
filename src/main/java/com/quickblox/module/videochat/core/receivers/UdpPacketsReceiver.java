/*
 * Receives datagrams on a background thread and sorts them by an eight-byte trailer: audio
 * datagrams go straight to parseIncomingData, and video datagrams are either whole frames or
 * numbered fragments that are stitched together. setDataSocket must be called before
 * startReceiver. stopReceiver closes the socket, and the catch blocks in run absorb the exception
 * that the blocked receive then throws. Fragments build up in the inherited receivedData field. A
 * fragment number lower than the previous one marks a new frame and flushes the old one. Datagrams
 * of 30 bytes or fewer are ignored.
 */
package com.quickblox.module.videochat.core.receivers;

import android.os.Handler;
import android.os.Looper;

import com.quickblox.module.videochat.core.senders.PacketsSender;
import com.quickblox.module.videochat.model.listeners.OnConnectingClientListener;
import com.quickblox.module.videochat.model.utils.Debugger;
import com.quickblox.module.videochat.model.utils.PacketsReceiver;
import com.quickblox.module.videochat.model.utils.VideoChatUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class UdpPacketsReceiver extends PacketsReceiver{

    private Thread udpAudioVideoReceiverThread;
    private UDPAudioVideoReceiverRunnable udpAudioVideoReceiverRunnable;

    public UdpPacketsReceiver(OnConnectingClientListener onConnectingClientListener) {
        super(onConnectingClientListener);
        // These match the trailers of UdpPacketsSender. The video length is 7 because every video
        // trailer shares its first seven bytes; the eighth byte is FF for a whole frame or the
        // fragment number.
        audioIdentifier = "FFFEFDFCFBFAF8F7";
        videoIdentifier = "FFFEFDFCFBFAF9FF";

        audioTypeLength = 8;
        videoTypeLength = 7;
    }

    public void setDataSocket(DatagramSocket dataSocket){
        udpAudioVideoReceiverRunnable = new UDPAudioVideoReceiverRunnable(dataSocket);
        udpAudioVideoReceiverThread = new Thread(udpAudioVideoReceiverRunnable);
    }

    @Override
    public void startReceiver() {
        Debugger.logConnection("startReceivingDataByUdp");
        udpAudioVideoReceiverThread.start();
    }

    @Override
    public void stopReceiver() {
        udpAudioVideoReceiverRunnable.dataSocket.close();
        udpAudioVideoReceiverRunnable.isRunning = false;
    }

    private class UDPAudioVideoReceiverRunnable implements Runnable {

        private volatile boolean isRunning;
        private DatagramSocket dataSocket;
        private byte lastPacketNumber;

        public UDPAudioVideoReceiverRunnable(DatagramSocket dataSocket){
            this.dataSocket = dataSocket;
            isRunning = true;
        }

        @Override
        public void run() {
            // 50000 bytes holds the sender's largest datagram, which is a 49900-byte fragment plus
            // an eight-byte trailer.
            byte[] videoAudioData = new byte[50000];
            DatagramPacket dp = new DatagramPacket(videoAudioData,videoAudioData.length);
            try {
                Handler errorPostHandler = new Handler(Looper.getMainLooper());
                errorPostHandler.postDelayed(sendErrorTask, 2000);
                while(isRunning){
                    dataSocket.receive(dp);
                    // Copies only the received bytes, because the next receive reuses the same
                    // buffer.
                    byte[] incomingData = new byte[dp.getLength()];
                    System.arraycopy(dp.getData(), 0, incomingData, 0, dp.getLength());
                    sendError = false;
                    if(incomingData.length>30){
                        Debugger.logReceivers("incomingData="+incomingData.length);
                        checkUdpPacket(incomingData);
                    }
                }
            } catch (SocketException ignore) {
                Debugger.logReceivers(ignore.getMessage());
            } catch (IOException ignore) {
                Debugger.logReceivers(ignore.getMessage());
            }

        }

        private void checkUdpPacket(byte[] incomingData){

            PacketsSender.DataType dataType = detectPacketType(incomingData);
            // Only AUDIO and VIDEO are handled; any other detected type is dropped.
            switch (dataType){
                case AUDIO:
                    parseIncomingData(incomingData);
                    break;
                case VIDEO:
                    parseVideoPacket(incomingData);
                    break;
                default:
                    break;
            }
        }

        /**
         * Reads the last eight bytes (videoTypeLength + 1). If they equal the full video
         * identifier, the datagram is a whole frame. Otherwise the last byte is a fragment number
         * and the payload, without its trailer, is appended to receivedData. Example: a
         * 100000-byte frame arrives as fragments 1, 2 and 3, with payloads of 49900, 49900 and 200
         * bytes; when the next frame's fragment 1 arrives, 1 < 3 flushes all 100000 bytes.
         */
        private void parseVideoPacket(byte[] videoData){
            byte[] dataType = new byte[videoTypeLength+1];
            System.arraycopy(videoData, videoData.length-videoTypeLength-1, dataType, 0, dataType.length);
            String dataTypeHex = VideoChatUtils.bytesToHex(dataType);

            if(dataTypeHex.equals(videoIdentifier)){
                parseIncomingData(videoData);
            }else{
                // The numbers are compared as signed bytes, and a drop means this fragment begins
                // a new frame.
                byte currentPacketNumber = videoData[videoData.length-1];
                if(currentPacketNumber<lastPacketNumber){

                    parseIncomingData(receivedData);
                    receivedData = new byte[0];
                }

                byte[] temp = new byte[receivedData!=null ? receivedData.length : 0];
                System.arraycopy(receivedData, 0, temp, 0, temp.length);
                // The new size is the old length plus this datagram's length minus the eight
                // trailer bytes.
                receivedData = new byte[temp.length + videoData.length - videoTypeLength - 1];
                System.arraycopy(temp, 0, receivedData, 0, temp.length);
                System.arraycopy(videoData, 0, receivedData, temp.length, videoData.length-videoTypeLength-1);
                lastPacketNumber = currentPacketNumber;
            }
        }

    }
}

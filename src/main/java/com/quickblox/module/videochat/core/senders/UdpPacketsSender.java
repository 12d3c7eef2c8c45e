/*
 * Sends audio and video as datagrams to one opponent address and port, each with an eight-byte
 * trailer that UdpPacketsReceiver reads to tell audio, whole video frames and video fragments
 * apart. setOpponentIpPort must be called first: it builds one sender runnable per kind and starts
 * a thread for each. The send methods only append framed packets to those runnables' lists, and
 * the threads send them in the order they were added. Video frames larger than 49900 bytes are
 * split into fragments numbered from 1. stopSendingData clears the isSendData and isSuspendData
 * flags of both runnables.
 */
package com.quickblox.module.videochat.core.senders;

import com.quickblox.module.videochat.model.utils.Debugger;
import com.quickblox.module.videochat.model.utils.VideoChatUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class UdpPacketsSender implements PacketsSender {


    private Thread videoDataThread;
    private Thread audioDataThread;

    private UdpVideoAudioSenderRunnable videoSenderRunnable;
    private UdpVideoAudioSenderRunnable audioSenderRunnable;

    private DatagramSocket datagramSocket;

    /**
     * Marks an unfragmented frame; fragment numbers start at 1, so 0 never names a fragment.
     */
    private static final byte NO_PACKET = 0;
    /**
     * This is the largest payload per datagram; with the eight-byte trailer it makes 49908 bytes,
     * within the receiver's 50000-byte buffer.
     */
    private static final int udpPacketLength = 49900;

    public UdpPacketsSender(DatagramSocket datagramSocket){
        Debugger.logConnection("UdpPacketsSender starts");
        this.datagramSocket = datagramSocket;
    }

    public void setOpponentIpPort(String opponentIp, String opponentPort1){
        try {
            InetAddress opponentAddress = InetAddress.getByName(opponentIp);
            int opponentPort = Integer.parseInt(opponentPort1);

            // Both runnables target the same address and port; they are separate only so that
            // audio and video are sent from separate threads.
            videoSenderRunnable = new UdpVideoAudioSenderRunnable(opponentAddress, opponentPort);
            audioSenderRunnable = new UdpVideoAudioSenderRunnable(opponentAddress, opponentPort);
            startVideoAudioSend();

        } catch (UnknownHostException ignore) {
            Debugger.logConnection(ignore.getMessage());
        }
    }

    private void startVideoAudioSend(){

        videoDataThread = new Thread(videoSenderRunnable);
        videoDataThread.start();

        audioDataThread = new Thread(audioSenderRunnable);
        audioDataThread.start();
    }

    @Override
    public void sendAudioData(byte[] audioData) {
        Debugger.logSenders("sendAudioDataUdp");
        audioSenderRunnable.videoAudioDatas.add(applyAdditionalInfoForDataArray(audioData, DataType.AUDIO, NO_PACKET));
    }

    @Override
    public void sendVideoData(byte[] videoData, byte value) {
        Debugger.logSenders("sendVideoDataUdp");
        if(videoData.length>udpPacketLength){
            int position = 0;
            byte packetNumber = 1;
            // Example: 120000 bytes gives fragment 1 from offset 0 and fragment 2 from offset
            // 49900. At position 99800 the test fails, so fragment 3 carries the last 20200 bytes.
            // Because the test is strict, the final fragment is never empty; exactly 99800 bytes
            // give two full fragments.
            while(position+udpPacketLength<videoData.length){
                byte[] partVideoData = new byte[udpPacketLength];
                System.arraycopy(videoData, position, partVideoData, 0, udpPacketLength);
                videoSenderRunnable.videoAudioDatas.add(applyAdditionalInfoForDataArray(partVideoData, DataType.VIDEO, packetNumber));
                position+=udpPacketLength;
                packetNumber++;
            }
            byte[] partVideoData = new byte[(videoData.length-position)];
            System.arraycopy(videoData, position, partVideoData, 0, partVideoData.length);
            videoSenderRunnable.videoAudioDatas.add(applyAdditionalInfoForDataArray(partVideoData, DataType.VIDEO, packetNumber));
        }else{
            videoSenderRunnable.videoAudioDatas.add(applyAdditionalInfoForDataArray(videoData, DataType.VIDEO, NO_PACKET));
        }
    }

    @Override
    public void sendSuspendData(boolean isSuspendData) {
        // Both runnables get the same flag, so audio and video enter and leave the suspend phase
        // together.
        audioSenderRunnable.isSuspendData = isSuspendData;
        videoSenderRunnable.isSuspendData = isSuspendData;
    }

    @Override
    public void stopSendingData() {
        audioSenderRunnable.isSendData = false;
        videoSenderRunnable.isSendData = false;

        audioSenderRunnable.isSuspendData = false;
        videoSenderRunnable.isSuspendData = false;
    }

    /**
     * Appends the trailer without a separator, since each datagram is one packet. Example:
     * fragment 2 gets FF FE FD FC FB FA F9 02, and a whole frame gets FF FE FD FC FB FA F9 FF. The
     * audio trailer differs from these in its last two bytes.
     */
    private byte[] applyAdditionalInfoForDataArray(byte[] videoAudioData, DataType type, byte packetNumber) {
        byte[] added_data = new byte[0];
        switch (type){
            case AUDIO:
                added_data = VideoChatUtils.fromHexToByteArray("FFFEFDFCFBFAF8F7");
                break;
            case VIDEO:
                if(packetNumber==0){
                    added_data = VideoChatUtils.fromHexToByteArray("FFFEFDFCFBFAF9FF");
                }else{
                    // The seven shared video bytes are followed by the fragment number in the
                    // eighth byte.
                    added_data = new byte[8];
                    byte[] temp = VideoChatUtils.fromHexToByteArray("FFFEFDFCFBFAF9");
                    System.arraycopy(temp, 0, added_data, 0, temp.length);
                    added_data[7]=packetNumber;
                }
                break;
            default:
                break;
        }
        byte[] fullVideoAudioData = new byte[videoAudioData.length + added_data.length];
        System.arraycopy(videoAudioData, 0, fullVideoAudioData, 0, videoAudioData.length);
        System.arraycopy(added_data, 0, fullVideoAudioData, videoAudioData.length, added_data.length);
        return fullVideoAudioData;
    }

    private class UdpVideoAudioSenderRunnable extends SenderRunnable {
        private InetAddress opponentAddress;
        private int opponentPort;

        public UdpVideoAudioSenderRunnable(InetAddress opponentAddress, int opponentPort){
            this.opponentAddress = opponentAddress;
            this.opponentPort = opponentPort;
        }

        @Override
        public void run() {

            while (isSuspendData) {
                VideoChatUtils.fromHexToByteArray("xB3xB3xFFxFFxFFxFFxFFxFFxFFxFF");
            }
            while (isSendData) {
                // Sends the oldest entry and then removes it, so datagrams leave in the order they
                // were added.
                sendVideoAudioData(videoAudioDatas.get(0));
                videoAudioDatas.remove(0);
            }
        }

        @Override
        protected void sendVideoAudioData(byte[] videoAudioData) {
            DatagramPacket dp = new DatagramPacket(videoAudioData,videoAudioData.length, opponentAddress, opponentPort);
            try {
                // Each packet goes to the stored opponent address; a failed send is logged and
                // that packet is lost.
                datagramSocket.send(dp);
            } catch (IOException ignore) {
                Debugger.logSenders(ignore.getMessage());
            }
        }
    }
}

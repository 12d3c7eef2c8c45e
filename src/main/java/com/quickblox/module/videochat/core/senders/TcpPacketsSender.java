/*
 * Frames audio and video byte arrays for a TCP stream and writes them from two single-thread
 * executors, one for audio and one for video. Each packet is the payload, then a four-byte type
 * tag, then eight 0xFF bytes, which is the separator TcpPacketsReceiver splits on. From
 * construction until sendSuspendData(false) or stopSendingData, a background thread submits a
 * fixed suspend packet to the audio executor every 250 ms. stopSendingData ends that thread and
 * shuts down both executors; packets submitted after that are discarded by the DiscardPolicy.
 */
package com.quickblox.module.videochat.core.senders;

import com.quickblox.module.videochat.model.utils.Debugger;
import com.quickblox.module.videochat.model.utils.VideoChatUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class TcpPacketsSender implements PacketsSender {


    private volatile DataOutputStream dataOutputStream;
    private volatile boolean isSuspendData;

    private ThreadPoolExecutor executorServiceAudioData;
    private ThreadPoolExecutor executorServiceVideoData;
    private Thread sendSuspendDataThread;

    private long countPackage;

    public TcpPacketsSender(DataOutputStream dataOutputStream){
        // One thread each, so packets of a kind go out in the order they were submitted.
        executorServiceAudioData = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        executorServiceVideoData = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        // Packets handed over after stopSendingData has shut the pools down are dropped.
        executorServiceAudioData.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
        executorServiceVideoData.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
        countPackage = 0;
        this.dataOutputStream = dataOutputStream;
        // Suspend packets start flowing as soon as the sender is built, before any call to
        // sendSuspendData.
        isSuspendData = true;
        Debugger.logConnection("TcpPacketsSender starts");
        startSendingSuspendData();
    }

    @Override
    public void sendAudioData(byte[] audioData){
        Debugger.logSenders("sendAudioData");
        executorServiceAudioData.submit(
                new TcpVideoAudioSenderRunnable(audioData, DataType.AUDIO));
    }

    @Override
    public void sendVideoData(byte[] videoData, byte value){
        Debugger.logSenders("sendVideoData");
        executorServiceVideoData.submit(
                new TcpVideoAudioSenderRunnable(videoData, DataType.VIDEO, value));
    }

    @Override
    public void sendSuspendData(boolean isSuspendData) {
        this.isSuspendData = isSuspendData;
    }

    @Override
    public void stopSendingData() {
        isSuspendData = false;
        // The flag is cleared before the interrupt, so the loop exits after the sleep is cut short
        // instead of going round again. shutdown lets packets that are already queued still be
        // written.
        sendSuspendDataThread.interrupt();
        executorServiceAudioData.shutdown();
        executorServiceVideoData.shutdown();
    }

    private void startSendingSuspendData(){
        sendSuspendDataThread =  new Thread(new Runnable() {
            @Override
            public void run() {
                // The volatile flag lets a change made from another thread stop this loop within
                // one 250 ms cycle.
                while (isSuspendData){
                    // Suspend packets share the audio executor, so they are queued in order with
                    // audio packets and written from the same thread.
                    executorServiceAudioData.submit(new TcpVideoAudioSenderRunnable(
                            VideoChatUtils.fromHexToByteArray("xB3xB3xFFxFFxFFxFFxFFxFFxFFxFF"),
                            DataType.SUSPEND_DATA)
                    );
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        sendSuspendDataThread.start();
    }


    private class TcpVideoAudioSenderRunnable implements Runnable {

        private byte[] videoAudioData;
        private DataType type;
        private byte value;
        public TcpVideoAudioSenderRunnable(byte[] videoAudioData, DataType type){
            this.type = type;
            // Framing happens on the caller's thread when the packet is submitted, so run only
            // writes the bytes.
            this.videoAudioData = applyAdditionalInfoForDataArray(videoAudioData, type);
        }

        public TcpVideoAudioSenderRunnable(byte[] videoAudioData, DataType type, byte value){
            this.value = value;
            this.type = type;
            this.videoAudioData = applyAdditionalInfoForDataArray(videoAudioData, type);
        }

        @Override
        public void run() {
            try {
                if(type == DataType.VIDEO){
                    Debugger.logSenders("video Value 1: " + unsignedToBytes(value));
                }
                dataOutputStream.flush();
                dataOutputStream.write(videoAudioData);
                // Drops the reference once the bytes are written, so the packet can be collected
                // even while the runnable is still referenced.
                videoAudioData = null;

                if(type == DataType.VIDEO){
                    Debugger.logSenders("video Value 2: " + unsignedToBytes(value));
                }
            } catch (IOException ignore) {
                ignore.printStackTrace();
                Debugger.logSenders(ignore.getMessage());
            }
        }
        private int unsignedToBytes(byte b) {
            // Masks the byte to 0..255 for logging; for example, byte -1 logs as 255.
            return b & 0xFF;
        }

        /**
         * Returns the payload followed by the type tag and the eight-byte separator. Example: a
         * 3-byte audio payload becomes 15 bytes, which are the payload, F5 F6 F7 F8, then eight
         * FF. Suspend packets get no tag, only the separator.
         */
        private byte[] applyAdditionalInfoForDataArray(byte[] videoAudioData, DataType type) {
            byte[] added_data = new byte[0];
            switch (type){
                case AUDIO:
                    added_data = VideoChatUtils.fromHexToByteArray("F5F6F7F8");
                    break;
                case VIDEO:
                    added_data = VideoChatUtils.fromHexToByteArray("F1F2F3F4");
                    break;
                case SUSPEND_DATA:
                    added_data = new byte[0];
                    break;
                default:
                    break;
            }

            byte[] packetSeparator = VideoChatUtils.fromHexToByteArray("FFFFFFFFFFFFFFFF");
            byte[] fullVideoAudioData = new byte[videoAudioData.length + added_data.length + packetSeparator.length];
            System.arraycopy(videoAudioData, 0, fullVideoAudioData, 0, videoAudioData.length);
            System.arraycopy(added_data, 0, fullVideoAudioData, videoAudioData.length, added_data.length);
            System.arraycopy(packetSeparator, 0, fullVideoAudioData, videoAudioData.length + added_data.length, packetSeparator.length);
            return fullVideoAudioData;
        }
    }
}

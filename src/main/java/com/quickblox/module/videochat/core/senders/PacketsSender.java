package com.quickblox.module.videochat.core.senders;

/**
 * Sends tagged audio and video packets to the opponent. While suspended, no media goes out (the
 * TCP sender sends keep-alive packets instead).
 */
public interface PacketsSender {

    enum DataType {AUDIO, VIDEO, SUSPEND_DATA}

    void sendAudioData(byte[] audioData);

    void sendVideoData(byte[] videoData, byte value);

    /**
     * true suspends sending media; false resumes it.
     */
    void sendSuspendData(boolean isSuspendData);

    void stopSendingData();
}

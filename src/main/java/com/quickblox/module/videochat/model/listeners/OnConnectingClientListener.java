package com.quickblox.module.videochat.model.listeners;

/**
 * Receives what a packets receiver takes from the opponent: audio and video with their tags
 * stripped, on the receiver's thread, and a failure when no data arrived in time, on the main
 * thread.
 */
public interface OnConnectingClientListener {

    /**
     * This runs on the receiver thread, so UI work must be posted to the main thread.
     */
    void onAudioDataReceive(byte[] audioData);

    void onVideoDataReceive(byte[] videoData);

    /**
     * This runs on the main thread, so views may be touched here directly.
     */
    void onConnectionFailed();
}

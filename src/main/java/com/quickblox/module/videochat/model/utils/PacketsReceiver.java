package com.quickblox.module.videochat.model.utils;

import com.quickblox.module.videochat.core.senders.PacketsSender;
import com.quickblox.module.videochat.model.listeners.OnConnectingClientListener;

import java.util.Arrays;

/**
 * Base of the TCP and UDP receivers. A packet ends with its tag: audioIdentifier, or the first
 * videoTypeLength bytes of videoIdentifier followed (over UDP) by a fragment number. The tag is
 * stripped and the data handed to the listener.
 */
public abstract class PacketsReceiver {

    /** Payload of the TCP sender's keep-alive packets. */
    private static final byte[] SUSPEND_DATA = VideoChatUtils.fromHexToByteArray("B3B3");

    /**
     * Subclasses must set these before data arrives; fromHexToByteArray on a null identifier
     * throws.
     */
    protected String audioIdentifier;
    protected String videoIdentifier;
    protected int audioTypeLength;
    protected int videoTypeLength;

    /** Cleared by the receiver thread on the first data it gets. */
    protected volatile boolean sendError = true;
    /** Reassembled UDP video fragments. */
    protected byte[] receivedData = new byte[0];

    private final OnConnectingClientListener onConnectingClientListener;

    /** Posted by the receiver thread when it starts: reports a failure if nothing has arrived. */
    protected Runnable sendErrorTask = new Runnable() {
        @Override
        public void run() {
            // sendError is cleared by the receiver thread; volatile makes that write visible to
            // this check.
            if (sendError) {
                Debugger.logReceivers("no data received");
                onConnectingClientListener.onConnectionFailed();
            }
        }
    };

    public PacketsReceiver(OnConnectingClientListener onConnectingClientListener) {
        this.onConnectingClientListener = onConnectingClientListener;
    }

    public abstract void startReceiver();

    public abstract void stopReceiver();

    /**
     * Tagged audio and video go to the listener without their tag. Empty packets and keep-alives
     * are dropped; other untagged data is reassembled UDP video.
     */
    protected void parseIncomingData(byte[] data) {
        // Keep this before tag detection: a keep-alive carries no tag and would otherwise reach
        // the listener as video data.
        if (data.length == 0 || Arrays.equals(data, SUSPEND_DATA)) {
            return;
        }
        switch (detectPacketType(data)) {
            case AUDIO:
                onConnectingClientListener.onAudioDataReceive(stripTag(data, audioIdentifier));
                break;
            case VIDEO:
                onConnectingClientListener.onVideoDataReceive(stripTag(data, videoIdentifier));
                break;
            default:
                onConnectingClientListener.onVideoDataReceive(data);
                break;
        }
    }

    protected PacketsSender.DataType detectPacketType(byte[] data) {
        // Audio is tried first, so data whose end matches both tags counts as audio.
        if (hasTag(data, audioIdentifier, audioTypeLength)) {
            return PacketsSender.DataType.AUDIO;
        }
        if (hasTag(data, videoIdentifier, videoTypeLength)) {
            return PacketsSender.DataType.VIDEO;
        }
        // Here SUSPEND_DATA only means untagged; parseIncomingData passes such data on as video.
        return PacketsSender.DataType.SUSPEND_DATA;
    }

    /** The identifier sits at the end of the data; its first typeLength bytes must match. */
    private static boolean hasTag(byte[] data, String identifier, int typeLength) {
        // Only the first typeLength bytes of the tag are compared, starting where the whole tag
        // would begin; the rest, the UDP fragment number, may differ. A 3-byte tag with typeLength
        // 2 on 10 bytes compares bytes 7 and 8 and leaves byte 9 free.
        byte[] tag = VideoChatUtils.fromHexToByteArray(identifier);
        int start = data.length - tag.length;
        // Data shorter than the tag cannot carry it.
        if (start < 0) {
            return false;
        }
        // typeLength must not exceed the tag's byte length, or tag[i] goes out of bounds.
        for (int i = 0; i < typeLength; i++) {
            if (data[start + i] != tag[i]) {
                return false;
            }
        }
        return true;
    }

    private static byte[] stripTag(byte[] data, String identifier) {
        // Drops identifier.length() / 2 bytes; this equals the tag size only for a plain hex
        // identifier, e.g. 6 characters drop 3 bytes.
        return Arrays.copyOf(data, data.length - identifier.length() / 2);
    }
}

/*
 * Calls the receivers' tag detection and parsing directly on byte arrays, without sockets. Each
 * listener call is recorded as a short string, so a whole sequence can be compared in one
 * assertion. TCP packets are checked with a four-byte tag at the end, and UDP packets with eight
 * tag bytes after the payload, where video is still recognised with different final bytes.
 */
package com.quickblox.module.videochat.model.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.quickblox.module.videochat.core.receivers.TcpPacketsReceiver;
import com.quickblox.module.videochat.core.receivers.UdpPacketsReceiver;
import com.quickblox.module.videochat.core.senders.PacketsSender.DataType;
import com.quickblox.module.videochat.model.listeners.OnConnectingClientListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Packet tags: how the receivers tell audio from video, and what they pass on. */
public class PacketTagsTest {

    /**
     * Each entry is the kind plus the payload in hex, so the stripped tag shows directly:
     * 0102F5F6F7F8 must appear as audio 0102.
     */
    final List<String> passed = new ArrayList<String>();
    final OnConnectingClientListener listener = new OnConnectingClientListener() {
        public void onAudioDataReceive(byte[] audioData) { passed.add("audio " + VideoChatUtils.bytesToHex(audioData)); }
        public void onVideoDataReceive(byte[] videoData) { passed.add("video " + VideoChatUtils.bytesToHex(videoData)); }
        public void onConnectionFailed() { passed.add("failed"); }
    };

    static byte[] bytes(String hex) {
        return VideoChatUtils.fromHexToByteArray(hex);
    }

    @Test
    public void tcpTags() {
        PacketsReceiver tcp = new TcpPacketsReceiver(listener);
        assertEquals(DataType.AUDIO, tcp.detectPacketType(bytes("0102F5F6F7F8")));
        assertEquals(DataType.VIDEO, tcp.detectPacketType(bytes("0102F1F2F3F4")));
        assertEquals(DataType.SUSPEND_DATA, tcp.detectPacketType(bytes("B3B3")));

        tcp.parseIncomingData(bytes("0102F5F6F7F8"));
        tcp.parseIncomingData(bytes("0304F1F2F3F4"));
        tcp.parseIncomingData(bytes("B3B3")); // keep-alive
        // An empty array must produce no listener call.
        tcp.parseIncomingData(new byte[0]);
        // Only the two media packets get through, each without its four tag bytes; the keep-alive
        // and the empty array add nothing.
        assertEquals(List.of("audio 0102", "video 0304"), passed);
    }

    @Test
    public void udpTagsWithFragmentNumbers() {
        PacketsReceiver udp = new UdpPacketsReceiver(listener);
        assertEquals(DataType.AUDIO, udp.detectPacketType(bytes("01FFFEFDFCFBFAF8F7")));
        // Video is recognised whether the final byte is FF or 02, while the packet without FF
        // after its first byte is suspend data.
        assertEquals(DataType.VIDEO, udp.detectPacketType(bytes("01FFFEFDFCFBFAF9FF")));
        assertEquals(DataType.VIDEO, udp.detectPacketType(bytes("01FFFEFDFCFBFAF902")));
        assertEquals(DataType.SUSPEND_DATA, udp.detectPacketType(bytes("01FEFDFCFBFAF8F7")));

        udp.parseIncomingData(bytes("01FFFEFDFCFBFAF8F7"));
        udp.parseIncomingData(bytes("02FFFEFDFCFBFAF9FF"));
        udp.parseIncomingData(bytes("0A0B")); // fragments put back together carry no tag
        // The eight tag bytes after the one payload byte are stripped, and the untagged buffer
        // passes through whole as video.
        assertEquals(List.of("audio 01", "video 02", "video 0A0B"), passed);
    }
}

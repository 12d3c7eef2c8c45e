package com.quickblox.module.videochat.core.receivers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quickblox.module.videochat.core.senders.TcpPacketsSender;
import com.quickblox.module.videochat.core.senders.UdpPacketsSender;
import com.quickblox.module.videochat.model.listeners.OnConnectingClientListener;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Q8: audio and video packets sent and received over TCP and UDP sockets on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(manifest = Config.NONE, sdk = 35)
public class PacketsTransportTest {

    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /** Keeps what a receiver hands over. */
    static class Received implements OnConnectingClientListener {
        final List<byte[]> audio = new CopyOnWriteArrayList<byte[]>();
        final List<byte[]> video = new CopyOnWriteArrayList<byte[]>();
        volatile boolean failed;

        public void onAudioDataReceive(byte[] audioData) { audio.add(audioData); }
        public void onVideoDataReceive(byte[] videoData) { video.add(videoData); }
        public void onConnectionFailed() { failed = true; }

        void await(int audioCount, int videoCount) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while ((audio.size() < audioCount || video.size() < videoCount) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertTrue("audio " + audio.size() + ", video " + video.size(),
                    audio.size() >= audioCount && video.size() >= videoCount);
        }
    }

    /** Random media bytes without 0xFF, so no run of them looks like the TCP packet separator. */
    static byte[] media(int length) {
        byte[] data = new byte[length];
        Random random = new Random(length);
        for (int i = 0; i < length; i++) {
            data[i] = (byte) random.nextInt(0xFF);
        }
        return data;
    }

    @Test
    public void tcp() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, LOOPBACK);
             Socket client = new Socket(LOOPBACK, server.getLocalPort());
             Socket accepted = server.accept()) {
            Received received = new Received();
            TcpPacketsReceiver receiver = new TcpPacketsReceiver(received);
            receiver.setDataSocket(accepted, new DataInputStream(new BufferedInputStream(accepted.getInputStream())));
            receiver.startReceiver();
            TcpPacketsSender sender = new TcpPacketsSender(new DataOutputStream(client.getOutputStream()));
            Thread.sleep(600); // keep-alive packets go out until media starts

            sender.sendSuspendData(false);
            byte[] audio = media(50);
            byte[] video = media(700);
            sender.sendAudioData(audio);
            Thread.sleep(100);
            sender.sendVideoData(video, (byte) 1);
            received.await(1, 1);

            assertArrayEquals(audio, received.audio.get(0));
            assertArrayEquals(video, received.video.get(0));
            assertEquals(1, received.audio.size());
            assertEquals(1, received.video.size());
            sender.stopSendingData();
            receiver.stopReceiver();
        }
    }

    @Test
    public void udpWithFragmentedVideo() throws Exception {
        try (DatagramSocket receiving = new DatagramSocket(0, LOOPBACK);
             DatagramSocket sending = new DatagramSocket(0, LOOPBACK)) {
            Received received = new Received();
            UdpPacketsReceiver receiver = new UdpPacketsReceiver(received);
            receiver.setDataSocket(receiving);
            receiver.startReceiver();
            UdpPacketsSender sender = new UdpPacketsSender(sending);
            sender.setOpponentIpPort(LOOPBACK.getHostAddress(), String.valueOf(receiving.getLocalPort()));
            sender.sendSuspendData(false);

            byte[] audio = media(50);
            byte[] smallVideo = media(900);
            byte[] largeVideo = media(60000); // two datagrams: 49900 bytes and the rest
            sender.sendAudioData(audio);
            sender.sendVideoData(smallVideo, (byte) 0);
            Thread.sleep(100);
            sender.sendVideoData(largeVideo, (byte) 0);
            Thread.sleep(100);
            sender.sendVideoData(media(50001), (byte) 0); // its first datagram completes the previous frame
            received.await(1, 2);

            assertArrayEquals(audio, received.audio.get(0));
            assertArrayEquals(smallVideo, received.video.get(0));
            assertArrayEquals(largeVideo, received.video.get(1));

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertFalse(received.failed);
            sender.stopSendingData();
            receiver.stopReceiver();
        }
    }

    @Test
    public void silentConnectionIsReported() throws Exception {
        try (DatagramSocket receiving = new DatagramSocket(0, LOOPBACK)) {
            Received received = new Received();
            UdpPacketsReceiver receiver = new UdpPacketsReceiver(received);
            receiver.setDataSocket(receiving);
            receiver.startReceiver();
            Thread.sleep(200);

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertTrue(received.failed);
            receiver.stopReceiver();
        }
    }
}

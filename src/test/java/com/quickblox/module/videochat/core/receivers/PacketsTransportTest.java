/*
 * Drives the packet senders and receivers over real loopback sockets. A TcpPacketsSender writes to
 * a client socket whose accepted end feeds a TcpPacketsReceiver, and a UdpPacketsSender sends
 * datagrams to a UdpPacketsReceiver's socket. Each receiver reports to a Received listener, which
 * stores audio and video payloads and a failure flag for the test thread to poll. media returns
 * the same bytes for a given length, so expected payloads can be rebuilt instead of stored.
 * Besides round trips, the tests cover ordering, arbitrary stream boundaries, UDP fragmentation,
 * threads ending on stop or peer close, and the failure report on a silent UDP connection.
 */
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
import com.quickblox.module.videochat.model.utils.VideoChatUtils;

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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Audio and video packets sent and received over TCP and UDP sockets on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(manifest = Config.NONE, sdk = 35)
public class PacketsTransportTest {

    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /** Keeps what a receiver hands over. */
    static class Received implements OnConnectingClientListener {
        final List<byte[]> audio = new CopyOnWriteArrayList<byte[]>();
        final List<byte[]> video = new CopyOnWriteArrayList<byte[]>();
        /**
         * volatile because it is written by the listener callback and read by the test's
         * assertions.
         */
        volatile boolean failed;

        public void onAudioDataReceive(byte[] audioData) { audio.add(audioData); }
        public void onVideoDataReceive(byte[] videoData) { video.add(videoData); }
        public void onConnectionFailed() { failed = true; }

        /**
         * Waits up to 10 s for at least the given counts and then asserts them, printing both
         * counts on timeout; the counts are minimums, so extra packets do not fail it.
         */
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
        // Seeding with the length makes every call with the same length return the same bytes,
        // which is how later assertions rebuild the expected packets.
        Random random = new Random(length);
        for (int i = 0; i < length; i++) {
            // The bound is exclusive, so values run from 0 to 254; 254 casts to (byte) -2, and -1
            // never occurs.
            data[i] = (byte) random.nextInt(0xFF);
        }
        return data;
    }

    /** A started receiver on the accepted end of a loopback connection. */
    static TcpPacketsReceiver tcpReceiver(Socket accepted, Received received) throws Exception {
        TcpPacketsReceiver receiver = new TcpPacketsReceiver(received);
        receiver.setDataSocket(accepted, new DataInputStream(new BufferedInputStream(accepted.getInputStream())));
        receiver.startReceiver();
        return receiver;
    }

    @Test
    public void tcp() throws Exception {
        // Port 0 binds a free port, and backlog 1 queues the single client, so accept returns
        // without a second thread.
        try (ServerSocket server = new ServerSocket(0, 1, LOOPBACK);
             Socket client = new Socket(LOOPBACK, server.getLocalPort());
             Socket accepted = server.accept()) {
            Received received = new Received();
            TcpPacketsReceiver receiver = tcpReceiver(accepted, received);
            TcpPacketsSender sender = new TcpPacketsSender(new DataOutputStream(client.getOutputStream()));
            Thread.sleep(600); // keep-alive packets go out until media starts

            // From here on the sender carries media instead of keep-alives.
            sender.sendSuspendData(false);
            byte[] audio = media(50);
            byte[] video = media(700);
            sender.sendAudioData(audio);
            // Audio and video go through separate executor pools, named below, so the pause spaces
            // out the two writes.
            Thread.sleep(100);
            sender.sendVideoData(video, (byte) 1);
            received.await(1, 1);

            assertArrayEquals(audio, received.audio.get(0));
            assertArrayEquals(video, received.video.get(0));
            // Exactly one of each: neither the earlier keep-alives nor the suspend change may
            // surface as media.
            assertEquals(1, received.audio.size());
            assertEquals(1, received.video.size());

            // packets sent in quick succession arrive in their order; a stop ends the sender's threads
            for (int i = 0; i < 100; i++) {
                // Lengths 40 to 139 make every packet distinct, and media(40 + i) rebuilds each
                // one for the comparison.
                sender.sendAudioData(media(40 + i));
            }
            // 101 audio packets in total, the first plus these hundred, so index 1 + i holds
            // packet i.
            received.await(101, 1);
            for (int i = 0; i < 100; i++) {
                assertArrayEquals("packet " + i, media(40 + i), received.audio.get(1 + i));
            }

            // the receiver takes the stream at any boundary: in pieces of 10 bytes, then 9000 bytes at once
            client.setTcpNoDelay(true);
            // Builds a frame by hand: the payload, then the tag that PacketTagsTest shows is read
            // as audio, then eight 0xFF bytes as the separator; for 50 bytes of audio the frame is
            // 62 bytes long.
            byte[] framed = VideoChatUtils.fromHexToByteArray(VideoChatUtils.bytesToHex(audio) + "F5F6F7F8FFFFFFFFFFFFFFFF");
            // 62 bytes go out as six 10-byte writes and a final 2-byte write, 10 ms apart, so the
            // receiver sees the frame in pieces.
            for (int i = 0; i < framed.length; i += 10) {
                client.getOutputStream().write(framed, i, Math.min(10, framed.length - i));
                Thread.sleep(10);
            }
            byte[] largeVideo = media(9000);
            // 9000 bytes of video with tag and separator go out in a single write, the opposite
            // boundary case.
            client.getOutputStream().write(VideoChatUtils.fromHexToByteArray(
                    VideoChatUtils.bytesToHex(largeVideo) + "F1F2F3F4FFFFFFFFFFFFFFFF"));
            // Counts over everything so far: 102 audio packets and 2 video packets.
            received.await(102, 2);
            assertArrayEquals(audio, received.audio.get(101));
            assertArrayEquals(largeVideo, received.video.get(1));

            sender.stopSendingData();
            for (String pool : new String[] {"executorServiceAudioData", "executorServiceVideoData"}) {
                // awaitTermination returns false if the pool is still running after 2 s, which
                // fails the assertion with the pool's name.
                assertTrue(pool, ((ExecutorService) ReflectionHelpers.getField(sender, pool)).awaitTermination(2, TimeUnit.SECONDS));
            }
            receiver.stopReceiver();
        }
    }

    @Test
    public void tcpReceiverEndsWhenThePeerClosesOrResets() throws Exception {
        // Runs twice: a plain close ends the stream normally, while SO_LINGER on with timeout 0
        // makes close send a reset, so the receiver meets end of stream in one run and a reset in
        // the other.
        for (boolean reset : new boolean[] {false, true}) {
            try (ServerSocket server = new ServerSocket(0, 1, LOOPBACK);
                 Socket client = new Socket(LOOPBACK, server.getLocalPort());
                 Socket accepted = server.accept()) {
                TcpPacketsReceiver receiver = tcpReceiver(accepted, new Received());
                client.setSoLinger(reset, 0);
                client.close();
                // The receiver's thread must have ended within 2 s of the peer going away.
                Thread thread = (Thread) ReflectionHelpers.getField(receiver, "tcpAudioVideoReceiverThread");
                thread.join(2000);
                assertFalse("reset " + reset, thread.isAlive());
            }
        }
    }

    @Test
    public void udpSenderStoppedWhileSuspendedEndsItsThreads() throws Exception {
        try (DatagramSocket sending = new DatagramSocket(0, LOOPBACK)) {
            UdpPacketsSender sender = new UdpPacketsSender(sending);
            // sendSuspendData(false) is never called, so the sender is still suspended when
            // stopped; the destination port is never read from.
            sender.setOpponentIpPort(LOOPBACK.getHostAddress(), "9");
            sender.stopSendingData();
            for (String name : new String[] {"videoDataThread", "audioDataThread"}) {
                Thread thread = (Thread) ReflectionHelpers.getField(sender, name);
                thread.join(2000);
                assertFalse(name, thread.isAlive());
            }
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
            // The 60000-byte frame must come back whole, rebuilt from its two datagrams.
            assertArrayEquals(largeVideo, received.video.get(1));

            // Advances the main looper's clock by 3 s so any check posted there runs; with traffic
            // flowing it must not report a failure.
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
            // Gives the receiver time to start before the clock is advanced.
            Thread.sleep(200);

            // With no datagram received, advancing 3 s must lead to onConnectionFailed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertTrue(received.failed);
            receiver.stopReceiver();
        }
    }
}

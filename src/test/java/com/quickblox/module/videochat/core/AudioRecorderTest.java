/*
 * Runs the audio path end to end under Robolectric. A shadow microphone source produces a tone,
 * and AudioRecorder hands each chunk to its listener, which sends it through a TcpPacketsSender
 * into a loopback socket. A TcpPacketsReceiver on the accepted end passes audio packets back to
 * the same AudioRecorder's playAudio. A shadow AudioTrack listener then turns what reaches the
 * speaker back into samples. Recorded and played chunks go into copy-on-write lists that the
 * polling test thread reads while they are appended to. The test checks that stopping leaves both
 * the recorder and the track uninitialized, and that the first played chunk matches some recorded
 * chunk.
 */
package com.quickblox.module.videochat.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.media.AudioTrack;

import com.quickblox.module.videochat.core.receivers.TcpPacketsReceiver;
import com.quickblox.module.videochat.core.senders.TcpPacketsSender;
import com.quickblox.module.videochat.model.listeners.OnConnectingClientListener;
import com.quickblox.module.videochat.model.listeners.OnQBVideoChatListener;
import com.quickblox.module.videochat.model.objects.CallState;
import com.quickblox.module.videochat.model.objects.VideoChatConfig;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Audio recorded (a 440 Hz tone from the shadow microphone), encoded, sent over a loopback TCP
 * connection, received, decoded and played back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(manifest = Config.NONE, sdk = 35)
public class AudioRecorderTest {

    /**
     * Every chunk the shadow microphone hands out, in order; the final check searches all of them
     * rather than assuming which one is played first.
     */
    private final List<short[]> recorded = new CopyOnWriteArrayList<short[]>();
    /**
     * Chunks written to any shadow AudioTrack, turned back into samples; the test waits until at
     * least three are here.
     */
    private final List<short[]> played = new CopyOnWriteArrayList<short[]>();

    /** The microphone: a tone in 16-bit little-endian PCM at 8 kHz, in real time. */
    private final ShadowAudioRecord.AudioRecordSource tone = new ShadowAudioRecord.AudioRecordSource() {
        // Running sample index kept across calls, so consecutive reads continue the waveform
        // without a jump in phase.
        private int sample;

        @Override
        public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
            // size is in bytes and each 16-bit sample takes two, so a 320-byte request yields 160
            // samples; an odd trailing byte is left unwritten.
            short[] samples = new short[size / 2];
            for (int i = 0; i < samples.length; i++, sample++) {
                // Amplitude 8000 at 440 cycles per 8000 samples; for sample 5 the angle is
                // 2π*0.275 ≈ 1.728 rad, sin ≈ 0.9877, and the cast truncates 7901.5 to 7901.
                samples[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000));
                // Low byte first, then the high byte from the arithmetic shift, which is
                // little-endian order: 7901 (0x1EDD) is written as DD then 1E.
                buffer[offset + 2 * i] = (byte) samples[i];
                buffer[offset + 2 * i + 1] = (byte) (samples[i] >> 8);
            }
            recorded.add(samples);
            try {
                // Sleeps one millisecond per 8 samples, the playing time at 8 kHz, so the source
                // delivers in real time; 160 samples sleep 20 ms.
                Thread.sleep(samples.length / 8);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the calling thread still sees it after the sleep
                // is cut short.
                Thread.currentThread().interrupt();
            }
            // Always reports the full requested size as read.
            return size;
        }
    };

    /**
     * Rebuilds signed samples from little-endian bytes: the low byte is masked to 0..255, and the
     * high byte keeps its sign through the shift, so DD 1E gives 7901 and 00 FF gives -256.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        short[] samples = new short[data.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) ((data[2 * i] & 0xFF) | (data[2 * i + 1] << 8));
        }
        played.add(samples);
    };

    @After
    public void tearDown() {
        // The shadow source and listener are set through static methods, so they are removed after
        // each test to keep them out of later tests.
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    @Test
    public void recordSendAndPlay() throws Exception {
        ShadowAudioRecord.setSource(tone);
        ShadowAudioTrack.addAudioDataListener(speaker);
        InetAddress loopback = InetAddress.getLoopbackAddress();

        // Port 0 lets the system choose a free port, and backlog 1 queues the single client, so
        // accept returns at once without a second thread.
        try (ServerSocket server = new ServerSocket(0, 1, loopback);
             Socket client = new Socket(loopback, server.getLocalPort());
             Socket accepted = server.accept()) {
            final AudioRecorder audioRecorder = new AudioRecorder();
            final TcpPacketsSender sender = new TcpPacketsSender(new DataOutputStream(client.getOutputStream()));
            // Clears the sender's suspended state before any audio goes out.
            sender.sendSuspendData(false);
            TcpPacketsReceiver receiver = new TcpPacketsReceiver(new OnConnectingClientListener() {
                // Received audio goes straight to the same recorder's playback, closing the loop
                // from microphone to speaker.
                public void onAudioDataReceive(byte[] audioData) { audioRecorder.playAudio(audioData); }
                public void onVideoDataReceive(byte[] videoData) { }
                public void onConnectionFailed() { }
            });
            receiver.setDataSocket(accepted, new DataInputStream(new BufferedInputStream(accepted.getInputStream())));
            receiver.startReceiver();

            audioRecorder.setAudioListenCallBack(new OnQBVideoChatListener() {
                public void onVideoChatStateChange(CallState state, VideoChatConfig videoChatConfig) { }
                // Each microphone chunk is sent on as an audio packet to the loopback peer.
                public void onMicrophoneDataReceive(byte[] data) { sender.sendAudioData(data); }
            });
            audioRecorder.startAudioRecorder();
            // Polls every 20 ms for up to 10 seconds until three chunks have played; on timeout
            // the loop just ends and the assertion after the try block reports the count.
            long end = System.currentTimeMillis() + 10000;
            while (played.size() < 3 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // Both audio objects are fetched by reflection before stopping, so their states can
            // still be checked once stopAudioRecorder has run.
            AudioRecord microphone = (AudioRecord) ReflectionHelpers.getField(ReflectionHelpers.getField(audioRecorder, "audioRecorderRunnable"), "recorder");
            AudioTrack track = (AudioTrack) ReflectionHelpers.getField(audioRecorder, "speaker");
            // Recorder, then sender, then receiver: the producer is stopped before the links it
            // feeds.
            audioRecorder.stopAudioRecorder();
            sender.stopSendingData();
            receiver.stopReceiver();
            assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.getState());
            assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        }

        // Checked after the sockets close; the message shows how many chunks arrived.
        assertTrue("played " + played.size(), played.size() >= 3);
        short[] first = played.get(0);
        // Any recorded chunk may be the one played first, so the first played chunk is compared
        // with each in turn.
        assertTrue(recorded.stream().anyMatch(source -> sameSound(source, first)));
    }

    /** Equal lengths, each sample within the codec's quantisation step. */
    private static boolean sameSound(short[] source, short[] decoded) {
        // A length mismatch fails outright, so a chunk split or merged in transit never matches.
        if (source.length != decoded.length) {
            return false;
        }
        for (int i = 0; i < source.length; i++) {
            // Allows 300 per sample, which for the tone's amplitude of 8000 is 3.75 percent of its
            // peak.
            if (Math.abs(source[i] - decoded[i]) > 300) {
                return false;
            }
        }
        return true;
    }
}

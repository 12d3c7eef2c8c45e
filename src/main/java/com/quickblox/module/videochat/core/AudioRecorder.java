/*
 * Captures microphone audio at 8000 Hz as 16-bit PCM, encodes each buffer with Codec and hands it
 * to the listener. It also decodes audio received from the other side and plays it through an
 * AudioTrack. startAudioRecorder must run first: initPlayer sets the shared buffer size and starts
 * the speaker, then the runnable rounds that size up and a capture thread starts. playAudio
 * decodes and writes on the caller's thread. stopAudioRecorder ends the loop and releases both the
 * recorder and the speaker.
 */
package com.quickblox.module.videochat.core;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.googlecode.androidilbc.Codec;
import com.quickblox.module.videochat.model.listeners.OnQBVideoChatListener;

public class AudioRecorder {

    private static final String TAG = AudioRecorder.class.getSimpleName();
    /**
     * Volatile because the capture thread reads it while other threads may set it. While it is
     * null, the capture loop keeps spinning without reading the microphone.
     */
    private volatile OnQBVideoChatListener qbVideoChatListener;

    public void setAudioListenCallBack(OnQBVideoChatListener qbVideoChatListener) {
        this.qbVideoChatListener = qbVideoChatListener;
    }

    private AudioRecorderRunnable audioRecorderRunnable;
    private Thread audioRecorderThread;

    public void startAudioRecorder() {
        // This must come before the runnable is built, since the runnable's rounding reads the
        // mBufferSize that initPlayer sets.
        initPlayer();

        audioRecorderRunnable = new AudioRecorderRunnable();
        audioRecorderThread = new Thread(audioRecorderRunnable);
        audioRecorderThread.start();
    }

    public void stopAudioRecorder() {
        if (audioRecorderRunnable != null) {
            // The flag is cleared before the recorder stops, so the loop ends after its current
            // pass. The recorder and the speaker are released; a later start makes new ones.
            audioRecorderRunnable.isRunning = false;
            audioRecorderRunnable.recorder.stop();
            audioRecorderRunnable.recorder.release();
            speaker.release();
            audioRecorderThread.interrupt();
            audioRecorderRunnable = null;
        }
    }

    public void playAudio(byte[] encodedAudio) {
        write(encodedAudio);
    }

    private class AudioRecorderRunnable implements Runnable {

        private volatile boolean isRunning = true;
        private AudioRecord recorder;


        public AudioRecorderRunnable() {
            initRecorder();
        }


        private void initRecorder() {
            //Initialize the buffer size
            // Encoder only accepts integer multiples of 480.
            int x = mBufferSize % 480;
            if (x != 0) {
                mBufferSize += 480 - x;
            }

            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate,
                    AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, mBufferSize);

            recorder.startRecording();
        }


        public void stop() {
            if (recorder != null) {
                recorder.stop();
            }
        }


        @Override
        public void run() {
            try {
                recorder.startRecording();

                byte[] samples = new byte[mBufferSize];
                byte[] data = new byte[mBufferSize];

                while (isRunning) {
                    if (qbVideoChatListener != null) {
                        int len = recorder.read(samples, 0, mBufferSize);
                        // The encoded length replaces len. A copy of exactly that many bytes is
                        // passed on, because samples and data are reused on the next pass.
                        len = Codec.instance().encode(samples, 0, len, data, 0);

                        byte[] tempBuf = new byte[len];
                        System.arraycopy(data, 0, tempBuf, 0, len);

                        qbVideoChatListener.onMicrophoneDataReceive(tempBuf);
                    }
                }
            } catch (IllegalStateException exception) {
                // Recorder state errors end the recording loop.
            }
        }

    }


    private AudioTrack speaker;

    private int mBufferSize;
    private int mSampleRate = 8000;


    private void write(byte[] encodedAudio) {
        try {
            // The buffer has room for five buffers of decoded PCM. Any exception from decoding or
            // from the speaker is swallowed, so playAudio never throws.
            byte[] d = new byte[mBufferSize * 5];
            int len = Codec.instance().decode(encodedAudio, 0, encodedAudio.length, d, 0);
            speaker.write(d, 0, len);
        } catch (Exception err) { /*Audio player can throw errors*/ }
    }

    private void initPlayer() {
        mBufferSize = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);

        //Create a new AudioTrack object using the same parameters as the AudioRecord
        int cnt = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
        // The track gets four times the recorder's minimum buffer in streaming mode. Playback
        // starts here so that write can feed it at once.
        speaker = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate,
                AudioFormat.CHANNEL_OUT_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, cnt * 4,
                AudioTrack.MODE_STREAM);

        speaker.setPlaybackRate(mSampleRate);
        speaker.play();
    }

}

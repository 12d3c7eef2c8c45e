/*
 * Stand-in for android-ilbc's com.googlecode.androidilbc.Codec, the native (JNI) iLBC codec that
 * is not served for a JVM. It keeps the callers' framing: 16-bit little-endian PCM at 8 kHz goes in
 * as whole frames of 480 bytes (240 samples, 30 ms) and comes out as one encoded frame each, and
 * decode turns encoded frames back into 480-byte PCM frames. The encoding here is G.711 A-law
 * (240 bytes a frame) instead of iLBC's 50, chosen because silence does not encode to 0xFF bytes
 * (eight of them in a row end a packet on the TCP transport). A short or negative length encodes no
 * frame.
 */
package com.googlecode.androidilbc;

public class Codec {

    private static final int PCM_FRAME = 480;
    private static final int ENCODED_FRAME = PCM_FRAME / 2;
    /** Upper ends of the eight A-law segments, for 13-bit magnitudes. */
    private static final int[] SEGMENT_END = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};

    private static final Codec instance = new Codec();

    public static Codec instance() {
        return instance;
    }

    /** Returns the encoded length: 240 bytes for every whole 480-byte PCM frame in src. */
    public int encode(byte[] src, int srcOff, int len, byte[] dst, int dstOff) {
        int samples = Math.max(len, 0) / PCM_FRAME * ENCODED_FRAME;
        for (int i = 0; i < samples; i++) {
            int pcm = (short) ((src[srcOff + 2 * i] & 0xFF) | (src[srcOff + 2 * i + 1] << 8));
            dst[dstOff + i] = linearToAlaw(pcm);
        }
        return samples;
    }

    /** Returns the PCM length: 480 bytes for every whole 240-byte encoded frame in src. */
    public int decode(byte[] src, int srcOff, int len, byte[] dst, int dstOff) {
        int samples = Math.max(len, 0) / ENCODED_FRAME * ENCODED_FRAME;
        for (int i = 0; i < samples; i++) {
            int pcm = alawToLinear(src[srcOff + i]);
            dst[dstOff + 2 * i] = (byte) pcm;
            dst[dstOff + 2 * i + 1] = (byte) (pcm >> 8);
        }
        return samples * 2;
    }

    /** G.711 A-law: sign, 3-bit segment and 4-bit step of the 13-bit sample, even bits inverted. */
    private static byte linearToAlaw(int pcm) {
        int value = pcm >> 3;
        int mask = 0xD5;
        if (value < 0) {
            mask = 0x55;
            value = -value - 1;
        }
        int segment = 0;
        while (segment < 8 && value > SEGMENT_END[segment]) {
            segment++;
        }
        if (segment == 8) {
            return (byte) (0x7F ^ mask);
        }
        int step = segment < 2 ? (value >> 1) & 0x0F : (value >> segment) & 0x0F;
        return (byte) (((segment << 4) | step) ^ mask);
    }

    private static int alawToLinear(byte alaw) {
        int value = (alaw ^ 0x55) & 0xFF;
        int segment = (value >> 4) & 0x07;
        int magnitude = ((value & 0x0F) << 4) + (segment == 0 ? 8 : 0x108);
        if (segment > 1) {
            magnitude <<= segment - 1;
        }
        return (value & 0x80) != 0 ? magnitude : -magnitude;
    }
}

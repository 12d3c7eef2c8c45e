package com.quickblox.module.videochat.model.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Reads STUN/TURN answers (RFC 5389, 5766, 6062). An answer may be null (the exchange failed) or
 * cut short (one read); what cannot be found gives null or false.
 */
public class TurnMessagesProcessor {

    private static final int ALLOCATE_SUCCESS = 0x0103;
    private static final int CREATE_PERMISSION_SUCCESS = 0x0108;
    private static final int CONNECTION_BIND_SUCCESS = 0x010B;
    private static final int CONNECTION_ATTEMPT_INDICATION = 0x001C;

    private static final int XOR_RELAYED_ADDRESS = 0x0016;
    private static final int XOR_MAPPED_ADDRESS = 0x0020;

    /** The XOR-MAPPED-ADDRESS value as sent: 0, family, port and address XOR the cookie. */
    public static byte[] processBindingResponse(byte[] response) {
        return findAttribute(response, XOR_MAPPED_ADDRESS);
    }

    /** The relayed address of a successful allocation, as "ip:port". */
    public static String processAllocationRequest(byte[] response) {
        if (messageType(response) != ALLOCATE_SUCCESS) {
            return null;
        }
        byte[] value = findAttribute(response, XOR_RELAYED_ADDRESS);
        // Under 8 bytes there is no room for port and IPv4 address.
        if (value == null || value.length < 8) {
            return null;
        }
        // The port is XORed with the cookie's top 16 bits, 0x2112: a wire value of 0x3112 gives
        // port 4096.
        int port = ((value[2] & 0xFF) << 8 | (value[3] & 0xFF)) ^ (TurnMessagesGenerator.MAGIC_COOKIE >>> 16);
        byte[] ip = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Each address byte is XORed with the cookie byte in the same place, 0x21, 0x12, 0xA4,
            // 0x42 in order; the cast keeps only the low 8 bits of the shift.
            ip[i] = (byte) (value[4 + i] ^ (TurnMessagesGenerator.MAGIC_COOKIE >>> (24 - 8 * i)));
        }
        try {
            // getByAddress does no lookup for a 4-byte array, so the exception is only declared.
            return InetAddress.getByAddress(ip).getHostAddress() + ":" + port;
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * True only for a CreatePermission success; an error answer, a short read or null gives false.
     */
    public static boolean processSetPermissionRequest(byte[] response) {
        return messageType(response) == CREATE_PERMISSION_SUCCESS;
    }

    /** The 4-byte CONNECTION-ID of a ConnectionAttempt indication. */
    public static byte[] processConnectionAttempt(byte[] indication) {
        if (messageType(indication) != CONNECTION_ATTEMPT_INDICATION) {
            return null;
        }
        // Still null if the indication carries no CONNECTION-ID.
        return findAttribute(indication, TurnMessagesGenerator.CONNECTION_ID);
    }

    public static boolean processConnectionBindResponse(byte[] response) {
        return messageType(response) == CONNECTION_BIND_SUCCESS;
    }

    private static int messageType(byte[] message) {
        // Null or shorter than the 20-byte header counts as no message; -1 matches no type.
        if (message == null || message.length < 20) {
            return -1;
        }
        // The full 16-bit type, class bits included: allocate success is 0x0103, not 0x0003.
        return (message[0] & 0xFF) << 8 | (message[1] & 0xFF);
    }

    /** Walks the attributes after the 20-byte header, within the length the header gives. */
    private static byte[] findAttribute(byte[] message, int type) {
        if (messageType(message) < 0) {
            return null;
        }
        // The header's length is trusted only as far as the bytes actually read: a header claiming
        // 100 attribute bytes on a 60-byte read stops at 60.
        int end = Math.min(message.length, 20 + ((message[2] & 0xFF) << 8 | (message[3] & 0xFF)));
        int position = 20;
        // A full 4-byte attribute header must fit before type and length are read.
        while (position + 4 <= end) {
            int attributeType = (message[position] & 0xFF) << 8 | (message[position + 1] & 0xFF);
            int length = (message[position + 2] & 0xFF) << 8 | (message[position + 3] & 0xFF);
            // A match whose value runs past end is not returned; stepping past it then ends the
            // walk.
            if (attributeType == type && position + 4 + length <= end) {
                return Arrays.copyOfRange(message, position + 4, position + 4 + length);
            }
            // Values are padded to 4 bytes: a 5-byte value moves position by 4 + 8 = 12.
            position += 4 + ((length + 3) & ~3);
        }
        return null;
    }
}

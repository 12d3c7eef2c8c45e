package com.quickblox.module.videochat.model.utils;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

/**
 * Builds STUN/TURN requests (RFC 5389 header, RFC 5766 TURN, RFC 6062 TCP relay): message type,
 * attributes length, magic cookie, a random 12-byte transaction id, then the attributes. No
 * credentials are sent; the server must allow anonymous use.
 */
public class TurnMessagesGenerator {

    /**
     * Also the key TurnMessagesProcessor uses to undo the XOR on relayed ports and addresses.
     */
    static final int MAGIC_COOKIE = 0x2112A442;

    static final int BINDING_REQUEST = 0x0001;
    static final int ALLOCATE_REQUEST = 0x0003;
    static final int CREATE_PERMISSION_REQUEST = 0x0008;
    static final int CONNECTION_BIND_REQUEST = 0x000B;

    static final int XOR_PEER_ADDRESS = 0x0012;
    static final int REQUESTED_TRANSPORT = 0x0019;
    static final int CONNECTION_ID = 0x002A;

    /**
     * Protocol number of TCP; the three bytes after it in REQUESTED-TRANSPORT are sent as zero.
     */
    private static final byte TRANSPORT_TCP = 6;

    /**
     * A fresh random transaction id per message; TurnMessagesProcessor does not compare answers
     * against it.
     */
    private static final SecureRandom random = new SecureRandom();

    public static byte[] getBindingRequestMessage() {
        return message(BINDING_REQUEST, new byte[0]);
    }

    /** Allocate with REQUESTED-TRANSPORT TCP: the relay accepts TCP connections from peers. */
    public static byte[] getAllocationRequestMessage() {
        return message(ALLOCATE_REQUEST, attribute(REQUESTED_TRANSPORT, new byte[]{TRANSPORT_TCP, 0, 0, 0}));
    }

    /** CreatePermission for the peer whose XOR-encoded address (family, port, ip) is given. */
    public static byte[] getGetPermissionRequestMessage(byte[] xorAddress) {
        // Takes the same value layout processBindingResponse returns: 0, family, XORed port, XORed
        // address.
        return message(CREATE_PERMISSION_REQUEST, attribute(XOR_PEER_ADDRESS, xorAddress));
    }

    /** ConnectionBind for the connection id of a ConnectionAttempt; sent on a new connection. */
    public static byte[] getConnectionBindRequestMessage(byte[] connectionId) {
        return message(CONNECTION_BIND_REQUEST, attribute(CONNECTION_ID, connectionId));
    }

    private static byte[] message(int type, byte[] attributes) {
        byte[] transactionId = new byte[12];
        random.nextBytes(transactionId);
        // 20 header bytes = type 2 + length 2 + cookie 4 + transaction id 12. The length field
        // counts only the attributes, e.g. 8 for the allocate request, 28 bytes in all.
        return ByteBuffer.allocate(20 + attributes.length)
                .putShort((short) type)
                .putShort((short) attributes.length)
                .putInt(MAGIC_COOKIE)
                .put(transactionId)
                .put(attributes)
                .array();
    }

    /** Type, length, value, padded to a multiple of 4 bytes. */
    private static byte[] attribute(int type, byte[] value) {
        // Rounds up to a multiple of 4: 4 stays 4, 5 becomes 8. The length field keeps the
        // unpadded size; ByteBuffer leaves the pad bytes zero.
        int padded = (value.length + 3) & ~3;
        return ByteBuffer.allocate(4 + padded)
                .putShort((short) type)
                .putShort((short) value.length)
                .put(value)
                .array();
    }
}

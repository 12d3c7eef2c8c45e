/*
 * Checks the byte layouts of the STUN and TURN requests built by TurnMessagesGenerator, and the
 * results TurnMessagesProcessor draws from answers. Requests are compared in hex against fixed
 * header bytes and their first attribute. Answers are built by answer and passed to each processor
 * method: first well-formed, then as error responses, null, short arrays or answers of the wrong
 * type.
 */
package com.quickblox.module.videochat.model.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

/** STUN/TURN message layouts (RFC 5389, 5766, 6062) and the parsing of answers. */
public class TurnMessagesTest {

    static String hex(byte[] bytes) {
        return VideoChatUtils.bytesToHex(bytes);
    }

    /** Header: type, attributes length, magic cookie; then a 12-byte transaction id. */
    @Test
    public void requestLayouts() {
        byte[] binding = TurnMessagesGenerator.getBindingRequestMessage();
        assertEquals("000100002112A442", hex(Arrays.copyOf(binding, 8)));
        assertEquals(20, binding.length);
        // The first 8 header bytes are fixed, so two calls that differ show that the 12-byte
        // transaction id changes with each request.
        assertNotEquals(hex(binding), hex(TurnMessagesGenerator.getBindingRequestMessage()));

        byte[] allocate = TurnMessagesGenerator.getAllocationRequestMessage();
        assertEquals("000300082112A442", hex(Arrays.copyOf(allocate, 8)));
        // The 8-byte body is one REQUESTED-TRANSPORT attribute: type 0x0019, length 4, protocol 6
        // (TCP), then three zero bytes.
        assertEquals("0019000406000000", hex(Arrays.copyOfRange(allocate, 20, 28)));

        byte[] xorPeer = VideoChatUtils.fromHexToByteArray("0001CB035E12A443");
        byte[] permission = TurnMessagesGenerator.getGetPermissionRequestMessage(xorPeer);
        assertEquals("0008000C2112A442", hex(Arrays.copyOf(permission, 8)));
        // The given XOR-PEER-ADDRESS bytes are copied unchanged under attribute 0x0012 with length
        // 8, which makes the header length 12 (0x0C).
        assertEquals("001200080001CB035E12A443", hex(Arrays.copyOfRange(permission, 20, 32)));

        byte[] bind = TurnMessagesGenerator.getConnectionBindRequestMessage(new byte[]{1, 2, 3, 4});
        assertEquals("000B00082112A442", hex(Arrays.copyOf(bind, 8)));
        assertEquals("002A000401020304", hex(Arrays.copyOfRange(bind, 20, 28)));
    }

    /** An answer: 20-byte header, then the given attributes (hex). */
    static byte[] answer(int type, String attributes) {
        byte[] body = VideoChatUtils.fromHexToByteArray(attributes);
        // The length field is the attribute byte count, for example 24 for the binding answer
        // below. The transaction id stays zero.
        return ByteBuffer.allocate(20 + body.length).putShort((short) type).putShort((short) body.length)
                .putInt(0x2112A442).put(new byte[12]).put(body).array();
    }

    @Test
    public void answersAreParsed() {
        // SOFTWARE (padded), then XOR-MAPPED-ADDRESS 127.0.0.1:60001
        byte[] binding = answer(0x0101, "802200057465737431000000002000080001CB735E12A443");
        // The 5-byte SOFTWARE value is padded to 8 bytes, so the parser must round up to find the
        // next attribute at offset 32. The mapped address comes back still XORed; its port is
        // 0xCB73 ^ 0x2112 = 60001.
        assertEquals("0001CB735E12A443", hex(TurnMessagesProcessor.processBindingResponse(binding)));

        // XOR-RELAYED-ADDRESS 127.0.0.1:50000
        byte[] allocation = answer(0x0103, "001600080001E2425E12A443000D000400000258");
        // This processor undoes the XOR: 0xE242 ^ 0x2112 = 0xC350 = 50000, and 0x5E12A443 ^
        // 0x2112A442 = 0x7F000001. The attribute that follows is skipped.
        assertEquals("127.0.0.1:50000", TurnMessagesProcessor.processAllocationRequest(allocation));

        byte[] attempt = answer(0x001C, "002A0004CAFEBABE");
        assertArrayEquals(VideoChatUtils.fromHexToByteArray("CAFEBABE"), TurnMessagesProcessor.processConnectionAttempt(attempt));

        assertTrue(TurnMessagesProcessor.processSetPermissionRequest(answer(0x0108, "")));
        assertTrue(TurnMessagesProcessor.processConnectionBindResponse(answer(0x010B, "")));
    }

    @Test
    public void errorsMissingAndCutAnswers() {
        assertNull(TurnMessagesProcessor.processAllocationRequest(answer(0x0113, "")));
        assertNull(TurnMessagesProcessor.processAllocationRequest(null));
        assertFalse(TurnMessagesProcessor.processSetPermissionRequest(answer(0x0118, "")));
        assertFalse(TurnMessagesProcessor.processConnectionBindResponse(new byte[3]));
        // A CONNECTION-ID inside a binding success answer is not accepted, so the processor checks
        // the message type as well as the attribute.
        assertNull(TurnMessagesProcessor.processConnectionAttempt(answer(0x0101, "002A0004CAFEBABE")));
        byte[] cut = Arrays.copyOf(answer(0x0101, "002000080001CB735E12A443"), 28);
        // Cut to 28 bytes, the attribute header claims 8 value bytes but only 4 remain, and the
        // processor returns null.
        assertNull(TurnMessagesProcessor.processBindingResponse(cut));
    }
}

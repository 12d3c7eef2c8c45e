/*
 * Covers the VideoChatUtils helpers that call signalling relies on: fresh session ids, the user id
 * taken from a login address, the session id and extra parameters read from a call message, and
 * hex conversion. The call message test passes a Message through toXML and Smack's own parser, so
 * it also checks that the call types survive that round trip.
 */
package com.quickblox.module.videochat.model.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.StringReader;
import java.util.HashMap;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

/** Session ids, sender ids, the call message's layout through Smack's parser, and hex. */
public class VideoChatUtilsTest {

    @Test
    public void sessionIdsDifferPerCall() {
        assertNotEquals(VideoChatUtils.generateSessionId(), VideoChatUtils.generateSessionId());
    }

    @Test
    public void senderIdIsTheUserIdOfTheLogin() {
        // The user id is the number before the hyphen, with or without a resource after the slash.
        assertEquals(12, VideoChatUtils.getSenderId("12-100@localhost/Smack"));
        assertEquals(7, VideoChatUtils.getSenderId("7-100@localhost"));
    }

    /** A call message as XMPPSender builds it, written and read back by Smack. */
    @Test
    public void callMessageKeepsTypeSessionAndParameters() throws Exception {
        Message sent = new Message("2-100@localhost", Message.Type.qbvideochat_call);
        sent.setThread("session-1");
        DefaultPacketExtension params = new DefaultPacketExtension("videochat", "http://chat.quickblox.com/videochat");
        params.setValue("callType", "AUDIO");
        params.setValue("name", "Alice");
        sent.addExtension(params);

        XmlPullParser parser = new MXParser();
        // With namespace processing on, the parser keeps the extension's namespace when it reads
        // the message back.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(sent.toXML()));
        // parseMessage expects the parser to sit on the message start tag, and this single next()
        // reaches it.
        parser.next();
        Message received = (Message) PacketParserUtils.parseMessage(parser);

        assertEquals(Message.Type.qbvideochat_call, received.getType());
        assertEquals("session-1", VideoChatUtils.getSessionID(received));
        PacketExtension first = received.getExtensions().iterator().next();
        HashMap<String, String> expected = new HashMap<String, String>();
        expected.put("callType", "AUDIO");
        expected.put("name", "Alice");
        // getExtraParams turns each child element of the extension into a name-to-text entry.
        assertEquals(expected, VideoChatUtils.getExtraParams(first.toXML()));
    }

    @Test
    public void unknownMessageTypeReadsAsNormal() {
        assertEquals(Message.Type.qbvideochat_cancelCall, Message.Type.fromString("qbvideochat_cancelCall"));
        assertEquals(Message.Type.normal, Message.Type.fromString("qbvideochat_other"));
        // valueOf(null) throws a NullPointerException, and fromString catches it the same way as
        // an unknown name.
        assertEquals(Message.Type.normal, Message.Type.fromString(null));
    }

    @Test
    public void hexBothWays() {
        // Negative bytes print unsigned, as two uppercase digits each: -1 gives FF and -9 gives
        // F7.
        assertEquals("FFFEFDFCFBFAF8F7", VideoChatUtils.bytesToHex(new byte[]{-1, -2, -3, -4, -5, -6, -8, -9}));
        // Lowercase hex digits parse as well.
        assertArrayEquals(new byte[]{(byte) 0xF5, (byte) 0xF6, 0x0D}, VideoChatUtils.fromHexToByteArray("F5F60d"));
        // the keep-alive literal: "x" is skipped
        assertArrayEquals(new byte[]{(byte) 0xB3, (byte) 0xB3, -1, -1}, VideoChatUtils.fromHexToByteArray("xB3xB3xFFxFF"));
    }
}

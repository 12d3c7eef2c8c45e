/*
 * Checks the pure helpers of QBChatUtils under default settings, with domain localhost and app id
 * 100. These tests need no server and no Robolectric runner. The delay stamp is read from messages
 * that Smack's own parser builds from XML.
 */
package com.quickblox.module.chat.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quickblox.module.users.model.QBUser;

import java.io.StringReader;
import java.util.Date;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

/** The rules behind logins, JIDs, room names and delay stamps (default settings: localhost, app 100). */
public class QBChatUtilsTest {

    @Test
    public void loginsAndJids() {
        // The short login is "<id>-<app id>", and the full login appends "@localhost".
        assertEquals("42-100", QBChatUtils.getChatLoginShort(42));
        assertEquals("42-100@localhost", QBChatUtils.getChatLoginFull(42));
        assertNull(QBChatUtils.getChatLoginShort((QBUser) null));
        assertEquals("42-100@localhost", QBChatUtils.parseJid("42-100@localhost/Smack"));
        assertEquals("42-100@localhost", QBChatUtils.parseJid("42-100@localhost"));
        // The user id is the number before the dash: "42-100@localhost/Smack" gives 42.
        assertEquals(42, QBChatUtils.parseQBUser("42-100@localhost/Smack"));
    }

    @Test
    public void roomNames() {
        // The space becomes "_", "!" is dropped, case is kept, and the app prefix is added: "My
        // Room!" gives "100_My_Room".
        assertEquals("100_My_Room", QBChatUtils.getNormalizedRoomName("My Room!"));
        assertEquals("100_My_Room@muc.localhost", QBChatUtils.getRoomJid("My Room!"));
        // Strips the "<app id>_" prefix and the domain. A name without the prefix comes back as
        // its local part.
        assertEquals("my_room", QBChatUtils.parseRoomName("100_my_room@muc.localhost", "100"));
        assertEquals("lobby", QBChatUtils.parseRoomName("lobby@muc.localhost", "100"));
        assertEquals("7", QBChatUtils.parseRoomOccupant("100_my_room@muc.localhost/7"));
        // A room JID without a resource has no occupant, so the result is null.
        assertNull(QBChatUtils.parseRoomOccupant("100_my_room@muc.localhost"));
    }

    @Test
    public void delayStampOfAStoredMessage() throws Exception {
        Message delayed = parse("<message from='1-100@localhost/Smack' type='chat'><body>hi</body>"
                + "<x xmlns='jabber:x:delay' from='localhost' stamp='20240102T03:04:05'/></message>");
        // The expected millisecond value is the stamp read as UTC, so the result doesn't depend on
        // the default time zone.
        assertEquals(new Date(1704164645000L), QBChatUtils.parseTime(delayed));

        // A message without a delay extension gives null.
        assertNull(QBChatUtils.parseTime(parse("<message type='chat'><body>now</body></message>")));
    }

    private static Message parse(String xml) throws Exception {
        XmlPullParser parser = new MXParser();
        // Namespace processing lets the parser see the xmlns of the "x" elements. next() then
        // moves onto the message start tag, where parseMessage expects to begin.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        parser.next();
        return (Message) PacketParserUtils.parseMessage(parser);
    }
}

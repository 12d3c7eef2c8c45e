/*
 * Tests private messages between user 1, through QBChatService, and user 2, through its own
 * XMPPWrapper, in one process. setUp logs both users in, opens a QBPrivateChat for each, and
 * attaches an Inbox that records only chat-type messages. Tests send from one chat and wait on the
 * other side's Inbox, which pumps the main looper through ChatFixtures.await. The tests also cover
 * jabber:x:event requests with the "delivered" notification sent back, QBChatWrapper with its
 * static instance reset, and listener filtering by type.
 */
package com.quickblox.module.chat;

import static com.quickblox.module.chat.ChatFixtures.await;
import static com.quickblox.module.chat.ChatFixtures.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quickblox.module.chat.listeners.ChatMessageListener;
import com.quickblox.module.chat.xmpp.QBPrivateChat;
import com.quickblox.module.chat.xmpp.XMPPWrapper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.MessageEventNotificationListener;
import org.jivesoftware.smackx.packet.MessageEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Private messages between users 1 and 2, with message-event requests and notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(manifest = Config.NONE)
public class QBPrivateChatTest {

    private ChatFixtures.Session session1;
    /**
     * Created up front because loginSecondUser records its callbacks into the session it is given.
     */
    private ChatFixtures.Session session2 = new ChatFixtures.Session();
    private XMPPWrapper user2;
    private QBPrivateChat chat1;
    private QBPrivateChat chat2;
    private final Inbox inbox1 = new Inbox(Message.Type.chat);
    private final Inbox inbox2 = new Inbox(Message.Type.chat);

    /** Keeps the messages of the accepted type. */
    static class Inbox implements ChatMessageListener {
        final Message.Type type;
        final List<Message> messages = new CopyOnWriteArrayList<Message>();

        Inbox(Message.Type type) {
            this.type = type;
        }

        public void processMessage(Message message) {
            messages.add(message);
        }

        /**
         * The last test expects a listener to receive only messages for which this returns true. A
         * headline Inbox gets the headline, and the chat Inboxes get only the chat message.
         */
        public boolean accept(Message.Type messageType) {
            return messageType == type;
        }

        /**
         * Waits until at least count messages have arrived and returns the count-th, counted from
         * 1. For example, await(2) returns messages.get(1), the second message.
         */
        Message await(int count) throws InterruptedException {
            ChatFixtures.await(count + " message(s)", () -> messages.size() >= count);
            return messages.get(count - 1);
        }
    }

    @Before
    public void setUp() throws Exception {
        session1 = ChatFixtures.loginOrFail(user(1));
        user2 = ChatFixtures.loginSecondUser(user(2), session2);
        chat1 = QBChatService.getInstance().createChat();
        chat2 = user2.registerChat();
        chat1.addChatMessageListener(inbox1);
        chat2.addChatMessageListener(inbox2);
    }

    @After
    public void tearDown() throws Exception {
        ChatFixtures.logout(session1);
        ChatFixtures.logoutSecondUser(user2, session2);
    }

    @Test
    public void messagesAndEvents() throws Exception {
        chat1.sendMessage(2, "hello");
        Message received = inbox2.await(1);
        assertEquals("hello", received.getBody());
        // The sender is user 1's full JID with resource "Smack".
        assertEquals("1-100@localhost/Smack", received.getFrom());

        final List<String> delivered = new CopyOnWriteArrayList<String>();
        QBChatService.getInstance().registerMessageEventListener(new MessageEventNotificationListener() {
            public void deliveredNotification(String from, String packetID) {
                delivered.add(from + " " + packetID);
            }
            public void displayedNotification(String from, String packetID) { }
            public void composingNotification(String from, String packetID) { }
            public void offlineNotification(String from, String packetID) { }
            public void cancelledNotification(String from, String packetID) { }
        });
        // The two true flags must produce an event request that asks for both "delivered" and
        // "composing", as the assert below checks.
        chat1.sendMessage(2, "are you there?", true, true);
        Message request = inbox2.await(2);
        MessageEvent asked = (MessageEvent) request.getExtension("x", "jabber:x:event");
        assertTrue(asked.isMessageEventRequest() && asked.isDelivered() && asked.isComposing());

        // user 2 answers with a "delivered" notification for that message
        Message notification = new Message();
        MessageEvent event = new MessageEvent();
        event.setDelivered(true);
        // The notification refers to the request by its packet id. The listener receives the same
        // id back.
        event.setPacketID(request.getPacketID());
        notification.addExtension(event);
        chat2.sendMessage(1, notification);
        await("delivered notification", () -> !delivered.isEmpty());
        // The listener records sender and packet id joined by a space, so the entry must name user
        // 2's full JID and the request's id.
        assertEquals("2-100@localhost/Smack " + request.getPacketID(), delivered.get(0));

        Message answer = new Message(null, Message.Type.chat);
        answer.setBody("yes");
        chat2.sendMessage(1, answer);
        assertEquals("yes", inbox1.await(1).getBody());
    }

    @Test
    public void chatWrapperSendsAndReceives() throws Exception {
        // QBChatWrapper keeps the chat of the first session in the process: start it afresh
        Field instance = QBChatWrapper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        Inbox wrapperInbox = new Inbox(Message.Type.chat);
        QBChatWrapper.getInstance().initChat(wrapperInbox);
        Message message = new Message(null, Message.Type.chat);
        message.setBody("via wrapper");
        assertTrue(QBChatWrapper.getInstance().sendMessage(2, message));
        assertEquals("via wrapper", inbox2.await(1).getBody());

        chat2.sendMessage(1, "back");
        assertEquals("back", wrapperInbox.await(1).getBody());
        // Removes the listener so the wrapper's Inbox stops receiving messages after this test.
        QBChatWrapper.getInstance().removeChatMessageListener(wrapperInbox);
    }

    @Test
    public void listenersGetOnlyAcceptedTypesUntilRemoved() throws Exception {
        Inbox headlines = new Inbox(Message.Type.headline);
        Inbox removed = new Inbox(Message.Type.chat);
        chat2.addChatMessageListener(headlines);
        chat2.addChatMessageListener(removed);
        // This listener is removed right after being added, so it must receive nothing.
        chat2.removeChatMessageListener(removed);

        chat1.sendMessage(2, "chat");
        Message headline = new Message(null, Message.Type.headline);
        headline.setBody("news");
        chat1.sendMessage(2, headline);

        assertEquals("news", headlines.await(1).getBody());
        assertEquals("chat", inbox2.await(1).getBody());
        assertEquals(1, headlines.messages.size());
        assertEquals(1, inbox2.messages.size());
        assertTrue(removed.messages.isEmpty());
        // A plain text send carries no jabber:x:event extension. Only the variant with flags adds
        // one.
        assertNull(inbox2.messages.get(0).getExtension("x", "jabber:x:event"));
    }
}

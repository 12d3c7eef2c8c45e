package com.quickblox.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quickblox.module.chat.QBChatRoom;
import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.chat.XmppRoom;
import com.quickblox.module.chat.listeners.ChatMessageListener;
import com.quickblox.module.chat.listeners.SessionListener;
import com.quickblox.module.chat.model.QBChatRoster;
import com.quickblox.module.chat.utils.QBChatUtils;
import com.quickblox.module.chat.xmpp.QBPrivateChat;
import com.quickblox.module.chat.xmpp.XMPPWrapper;
import com.quickblox.module.users.model.QBUser;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The chat SDK in short, against the local prosody (stubs/prosody/run.sh start): users 1 and 2 log
 * in, 1 sends 2 a private message, each adds the other to its roster, 1 creates a room that 2
 * joins, then both log out. Runs in Robolectric (for the main looper the SDK posts to), either
 * through main() or as `mvn test -Dtest=ChatExample`; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(manifest = Config.NONE)
public class ChatExample {

    public static void main(String[] args) {
        // Exit code 0 only when the run succeeded, so scripts can test it.
        System.exit(JUnitCore.runClasses(ChatExample.class).wasSuccessful() ? 0 : 1);
    }

    /** Prints the session events of one user. */
    static class Session implements SessionListener {
        final String name;
        /**
         * null means no answer yet; awaitLogin waits until the value is true or false.
         */
        final AtomicReference<Boolean> in = new AtomicReference<Boolean>();
        final AtomicBoolean out = new AtomicBoolean();

        Session(String name) { this.name = name; }

        public void onLoginSuccess() { print(name + " logged in"); in.set(true); }
        public void onLoginError() { print(name + " could not log in"); in.set(false); }
        public void onDisconnect() { print(name + " logged out"); out.set(true); }
        /**
         * A disconnect caused by an error also counts as logged out, so the final wait does not
         * run into the timeout.
         */
        public void onDisconnectOnError(Exception e) { print(name + " lost the connection: " + e); out.set(true); }

        void awaitLogin() throws InterruptedException {
            waitFor(() -> in.get() != null);
            // The wait above guarantees a non-null value, so unboxing cannot throw here.
            if (!in.get()) {
                throw new IllegalStateException(name + " could not log in (is prosody running?)");
            }
        }
    }

    /** Prints the roster events of one user. */
    static class Roster implements QBChatRoster.QBRosterListener {
        final String name;

        Roster(String name) { this.name = name; }

        public void entriesAdded(Collection<Integer> ids) { print(name + "'s roster: added users " + ids); }
        public void entriesUpdated(Collection<Integer> ids) { print(name + "'s roster: updated users " + ids); }
        public void entriesDeleted(Collection<Integer> ids) { print(name + "'s roster: removed users " + ids); }
        public void presenceChanged(Presence p) { print(name + "'s roster: presence of " + p.getFrom()); }
    }

    @Test
    public void run() throws Exception {
        QBUser user1 = new QBUser(1, "pass1");
        QBUser user2 = new QBUser(2, "pass2");

        // user 1 logs in through the chat service
        Session session1 = new Session("user 1");
        QBChatService.getInstance().loginWithUser(user1, session1);
        session1.awaitLogin();

        // user 2 logs in on a connection of its own (the service holds one user per process)
        Session session2 = new Session("user 2");
        XMPPWrapper user2Chat = new XMPPWrapper();
        // A separate XMPPWrapper, because the chat service holds one user per process.
        user2Chat.connect(QBChatUtils.getChatLoginShort(user2), user2.getPassword(), session2);
        session2.awaitLogin();

        // user 1 sends user 2 a private message, which arrives through user 2's listener
        final AtomicReference<Message> received = new AtomicReference<Message>();
        QBPrivateChat chat2 = user2Chat.registerChat();
        chat2.addChatMessageListener(new ChatMessageListener() {
            public void processMessage(Message message) {
                print("user 2 received \"" + message.getBody() + "\" from " + message.getFrom());
                received.set(message);
            }

            public boolean accept(Message.Type type) {
                // Only chat-type messages reach processMessage.
                return type == Message.Type.chat;
            }
        });
        QBPrivateChat chat1 = QBChatService.getInstance().createChat();
        chat1.sendMessage(2, "Hello, user 2!");
        print("user 1 sent a message to user 2");
        // Waits until user 2's listener has received the message, not just until the send returns.
        waitFor(() -> received.get() != null);

        // each adds the other to its roster
        final QBChatRoster roster1 = QBChatService.getInstance().registerRoster(new Roster("user 1"));
        final QBChatRoster roster2 = user2Chat.registerRoster(new Roster("user 2"));
        roster1.createEntry(2, "User 2", null);
        roster2.createEntry(1, "User 1", null);
        // Each roster may update independently, so both directions are awaited together.
        waitFor(() -> roster1.contains(2) && roster2.contains(1));
        print("user 1's roster: " + roster1.getUsersId() + ", user 2's roster: " + roster2.getUsersId());

        // user 1 creates a room, user 2 joins it, user 1 lists the rooms
        QBChatRoom room = QBChatService.getInstance().createRoom("Example Room", false, false, null);
        print("user 1 created room " + room.getJid());
        XmppRoom rooms2 = user2Chat.registerRoom(user2);
        // Joined by the name the room was created with.
        QBChatRoom joined = rooms2.joinRoom("Example Room", null);
        print("user 2 joined room " + joined.getJid());
        final AtomicReference<List<QBChatRoom>> rooms = new AtomicReference<List<QBChatRoom>>();
        QBChatService.getInstance().getRooms(list -> rooms.set(list));
        waitFor(() -> rooms.get() != null);
        for (QBChatRoom listed : rooms.get()) {
            print("user 1 sees room \"" + listed.getName() + "\"");
        }
        // User 2 leaves before user 1 destroys the room.
        rooms2.leaveRoom(joined);
        print("user 2 left the room");
        QBChatService.getInstance().destroyRoom(room);
        print("user 1 destroyed the room");

        // both log out
        user2Chat.disconnect();
        QBChatService.getInstance().logout();
        // Both sessions must report a disconnect before the run ends.
        waitFor(() -> session1.out.get() && session2.out.get());
    }

    static void print(String line) {
        System.out.println("[example] " + line);
    }

    /** Runs the main looper (where the SDK delivers messages, room lists and call states) until done. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // The condition is tested before any idling, so a done condition returns without running
        // the looper.
        while (!done.getAsBoolean()) {
            // After 15 s without the condition, this throws instead of failing an assertion.
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("no answer from the chat server");
            }
            // Delivers what the SDK posted to the main looper; the 20 ms sleep lets its network
            // threads go on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}

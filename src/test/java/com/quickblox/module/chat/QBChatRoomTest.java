/*
 * Tests the room lifecycle on the MUC component with two users in one process: user 1 through the
 * QBChatService singleton, and user 2 through its own XMPPWrapper and the XmppRoom it registers.
 * setUp logs both users in before each test, and tearDown logs both out. Errors from either user's
 * room calls go into one shared list. Each test therefore checks both what the calls return and
 * how many errors were reported.
 */
package com.quickblox.module.chat;

import static com.quickblox.module.chat.ChatFixtures.await;
import static com.quickblox.module.chat.ChatFixtures.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quickblox.module.chat.listeners.RoomListener;
import com.quickblox.module.chat.xmpp.XMPPWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Rooms (create, join, list, leave, destroy) on prosody's MUC component. */
@RunWith(RobolectricTestRunner.class)
@Config(manifest = Config.NONE)
public class QBChatRoomTest {

    private ChatFixtures.Session session1;
    private ChatFixtures.Session session2 = new ChatFixtures.Session();
    private XMPPWrapper user2;
    private XmppRoom rooms2;
    /**
     * Filled by the one roomListener that both users pass to their room calls, so errors from user
     * 1 and user 2 mix in this list.
     */
    private final List<String> errors = new ArrayList<String>();
    private final RoomListener roomListener = new RoomListener() {
        public void onError(String error) {
            errors.add(error);
        }
    };

    @Before
    public void setUp() throws Exception {
        session1 = ChatFixtures.loginOrFail(user(1));
        user2 = ChatFixtures.loginSecondUser(user(2), session2);
        rooms2 = user2.registerRoom(user(2));
    }

    @After
    public void tearDown() throws Exception {
        ChatFixtures.logout(session1);
        ChatFixtures.logoutSecondUser(user2, session2);
    }

    @Test
    public void createJoinListLeaveDestroy() throws Exception {
        QBChatService service = QBChatService.getInstance();
        QBChatRoom room = service.createRoom("Team Room", false, true, roomListener);
        assertNotNull(errors.toString(), room);
        // The expected JID carries the app prefix "100_" and the MUC domain. The room list later
        // reports the name without the prefix, as "team_room".
        assertEquals("100_team_room@muc.localhost", room.getJid());

        QBChatRoom joined = rooms2.joinRoom("Team Room", roomListener);
        assertTrue(joined.muc.isJoined());

        QBChatRoom listed = findRoom(service, "team_room");
        assertNotNull("room listed", listed);

        rooms2.leaveRoom(joined);
        service.leaveRoom(room);
        // Rejoins through the room object taken from the list, not the one createRoom returned, so
        // a listed room must hold enough to join it.
        QBChatRoom rejoined = service.joinRoom(listed, roomListener);
        assertTrue(rejoined.muc.isJoined());

        assertTrue(service.destroyRoom(rejoined));
        // After the room is destroyed, the list must no longer contain it, so findRoom returns
        // null.
        assertNull("room gone", findRoom(service, "team_room"));
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void membersOnlyRoomRefusesOthers() throws Exception {
        QBChatRoom room = rooms2.createRoom("Closed Room", true, false, roomListener);
        room.create();

        // User 2 created the room as members-only, so user 1's join must return null and report
        // exactly one error through the listener.
        assertNull(QBChatService.getInstance().joinRoom("Closed Room", roomListener));
        assertEquals(1, errors.size());
        rooms2.destroyRoom(room);
    }

    /**
     * Requests the room list asynchronously and pumps the main looper until the callback stores
     * it, failing after 15 s. It then returns the first room whose name equals the given one
     * exactly, or null if none does.
     */
    private static QBChatRoom findRoom(QBChatService service, String name) throws Exception {
        final AtomicReference<List<QBChatRoom>> received = new AtomicReference<List<QBChatRoom>>();
        service.getRooms(rooms -> received.set(rooms));
        await("room list", () -> received.get() != null);
        for (QBChatRoom room : received.get()) {
            if (room.getName().equals(name)) {
                return room;
            }
        }
        return null;
    }
}

/*
 * Tests user 1's roster and presence through QBChatService, with a plain Smack client as the other
 * party. That client is kept in `other`, and tearDown disconnects it before logging user 1 out.
 * RosterEvents records the roster callbacks in copy-on-write lists, which the test thread can poll
 * while callbacks append to them. Presence stanzas seen by the plain client are read through Smack
 * packet collectors with next, which skips packets that don't match and fails after 5 s.
 */
package com.quickblox.module.chat;

import static com.quickblox.module.chat.ChatFixtures.await;
import static com.quickblox.module.chat.ChatFixtures.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quickblox.module.chat.model.QBChatRoster;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Roster and presence of user 1 (through the SDK). The other side is a plain XMPP client:
 * user 2, whose roster accepts subscription requests, or user 1 on a second resource, which gets
 * user 1's own presence broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(manifest = Config.NONE)
public class QBChatRosterTest {

    private ChatFixtures.Session session;
    private XMPPConnection other;

    @Before
    public void setUp() throws Exception {
        session = ChatFixtures.loginOrFail(user(1));
    }

    @After
    public void tearDown() throws Exception {
        // other is still null if a test fails before it opens its plain client, for example when
        // createRoom throws.
        if (other != null) {
            other.disconnect();
        }
        ChatFixtures.logout(session);
    }

    /** Records the roster callbacks. */
    static class RosterEvents implements QBChatRoster.QBRosterListener {
        final List<Integer> added = new CopyOnWriteArrayList<Integer>();
        final List<Integer> deleted = new CopyOnWriteArrayList<Integer>();
        final List<Presence> presences = new CopyOnWriteArrayList<Presence>();

        public void entriesAdded(Collection<Integer> usersIds) { added.addAll(usersIds); }
        public void entriesUpdated(Collection<Integer> usersIds) { }
        public void entriesDeleted(Collection<Integer> usersIds) { deleted.addAll(usersIds); }
        public void presenceChanged(Presence presence) { presences.add(presence); }
    }

    @Test
    public void addContactSeeItsPresenceRemoveIt() throws Exception {
        other = ChatFixtures.plainClient(2, "Smack");
        final RosterEvents events = new RosterEvents();
        final QBChatRoster roster = QBChatService.getInstance().registerRoster(events);
        // The await confirms the old entry is gone before the presences are cleared. Otherwise a
        // late presence from the earlier entry could satisfy the later presence wait.
        roster.removeUserFromRoster(2); // left by an earlier run, if any
        await("no entry for user 2", () -> !roster.contains(2));
        events.presences.clear();

        roster.createEntry(2, "User 2", null);
        await("entry added", () -> events.added.contains(2));
        // Matches the full JID with resource "Smack", the resource passed to plainClient, and only
        // available presences.
        await("presence of user 2", () -> events.presences.stream()
                .anyMatch(p -> p.isAvailable() && p.getFrom().equals("2-100@localhost/Smack")));
        assertTrue(roster.contains(2));
        assertTrue(roster.getUsersId().contains(2));
        // The type "to" means user 1 is subscribed to user 2's presence. That needs user 2's
        // roster to accept the request, which can arrive after the entry is added.
        await("subscription to user 2", () -> roster.getEntry(2).getType() == RosterPacket.ItemType.to);

        roster.removeUserFromRoster(2);
        await("entry deleted", () -> !roster.contains(2) && events.deleted.contains(2));
    }

    @Test
    public void roomEntryIsReportedAsMinusOne() throws Exception {
        other = ChatFixtures.plainClient(1, "observer"); // its roster changes reach user 1's SDK session
        final RosterEvents events = new RosterEvents();
        QBChatService.getInstance().registerRoster(events);

        // The current time in the room name keeps the JID unique per run, so the add event can't
        // come from an entry left by an earlier run.
        String room = "100_lobby" + System.currentTimeMillis() + "@muc.localhost"; // none left by an earlier run
        other.getRoster().createEntry(room, "Lobby", null);
        // A roster entry whose JID is a room and not a user is reported with the id -1, both when
        // added and when deleted.
        await("room entry added", () -> events.added.contains(-1));
        other.getRoster().removeEntry(other.getRoster().getEntry(room));
        await("room entry deleted", () -> events.deleted.contains(-1));
    }

    @Test
    public void presenceIsSentWithStatusAndOnSchedule() throws Exception {
        other = ChatFixtures.plainClient(1, "observer");
        // Only presence from the SDK session's full JID, user 1 on resource "Smack", is collected.
        // The observer's own presence is skipped.
        PacketCollector presences = other.createPacketCollector(new AndFilter(
                new PacketTypeFilter(Presence.class), new FromMatchesFilter("1-100@localhost/Smack")));
        QBChatService service = QBChatService.getInstance();

        service.sendPresence("Busy");
        next(presences, p -> "Busy".equals(((Presence) p).getStatus()));

        // After the presence with status "Busy", the scheduler must send two more presences
        // without a status. Each must arrive within next's 5 s limit.
        service.startAutoSendPresence(1);
        next(presences, p -> ((Presence) p).getStatus() == null);
        next(presences, p -> ((Presence) p).getStatus() == null);
        service.stopAutoSendPresence();
    }

    @Test
    public void roomPresenceCarriesParameters() throws Exception {
        QBChatService.getInstance().createRoom("Lobby", false, false, null);
        other = ChatFixtures.plainClient(2, "Smack");
        MultiUserChat lobby = new MultiUserChat(other, "100_lobby@muc.localhost");
        PacketCollector presences = other.createPacketCollector(new AndFilter(
                new PacketTypeFilter(Presence.class), new FromMatchesFilter("100_lobby@muc.localhost/1")));
        lobby.join("2");

        QBChatService.getInstance().sendPresenceToRoomWithParameters(Presence.Type.available, "Lobby", "1",
                Collections.singletonMap("mood", "happy"));
        // The parameters travel as an "x" extension in this namespace. Presences without it, such
        // as the room's join presences, are skipped.
        Packet presence = next(presences, p -> p.getExtension("x", "http://chat.quickblox.com/presence_extension") != null);
        DefaultPacketExtension parameters =
                (DefaultPacketExtension) presence.getExtension("x", "http://chat.quickblox.com/presence_extension");
        assertEquals("happy", parameters.getValue("mood"));
    }

    /** The next packet that matches, skipping the others; fails after 5 s without one. */
    private static Packet next(PacketCollector collector, Predicate<Packet> matches) {
        // The deadline covers all attempts together, not each one.
        long end = System.currentTimeMillis() + 5000;
        Packet packet;
        do {
            // Math.max keeps the timeout positive once the deadline has passed. A null result,
            // meaning nothing arrived in time, fails the assert below.
            packet = collector.nextResult(Math.max(1, end - System.currentTimeMillis()));
            assertTrue("packet received", packet != null);
        } while (!matches.test(packet));
        return packet;
    }
}

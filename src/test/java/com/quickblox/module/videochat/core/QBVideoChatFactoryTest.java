/*
 * Tests call signalling between two chat users over a live XMPP connection. QBVideoChatFactory,
 * logged in as user 1, reports call states to the States listener. A second connection, logged in
 * as user 2, records call messages through Calls and answers by sending messages back. The tests
 * place, accept, reject, cancel and leave calls unanswered, and match messages to a call by
 * comparing each message's thread with the call's session id. Every wait goes through await, which
 * polls a condition while draining the main looper so work posted there runs on the test thread.
 * setUp resets the chat singleton and logs both users in; tearDown logs both out and waits until
 * each session reports that it has disconnected.
 */
package com.quickblox.module.videochat.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quickblox.module.chat.ChatFixtures;
import com.quickblox.module.chat.ChatFixtures.Session;
import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.chat.QBChatWrapper;
import com.quickblox.module.chat.listeners.ChatMessageListener;
import com.quickblox.module.chat.xmpp.QBPrivateChat;
import com.quickblox.module.chat.xmpp.XMPPWrapper;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat.model.listeners.OnQBVideoChatListener;
import com.quickblox.module.videochat.model.objects.CallState;
import com.quickblox.module.videochat.model.objects.CallType;
import com.quickblox.module.videochat.model.objects.VideoChatConfig;
import com.quickblox.module.videochat.model.utils.VideoChatUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Calls between user 1 (QBVideoChatFactory) and user 2 (a second chat connection of the SDK),
 * over prosody (stubs/prosody/run.sh: users 1 and 2, passwords pass1 and pass2).
 */
@RunWith(RobolectricTestRunner.class)
@Config(manifest = Config.NONE, sdk = 35)
public class QBVideoChatFactoryTest {

    /** User 1's call states, as the factory reports them. */
    static class States extends OnQBVideoChatListener {
        /**
         * states and configs are appended together in each callback, so the same index in both
         * lists belongs to one report; tests find a state with indexOf and read the config at that
         * index.
         */
        final List<CallState> states = new CopyOnWriteArrayList<CallState>();
        final List<VideoChatConfig> configs = new CopyOnWriteArrayList<VideoChatConfig>();

        public void onVideoChatStateChange(CallState state, VideoChatConfig videoChatConfig) {
            states.add(state);
            configs.add(videoChatConfig);
        }

        public void onMicrophoneDataReceive(byte[] data) { }
    }

    /** User 2's call messages. */
    static class Calls implements ChatMessageListener {
        /**
         * Appended by the chat listener while the test polls it, hence the copy-on-write list.
         */
        final List<Message> messages = new CopyOnWriteArrayList<Message>();

        public void processMessage(Message message) { messages.add(message); }

        /**
         * Declines every message type whose name lacks the qbvideochat_ prefix.
         */
        public boolean accept(Message.Type type) { return type.name().startsWith("qbvideochat_"); }

        long count(VideoChatConfig call) {
            // Counts messages of any type whose thread equals the call's session id, so the call,
            // cancel and other messages of one session are counted together.
            return messages.stream().filter(m -> call.getSessionId().equals(m.getThread())).count();
        }

        Message last(Message.Type type) {
            // Waits until a message of the type exists, then takes the latest one: a reduce that
            // keeps its right operand ends at the last match, and get cannot fail after the wait.
            await(type.name(), () -> messages.stream().anyMatch(m -> m.getType() == type));
            return messages.stream().filter(m -> m.getType() == type).reduce((a, b) -> b).get();
        }
    }

    private Session session1;
    /**
     * session1 is returned by the first login in setUp, while session2 is created here and handed
     * to the second login to fill.
     */
    private final Session session2 = new Session();
    private final States user1 = new States();
    private final Calls user2 = new Calls();
    private QBVideoChatFactory factory;
    private XMPPWrapper connection2;
    private QBPrivateChat chat2;

    /**
     * Polls every 20 ms for up to 35 seconds, idling the main looper in each round so work posted
     * to it can run and change the condition. The deadline is checked only after a failed check,
     * so a condition that already holds returns at once.
     */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 35000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        // QBChatWrapper keeps the chat of the first login in the process; each test logs in anew
        Field instance = QBChatWrapper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // instance is static, so set takes null as its target object.
        instance.set(null, null);

        // User 1 logs in to chat first; the factory then logs in with the same credentials, and
        // the test requires that it has attached its message listener before any call is made.
        session1 = ChatFixtures.loginOrFail(new QBUser(1, "pass1"));
        factory = new QBVideoChatFactory(user1);
        factory.login(new QBUser(1, "pass1"));
        assertTrue(factory.isAddedMsgListener());

        // User 2 uses a connection of its own, and its private chat gets the Calls listener before
        // any test sends a call.
        connection2 = ChatFixtures.loginSecondUser(new QBUser(2, "pass2"), session2);
        chat2 = connection2.registerChat();
        chat2.addChatMessageListener(user2);
    }

    @After
    public void tearDown() {
        // The wait on both disconnected flags keeps the next test from logging in while the old
        // sessions are still closing.
        QBChatService.getInstance().logout();
        connection2.disconnect();
        await("logouts", () -> session1.disconnected && session2.disconnected);
    }

    /** User 2 answers a call message with another type, keeping its session and parameters. */
    void answer(Message call, Message.Type type) throws Exception {
        // Only the type differs from the received call. In receivedAndCancelledBothWays the same
        // call message is replayed as a call and then as a cancel, so user 1 sees both under the
        // original session.
        Message answer = new Message();
        answer.setType(type);
        answer.setThread(call.getThread());
        answer.addExtension(call.getExtensions().iterator().next());
        chat2.sendMessage(1, answer);
    }

    @Test
    public void placedLearnedOfAndAccepted() throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("name", "Alice");
        // The extra parameters travel in the call message's extension together with the call type,
        // and both are read back below.
        VideoChatConfig config = factory.createVideoChat(2, CallType.VIDEO_AUDIO, params);

        Message call = user2.last(Message.Type.qbvideochat_call);
        // The session id and sender id 1 are read from the message as user 2 received it.
        assertEquals(config.getSessionId(), VideoChatUtils.getSessionID(call));
        assertEquals(1, VideoChatUtils.getSenderId(call.getFrom()));
        // The extension's XML is parsed back into a map that holds both the custom parameter and
        // callType.
        HashMap<String, String> received = VideoChatUtils.getExtraParams(call.getExtensions().iterator().next().toXML());
        assertEquals("Alice", received.get("name"));
        assertEquals("VIDEO_AUDIO", received.get("callType"));

        answer(call, Message.Type.qbvideochat_acceptCall);
        await("accept", () -> user1.states.contains(CallState.ON_ACCEPT_BY_USER));
        // indexOf finds the first accept report, and the config at that index is the one passed
        // with it.
        VideoChatConfig accepted = user1.configs.get(user1.states.indexOf(CallState.ON_ACCEPT_BY_USER));
        assertEquals(config.getSessionId(), accepted.getSessionId());
        assertEquals(2, accepted.getOpponentId());
        assertEquals(CallType.VIDEO_AUDIO, accepted.getCallType());

        // A second call without parameters, which user 2 rejects, must lead to
        // ON_REJECTED_BY_USER.
        VideoChatConfig second = factory.createVideoChat(2, CallType.AUDIO, null);
        // Waiting for a message of the second session first means last(qbvideochat_call) is not
        // answered before that call has reached user 2.
        await("second call", () -> user2.messages.stream().anyMatch(m -> second.getSessionId().equals(m.getThread())));
        answer(user2.last(Message.Type.qbvideochat_call), Message.Type.qbvideochat_rejectCall);
        await("reject", () -> user1.states.contains(CallState.ON_REJECTED_BY_USER));
    }

    @Test
    public void receivedAndCancelledBothWays() throws Exception {
        factory.createVideoChat(2, CallType.AUDIO, null);
        Message call = user2.last(Message.Type.qbvideochat_call);
        answer(call, Message.Type.qbvideochat_rejectCall);

        // user 2 calls back with the same layout, then cancels
        answer(call, Message.Type.qbvideochat_call);
        // The incoming call reuses the rejected call's session and extension; user 1 must report
        // ON_CALLING with user 2 as the opponent.
        await("incoming call", () -> user1.states.contains(CallState.ON_CALLING));
        assertEquals(2, user1.configs.get(user1.states.indexOf(CallState.ON_CALLING)).getOpponentId());
        answer(call, Message.Type.qbvideochat_cancelCall);
        await("incoming cancel", () -> user1.states.contains(CallState.ON_CANCELED_CALL));

        // user 1 calls and cancels
        VideoChatConfig config = factory.createVideoChat(2, CallType.AUDIO, null);
        await("call", () -> user2.messages.stream().anyMatch(m -> config.getSessionId().equals(m.getThread())));
        // stopCalling must send user 2 a cancel that carries the same session id as the call.
        factory.stopCalling(config);
        assertEquals(config.getSessionId(), user2.last(Message.Type.qbvideochat_cancelCall).getThread());
    }

    @Test
    public void secondCallStopsTheFirst() throws Exception {
        VideoChatConfig first = factory.createVideoChat(2, CallType.AUDIO, null);
        await("first call", () -> user2.count(first) > 0);
        VideoChatConfig second = factory.createVideoChat(2, CallType.AUDIO, null);
        await("second call", () -> user2.count(second) > 0);
        factory.stopCalling(second);
        // Snapshot of the first call's message count, taken once the second call has been stopped.
        long sent = user2.count(first);

        Thread.sleep(3500); // the first call's next message would have come after 3 s
        // Runs anything queued on the main looper during the sleep, so a resend posted there would
        // already have happened before the counts are compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sent, user2.count(first));
    }

    @Test
    public void unansweredAfterNineCallMessages() {
        // Nobody answers: the test waits, within await's 35-second limit, for ON_DID_NOT_ANSWERED,
        // and by then exactly nine messages of this session must have reached user 2.
        VideoChatConfig config = factory.createVideoChat(2, CallType.AUDIO, null);
        await("no answer", () -> user1.states.contains(CallState.ON_DID_NOT_ANSWERED));
        assertEquals(config.getSessionId(), user1.configs.get(user1.states.indexOf(CallState.ON_DID_NOT_ANSWERED)).getSessionId());
        assertEquals(9, user2.count(config));
    }
}

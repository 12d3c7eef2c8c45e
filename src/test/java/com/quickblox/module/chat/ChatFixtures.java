package com.quickblox.module.chat;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quickblox.module.chat.listeners.SessionListener;
import com.quickblox.module.chat.utils.QBChatUtils;
import com.quickblox.module.chat.xmpp.XMPPWrapper;
import com.quickblox.module.users.model.QBUser;

import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * Shared by the chat tests: the accounts stubs/prosody/run.sh creates (users 1 and 2 with
 * password "pass<id>"), logins through the SDK, and waiting while the main looper runs.
 */
public final class ChatFixtures {

    private ChatFixtures() {
    }

    /**
     * Passwords follow the "pass<id>" rule of the stub accounts, and only ids 1 and 2 exist there.
     */
    static QBUser user(int id) {
        return new QBUser(id, "pass" + id);
    }

    /** Records the session callbacks. */
    public static class Session implements SessionListener {
        /**
         * Volatile because await reads these on the test thread while the callbacks may set them
         * on another thread.
         */
        public volatile boolean loggedIn, loginError, disconnected;

        public void onLoginSuccess() { loggedIn = true; }
        public void onLoginError() { loginError = true; }
        public void onDisconnect() { disconnected = true; }
        /**
         * A disconnect on error also counts, so a wait for "disconnect" ends when the connection
         * drops with an error too.
         */
        public void onDisconnectOnError(Exception exc) { disconnected = true; }
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Without idling the main looper, callbacks posted to it never run and every await
            // times out.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Logs the user in through QBChatService and waits for the result. */
    static Session login(QBUser user) throws InterruptedException {
        final Session session = new Session();
        QBChatService.getInstance().loginWithUser(user, session);
        // Either outcome ends the wait, so a wrong password returns a session with loginError set
        // instead of failing on the timeout.
        await("login result", () -> session.loggedIn || session.loginError);
        return session;
    }

    /** Logs the user in through QBChatService and fails unless that succeeds. */
    public static Session loginOrFail(QBUser user) throws InterruptedException {
        Session session = login(user);
        assertTrue("logged in", session.loggedIn);
        return session;
    }

    /** Logs out of QBChatService and waits until the connection is closed. */
    static void logout(final Session session) throws InterruptedException {
        QBChatService.getInstance().logout();
        // Only a session that logged in can report a disconnect; waiting on a null or failed one
        // would time out.
        if (session != null && session.loggedIn) {
            await("disconnect", () -> session.disconnected);
        }
    }

    /** A second user in the same process: an XMPPWrapper of its own, logged in. */
    public static XMPPWrapper loginSecondUser(QBUser user, Session session) throws InterruptedException {
        XMPPWrapper wrapper = new XMPPWrapper();
        // A separate wrapper, so user 2 has a connection of its own next to the one QBChatService
        // holds for user 1.
        wrapper.connect(QBChatUtils.getChatLoginShort(user), user.getPassword(), session);
        await("login of the second user", () -> session.loggedIn || session.loginError);
        assertTrue("second user logged in", session.loggedIn);
        return wrapper;
    }

    static void logoutSecondUser(XMPPWrapper wrapper, final Session session) throws InterruptedException {
        // Null-safe for a setUp that failed before the wrapper was assigned or before the login
        // succeeded.
        if (wrapper != null && session.loggedIn) {
            wrapper.disconnect();
            await("disconnect of the second user", () -> session.disconnected);
        }
    }

    /** Another XMPP client (plain Smack, whose roster accepts every subscription request). */
    static XMPPConnection plainClient(int id, String resource) throws XMPPException {
        XMPPConnection connection = new XMPPConnection(QBChatUtils.getChatServerConfiguration());
        connection.connect();
        // The resource is part of the full JID, which the tests use to filter presences.
        connection.login(QBChatUtils.getChatLoginShort(id), "pass" + id, resource);
        assertTrue(connection.isAuthenticated());
        return connection;
    }
}

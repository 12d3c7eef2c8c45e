/*
 * Tests logging in and out through the QBChatService singleton and through a bare XMPPWrapper,
 * with the callbacks recorded in ChatFixtures.Session. tearDown always calls ChatFixtures.logout
 * with the test's session. It waits for a disconnect only when that session logged in, so tests
 * that fail to log in, or never set the session, still tear down without waiting.
 */
package com.quickblox.module.chat;

import static com.quickblox.module.chat.ChatFixtures.await;
import static com.quickblox.module.chat.ChatFixtures.login;
import static com.quickblox.module.chat.ChatFixtures.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.quickblox.module.chat.utils.QBChatUtils;
import com.quickblox.module.chat.xmpp.XMPPWrapper;
import com.quickblox.module.users.model.QBUser;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Log in to chat and out, with the session callbacks (against stubs/prosody). */
@RunWith(RobolectricTestRunner.class)
@Config(manifest = Config.NONE)
public class QBChatServiceLoginTest {

    private ChatFixtures.Session session;

    @After
    public void tearDown() throws Exception {
        ChatFixtures.logout(session);
    }

    @Test
    public void logsInAndOut() throws Exception {
        QBChatService service = QBChatService.getInstance();
        assertFalse(service.isLoggedIn());

        session = login(user(1));
        assertTrue(session.loggedIn);
        assertTrue(service.isLoggedIn());
        // The full login is "<user id>-<app id>@<domain>", so user 1 gives "1-100@localhost".
        assertEquals("1-100@localhost", service.getChatLoginFull(user(1)));

        assertTrue(service.logout());
        assertFalse(service.isLoggedIn());
        await("onDisconnect", () -> session.disconnected);
        // After logout, getInstance returns a new service object, and that object is not logged
        // in.
        assertNotSame(service, QBChatService.getInstance());
        assertFalse(QBChatService.getInstance().isLoggedIn());
    }

    @Test
    public void wrongPasswordGivesLoginError() throws Exception {
        // ChatFixtures.login waits for either callback. With a wrong password it returns once
        // onLoginError has set loginError.
        session = login(new QBUser(1, "wrong"));
        assertTrue(session.loginError);
        assertFalse(session.loggedIn);
        assertFalse(QBChatService.getInstance().isLoggedIn());
    }

    @Test
    public void loginAfterAFailedOneClosesItsConnectionAndSucceeds() throws Exception {
        XMPPWrapper wrapper = new XMPPWrapper();
        ChatFixtures.Session failed = new ChatFixtures.Session();
        wrapper.connect(QBChatUtils.getChatLoginShort(1), "wrong", failed);
        await("login error", () -> failed.loginError);
        // Reads the private connection field by reflection to keep the first attempt's connection.
        // The second connect must close it, which the assertFalse below checks.
        XMPPConnection first = (XMPPConnection) ReflectionHelpers.getField(wrapper, "mXMPPConnection");

        ChatFixtures.Session retried = new ChatFixtures.Session();
        wrapper.connect(QBChatUtils.getChatLoginShort(1), "pass1", retried);
        await("login after the failed one", () -> retried.loggedIn);
        assertFalse(first.isConnected());
        wrapper.disconnect();
        await("disconnect", () -> !wrapper.isConnected());
    }

    /**
     * Creating a chat before any login must throw. session stays null here, so tearDown only calls
     * logout.
     */
    @Test(expected = IllegalStateException.class)
    public void chatNeedsLogin() {
        QBChatService.getInstance().createChat();
    }
}

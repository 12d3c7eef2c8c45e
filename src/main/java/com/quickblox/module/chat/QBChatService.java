/*
 * Provides one process-wide chat service over an XMPP connection wrapper. loginWithUser connects,
 * and only a successful login registers the room helper. Every other checked operation first needs
 * an authenticated connection and throws IllegalStateException without one, and room operations
 * also need the room helper, so they must follow a successful login. Room failures reach the
 * caller as listener callbacks and null or false results rather than exceptions, except in
 * leaveRoom. logout clears both the wrapper and the singleton, while disconnect keeps them, and
 * the room list is fetched on a background thread and delivered on the main looper.
 */
package com.quickblox.module.chat;

import android.os.Handler;
import android.os.Looper;

import com.quickblox.core.QBSettings;
import com.quickblox.module.chat.listeners.ChatMessageListener;
import com.quickblox.module.chat.listeners.RoomListener;
import com.quickblox.module.chat.listeners.RoomReceivingListener;
import com.quickblox.module.chat.listeners.SessionListener;
import com.quickblox.module.chat.model.QBChatRoster;
import com.quickblox.module.chat.utils.QBChatUtils;
import com.quickblox.module.chat.xmpp.QBPrivateChat;
import com.quickblox.module.chat.xmpp.XMPPWrapper;
import com.quickblox.module.users.model.QBUser;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.MessageEventNotificationListener;

public class QBChatService {

    private static final String TAG = QBChatService.class.getSimpleName();

    /**
     * Reset to null by logout, so a later getInstance builds a new service with a new wrapper.
     */
    private static QBChatService instance;
    private XMPPWrapper xmppWrapper;
    /**
     * Stays null until a login succeeds; checkRoomSession refuses room calls while it is null.
     */
    private XmppRoom xmppRoom;
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    private Handler handler;
    private BlockingQueue<ChatMessageListener> chatMessageListeners= new ArrayBlockingQueue<ChatMessageListener>(5);

    private QBChatService() {
        xmppWrapper = new XMPPWrapper();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Synchronized so that two threads calling it first at the same time cannot create two
     * services.
     */
    public static synchronized QBChatService getInstance() {
        if (instance == null) {
            instance = new QBChatService();
        }
        return instance;
    }

    /**
     * Connects with the short chat login built from the user id and the user's password, and
     * forwards each session callback to pLoginListener, which may be null. The room helper is
     * stored before the caller's onLoginSuccess runs, so room calls made from that callback find
     * it set.
     */
    public void loginWithUser(final QBUser user, final SessionListener pLoginListener) {
        try {
            // A null id makes intValue throw here, before any connect attempt.
            String login = QBChatUtils.getChatLoginShort(user.getId().intValue());
            xmppWrapper.connect(login, user.getPassword(), new SessionListener() {
                @Override
                public void onLoginSuccess() {
                    xmppRoom=xmppWrapper.registerRoom(user);
                    if (pLoginListener != null) {
                        pLoginListener.onLoginSuccess();
                    }
                }

                @Override
                public void onLoginError() {
                    if (pLoginListener != null) {
                        pLoginListener.onLoginError();
                    }
                }

                @Override
                public void onDisconnect() {
                    if (pLoginListener != null) {
                        pLoginListener.onDisconnect();
                    }
                }

                @Override
                public void onDisconnectOnError(Exception exc) {
                    if (pLoginListener != null) {
                        pLoginListener.onDisconnectOnError(exc);
                    }
                }
            });
        } catch (NullPointerException e) {
            // a user without an id gets a login error
            if (pLoginListener != null) {
                pLoginListener.onLoginError();
            }
        }
    }

    /**
     * False after logout, because the wrapper is cleared, and false whenever the wrapper is not
     * authenticated; both session checks rely on this.
     */
    public boolean isLoggedIn() {
        return xmppWrapper == null ? false : xmppWrapper.isAuthenticated();
    }

    /**
     * Returns false if the wrapper is already gone. Otherwise it disconnects and clears the
     * wrapper and the singleton, so getInstance then builds a new service, and any session-checked
     * call on this old instance throws IllegalStateException.
     */
    public boolean logout() {
        if (xmppWrapper == null) {
            return false;
        }
        xmppWrapper.disconnect();
        xmppWrapper = null;
        instance = null;
        return true;
    }

    /**
     * Unlike logout, this keeps the wrapper and the singleton, so loginWithUser can call connect
     * on the same wrapper again.
     */
    public boolean disconnect() {
        if (xmppWrapper == null) {
            return false;
        }
        xmppWrapper.disconnect();
        return true;
    }

    private QBPrivateChat createXmppChat() {
        return xmppWrapper.registerChat();
    }
    /**
     * Throws IllegalStateException when not logged in; each call goes to the wrapper's
     * registerChat.
     */
    public QBPrivateChat createChat() {
        checkSession();
        return createXmppChat();
    }

    /**
     * After logout this silently does nothing instead of throwing, and the unregister method below
     * behaves the same way.
     */
    public void registerMessageEventListener(MessageEventNotificationListener pMessageEventNotificationListener) {
        if (xmppWrapper != null) {
            xmppWrapper.addMessageEventsListener(pMessageEventNotificationListener);
        }
    }
    
    public void unRegisterMessageEventListener(MessageEventNotificationListener pMessageEventNotificationListener) {
        if (xmppWrapper != null) {
            xmppWrapper.removeMessageEventsListener(pMessageEventNotificationListener);
        }
    }
    
    public QBChatRoster registerRoster(QBChatRoster.QBRosterListener pRosterListener) {
        checkSession();
        return xmppWrapper.registerRoster(pRosterListener);
    }
    
    /**
     * Either returns true or throws; a missing session never produces false.
     */
    public boolean sendPresence() {
        checkSession();
        xmppWrapper.sendPresence();
        return true;
    }

    public boolean sendPresence(String status) {
        checkSession();
        xmppWrapper.sendPresence(status);
        return true;
    }
    
    public void sendPresenceToRoomWithParameters(Presence.Type type, String roomName, String userId,
			Map<String, String> extendedParameters) {

		checkSession();
		xmppWrapper.sendPresenceToRoom(type, roomName, userId, extendedParameters);
		
	}

    public void startAutoSendPresence(int pIntervalInSeconds) {
        checkSession();
        xmppWrapper.allowAutoSendPresence(pIntervalInSeconds);
    }

    public void stopAutoSendPresence() {
        checkSession();
        xmppWrapper.stopAutoSendPresence();
    }

    /**
     * Builds the room through the room helper and then creates it on the server. An XMPPException
     * from either step goes to roomListener, if one is given, and the method returns null.
     */
    public QBChatRoom createRoom(String name, boolean membersOnly, boolean isPersistent, RoomListener roomListener) {
        checkRoomSession();
        QBChatRoom room = null;
        try {
            room = xmppRoom.createRoom(name, membersOnly, isPersistent, roomListener);
            room.create();
        } catch (XMPPException e) {
            e.printStackTrace();
            if (roomListener != null) {
                roomListener.onError(e.getLocalizedMessage());
            }
            // Discards a room object that may already have been built before create() failed.
            room = null;
        }
        return room;
    }

    /**
     * On an XMPPException it calls pRoomListener.onError and returns null; the overload below does
     * the same for an existing room object.
     */
    public QBChatRoom joinRoom(String pName, RoomListener pRoomListener) {
        checkRoomSession();
        QBChatRoom room = null;
        try {
            room = xmppRoom.joinRoom(pName, pRoomListener);
        } catch (XMPPException e) {
            e.printStackTrace();
            if (pRoomListener != null) {
                pRoomListener.onError(e.getLocalizedMessage());
            }
        }
        return room;
    }

    public QBChatRoom joinRoom(QBChatRoom pRoom, RoomListener pRoomListener) {
        checkRoomSession();
        QBChatRoom room = null;
        try {
            room = xmppRoom.joinRoom(pRoom, pRoomListener);
        } catch (XMPPException e) {
            e.printStackTrace();
            if (pRoomListener != null) {
                pRoomListener.onError(e.getLocalizedMessage());
            }
        }
        return room;
    }

    /**
     * This is the only room call that lets an XMPPException reach the caller.
     */
    public void leaveRoom(QBChatRoom pRoom) throws XMPPException {
        checkRoomSession();
        xmppRoom.leaveRoom(pRoom);
    }

    /**
     * True only when the room helper destroyed the room without an XMPPException.
     */
    public boolean destroyRoom(QBChatRoom pRoom) {
        checkRoomSession();
        boolean destroyResult;
        try {
            xmppRoom.destroyRoom(pRoom);
            destroyResult = true;
        } catch (XMPPException e) {
            e.printStackTrace();
            destroyResult = false;
        }
        return destroyResult;
    }

    /**
     * Formats the user id and the configured application id as "id-appId", so id 42 with app id 7
     * gives "42-7". A null user gives null, and no session is needed.
     */
    public String getChatLoginShort(QBUser user) {
        String chatLogin = null;
        if (user != null) {
            String appId = QBSettings.getInstance().getApplicationId();
            chatLogin = String.format("%s-%s", user.getId(), appId);
        }
        return chatLogin;
    }

    public String getChatLoginFull(QBUser user) {
        // A null user yields the text "null" followed by the suffix, because string concatenation
        // prints null that way.
        return getChatLoginShort(user) + Consts.QB_CHAT_JID_POSTFIX;
    }

    /**
     * Fetches the rooms on a new thread and hands the result to the listener on the main thread.
     * After an XMPPException that result is null.
     */
    public void getRooms(final RoomReceivingListener roomReceivingListener) {
        final boolean session = checkSession();

        if (!session) {
            notifyRoomReceivingListenerOnUIThread(null, roomReceivingListener);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<QBChatRoom> qbChatRooms = null;
                    try {
                        qbChatRooms = xmppRoom.getRooms();
                    } catch (XMPPException e) {
                        e.printStackTrace();
                    }
                    notifyRoomReceivingListenerOnUIThread(qbChatRooms, roomReceivingListener);
                }
            }).start();
        }
    }

    /**
     * Returns true or throws; it never returns false.
     */
    private boolean checkSession() {
        boolean loggedIn = isLoggedIn();
        if (!loggedIn) {
            throw new IllegalStateException("You have not logged in Chat!");
        }
        return loggedIn;
    }

    /**
     * Also requires the room helper, which only a successful login sets.
     */
    private boolean checkRoomSession() {
        boolean loggedIn = isLoggedIn();
        if (!loggedIn || xmppRoom == null) {
            throw new IllegalStateException("You have not logged in Chat!");
        }
        return loggedIn;
    }

    /**
     * Whatever thread calls this, onReceiveRooms runs later on the UI thread;
     * roomReceivingListener must not be null.
     */
    private void notifyRoomReceivingListenerOnUIThread(final List<QBChatRoom> qbChatRooms, final RoomReceivingListener roomReceivingListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                roomReceivingListener.onReceiveRooms(qbChatRooms);
            }
        });
    }
}

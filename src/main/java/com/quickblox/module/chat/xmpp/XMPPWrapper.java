/*
 * Owns one Smack XMPP connection and its login lifecycle. connect adds a session listener and,
 * unless the static login flag is set, creates a Task whose body opens a fresh connection and logs
 * in. On success it sets the roster to manual subscription and reports to every session listener;
 * on failure it reports a login error. Connection-closed events are forwarded to the same
 * listeners. Once authenticated, the connection is handed to private chats, rooms and roster
 * wrappers, and presence can be sent once or on a fixed schedule. The message event manager exists
 * only after a successful connect.
 */
package com.quickblox.module.chat.xmpp;

import android.os.Bundle;
import android.util.Log;

import com.quickblox.module.chat.XmppRoom;
import com.quickblox.module.chat.listeners.SessionListener;
import com.quickblox.module.chat.model.PresenceExtension;
import com.quickblox.module.chat.model.QBChatRoster;
import com.quickblox.module.chat.utils.QBChatUtils;
import com.quickblox.module.chat.utils.ThreadTask;
import com.quickblox.module.users.model.QBUser;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.MessageEventManager;
import org.jivesoftware.smackx.MessageEventNotificationListener;

public class XMPPWrapper {

	private static final String LOG_TAG = XMPPWrapper.class.getSimpleName();


    private static final String TAG = XMPPWrapper.class.getSimpleName();

	private static final int POOL_SIZE = 3;
	/**
	 * Static, so shared by every instance; set before the login task and cleared when the login
	 * ends, whether it succeeds or fails, or by disconnect.
	 */
	public static boolean isLoginOperationRunning = false;

    /**
     * Single thread shared by every Task and by the periodic presence sender.
     */
    private final ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1);
    /**
     * Holds only the most recent schedule; stopAutoSendPresence cancels that one.
     */
    private ScheduledFuture mSenderHandle;

	private XMPPConnection mXMPPConnection;

	private Roster mRoster;
	private MessageEventManager mMessageEventManager;

    /**
     * Copy-on-write, so connection callbacks and the login task can iterate while other threads
     * add listeners.
     */
    private List<SessionListener> sessionListeners = new CopyOnWriteArrayList<SessionListener>();

    abstract class Task extends ThreadTask {

		public Task(Bundle requestParams) {
			// Each Task is built with the shared scheduler and no request parameters at the call
			// sites shown.
			super(requestParams, mScheduler);
		}
	}

	public void addMessageEventsListener(final MessageEventNotificationListener pMessageEventNotificationListener) {

		// mMessageEventManager is null until a connect succeeds, so calling this earlier throws
		// NullPointerException.
		mMessageEventManager.addMessageEventNotificationListener(pMessageEventNotificationListener);
	}

	public void removeMessageEventsListener(final MessageEventNotificationListener pMessageEventNotificationListener) {

		mMessageEventManager.removeMessageEventNotificationListener(pMessageEventNotificationListener);
	}

	public QBPrivateChat registerChat(){

		QBPrivateChat qbPrivateChat = null;
		// Returns null unless authenticated; each returned chat adds another packet listener to
		// the connection.
		if(isAuthenticated()){
			qbPrivateChat = new QBPrivateChat(mXMPPConnection);
		}
		return qbPrivateChat;
	}

	public boolean isAuthenticated() {
		return isConnected() && mXMPPConnection.isAuthenticated();
	}

	public boolean isConnected() {
		return mXMPPConnection != null && mXMPPConnection.isConnected();
	}

	// Rejects a missing login, the placeholder login and an already authenticated connection
	private boolean canStartLogin(String chatLogin) {
		return chatLogin != null && !chatLogin.equalsIgnoreCase("-1-APP_ID") &&
				!mXMPPConnection.isAuthenticated();
	}

	private void login(String chatLogin, String password) throws XMPPException {
		// Always replaces the connection, so a retry never reuses a half-open one.
		boolean isConnected = connect();

		if (!isConnected || !canStartLogin(chatLogin)) {
			throw new XMPPException("Unable to connect to the server at this time.");
		}

		mXMPPConnection.login(chatLogin, password);
	}

	private boolean connect() throws XMPPException {

        ConnectionConfiguration chatServerConfiguration = QBChatUtils.getChatServerConfiguration();
        // Every login builds a new connection; the previous one, if any, is closed before it is
        // replaced in mXMPPConnection.
        if (mXMPPConnection != null) {
            mXMPPConnection.disconnect();
        }
        mXMPPConnection = new XMPPConnection(chatServerConfiguration);

		// A failed connect throws XMPPException, which reaches the login task and triggers
		// onLoginError.
		mXMPPConnection.connect();

		boolean isConnected = mXMPPConnection.isConnected();

		if (isConnected) {
            // A new manager per connection; listeners added to the previous manager are not moved
            // over.
            mMessageEventManager = new MessageEventManager(mXMPPConnection);
            // Attached to each new connection; only the close events reach session listeners, and
            // the reconnect callbacks only log.
            mXMPPConnection.addConnectionListener(new ConnectionListener() {

                @Override
                public void connectionClosed() {
                    Log.v("ConnectionListener", "connectionClosed");

                    for (SessionListener sessionListener : sessionListeners) {
                        sessionListener.onDisconnect();
                    }
                }

                @Override
                public void connectionClosedOnError(Exception e) {
                    Log.v("ConnectionListener", "connectionClosedOnError: " + e.getMessage(), e);
                    for (SessionListener sessionListener : sessionListeners) {
                        sessionListener.onDisconnectOnError(e);
                    }
                }

                @Override
                public void reconnectingIn(int seconds) {
                    Log.v("ConnectionListener", "reconnectingIn: " + seconds);
                }

                @Override
                public void reconnectionSuccessful() {
                    Log.v("ConnectionListener", "reconnectionSuccessful");
                }

                @Override
                public void reconnectionFailed(Exception e) {
                    Log.v("ConnectionListener", "reconnectionFailed: " + e.getMessage(), e);
                }
            });
		}

		return isConnected;
	}

	public void connect(final String qbChatLogin, final String password,  SessionListener pLoginListener) {

        // Added even when a login is already running, so the caller still hears that login's
        // outcome; the same listener added twice is notified twice.
        sessionListeners.add(pLoginListener);

		// A second call while a login runs starts no new task and only waits for the running one.
		if (!isLoginOperationRunning) {
			isLoginOperationRunning = true;
			new Task(null) {

				public void performInAsync() {

                    // A static flag, so Smack debug output turns on for every connection in the
                    // process.
                    Connection.DEBUG_ENABLED = true;
					try {

						login(qbChatLogin, password);
						// Cleared before roster setup and callbacks, so a listener reacting to
						// success can start another connect.
						isLoginOperationRunning = false;

						mRoster = mXMPPConnection.getRoster();
						if (mRoster != null) {
							// Manual mode stops incoming subscription requests from being accepted
							// automatically.
							mRoster.setSubscriptionMode(Roster.SubscriptionMode.manual);
						}

                        for (SessionListener sessionListener : sessionListeners) {
                            sessionListener.onLoginSuccess();
                        }

					} catch (XMPPException e) {
						e.printStackTrace();
						// Cleared on failure too, otherwise every later connect would be ignored.
						isLoginOperationRunning = false;
                        for (SessionListener sessionListener : sessionListeners) {
                            sessionListener.onLoginError();
                        }
					}
				}
			};
		}
	}

	public void disconnect() {
		// Cleared at once, so a new connect may start before the queued disconnect task runs.
		isLoginOperationRunning = false;

		if (isConnected()) {
			new Task(null) {

				public void performInAsync() {
					mXMPPConnection.disconnect();
					// After this, isConnected is false and the register methods return null.
					mXMPPConnection = null;
					mRoster = null;
				}
			};
		}
	}


	public QBChatRoster registerRoster(QBChatRoster.QBRosterListener rosterListener) {

		QBChatRoster qbChatRoster = null;

		// mRoster is set only after a successful login and cleared on disconnect.
		if (mRoster != null) {
			qbChatRoster = new QBChatRoster(mRoster, rosterListener);
		}

		return qbChatRoster;
	}

    public void allowAutoSendPresence(int pSeconds) {

        Runnable sender = new Runnable() {
            public void run() {
                sendPresence();
            }
        };

        // The first send comes after pSeconds, then one every pSeconds; pSeconds must be positive
        // or scheduleAtFixedRate throws IllegalArgumentException. Sends while not authenticated
        // are skipped, so the schedule survives disconnects.
        mSenderHandle = mScheduler.scheduleAtFixedRate(sender, pSeconds, pSeconds, TimeUnit.SECONDS);
    }

    public void stopAutoSendPresence() {

        if (mSenderHandle != null && !mSenderHandle.isCancelled()) {
            // Passing true may interrupt a send already in progress.
            mSenderHandle.cancel(true);
        }
    }

	public void sendPresence() {
        sendPresence(null);
	}

    public void sendPresenceToRoom(Presence.Type type,String room_name,String userId, Map<String,String> extendedParameters){
        if(isAuthenticated()){
            Presence presence = new Presence(type);

            // Room "My Room" with user "5" goes to "<appId>_My_Room", plus the MUC suffix, plus
            // "/5".
            presence.setTo(QBChatUtils.getRoomJid(room_name) + "/" + userId);
            PresenceExtension pe = new PresenceExtension("x", "http://chat.quickblox.com/presence_extension");
            // extendedParameters must be non-null here; each entry becomes a key-value pair inside
            // the "x" extension.
            for(String key : extendedParameters.keySet()){
                pe.setValue(key,extendedParameters.get(key));
            }
            presence.addExtension(pe);

            mXMPPConnection.sendPacket(presence);
        }
    }

    public void sendPresence(String status){
        if(isAuthenticated()){
            Presence presence = new Presence(Presence.Type.available);

            // Without a status the packet is a plain available presence.
            if (status != null) {
                presence.setStatus(status);
            }

            mXMPPConnection.sendPacket(presence);
        }
    }

    public XmppRoom registerRoom(QBUser userChat) {
        return isAuthenticated() ? new XmppRoom(mXMPPConnection, userChat) : null;
    }
}

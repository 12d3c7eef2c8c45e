/*
 * Sends and receives one-to-one messages over an XMPP connection passed in by the caller. The
 * constructor registers a listener for every Message packet on that connection. Each incoming
 * message is offered to each registered ChatMessageListener, and those whose accept(type) returns
 * true get processMessage posted to the Android main thread. Each sendMessage overload that takes
 * a user id resolves it through QBChatUtils.getChatLoginFull, and all sends funnel into
 * sendMessage(Message), which refuses to send unless the connection is connected and
 * authenticated.
 */
package com.quickblox.module.chat.xmpp;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quickblox.module.chat.listeners.ChatMessageListener;
import com.quickblox.module.chat.utils.QBChatUtils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.MessageEventManager;

public class QBPrivateChat {

    private Handler handler;

    private XMPPConnection xmppConnection;

    /**
     * Holds at most 15 listeners; add() on a full ArrayBlockingQueue throws IllegalStateException.
     * Its weakly consistent iterator lets notifyListeners loop while other threads add or remove
     * listeners.
     */
    private BlockingQueue<ChatMessageListener> chatMessageListeners = new ArrayBlockingQueue<ChatMessageListener>(15);

    private PacketListener mMessageListener  = new PacketListener() {

        // Runs on Smack's listener thread; the Message type filter set in the constructor makes
        // the cast hold.
        public void processPacket(Packet packet) {
            Message msg = (Message)packet;
            notifyListeners(msg);
        }
    };


    protected QBPrivateChat(XMPPConnection pXMPPConnection) {
        // Bound to the main looper, so callbacks reach the UI thread whichever thread builds this
        // object.
        handler = new Handler(Looper.getMainLooper());
        xmppConnection = pXMPPConnection;
        PacketTypeFilter filter = new PacketTypeFilter(Message.class);
        xmppConnection.addPacketListener(mMessageListener, filter);
    }

    public synchronized void addChatMessageListener(ChatMessageListener chatMessageListener){
        // Prevents duplicates, so a listener added twice is still notified once per message.
        if(!chatMessageListeners.contains(chatMessageListener)){
            chatMessageListeners.add(chatMessageListener);
        }
        Log.d("VideoChat", "messageListenerCount: " + chatMessageListeners.size());
    }

    public synchronized void removeChatMessageListener(ChatMessageListener chatMessageListener) {
        chatMessageListeners.remove(chatMessageListener);
    }

    private void notifyListeners(final Message message) {

        Log.d("QBChatService", "notifyListeners messageListenersCount=" + chatMessageListeners.size());
        for(ChatMessageListener chatMessageListener : chatMessageListeners){
            // Each listener filters by message type, e.g. accepting only chat messages.
            if(chatMessageListener.accept(message.getType())){
                Log.d("VideoChat", "notifyListeners == true");
                notifyListenerInUIThread(message, chatMessageListener);
            }
        }
    }

    private void notifyListenerInUIThread(final Message message, final ChatMessageListener chatMessageListener) {
        // Delivery is asynchronous, so a listener removed after this post still receives the
        // already posted message.
        handler.post(new Runnable() {
            @Override
            public void run() {
                chatMessageListener.processMessage(message);
            }
        });
    }


    public void sendMessage(int qbUserId, String messageText) throws XMPPException {

        final String toJid = QBChatUtils.getChatLoginFull(qbUserId);
        Message msg = new Message(toJid, Message.Type.chat);
        msg.setBody(messageText);

        sendMessage(msg);
    }

    public void sendMessage(int qbUserId, Message message) throws XMPPException {

        final String toJid = QBChatUtils.getChatLoginFull(qbUserId);

        Log.d("MESSAGE_", "sendXMPPMsg2");
        // Overwrites any recipient already set on the message.
        message.setTo(toJid);
        sendMessage(message);
    }

    public void sendMessage(int qbUserId, String messageText, boolean messageDeliveredRequest, boolean messageComposingRequest) throws XMPPException {

        final String toJid = QBChatUtils.getChatLoginFull(qbUserId);

        Message msg = new Message(toJid, Message.Type.chat);
        // Only delivered and composing events can be requested; the offline and displayed requests
        // are always passed as false.
        MessageEventManager.addNotificationsRequests(msg, false, messageDeliveredRequest, false, messageComposingRequest);
        msg.setBody(messageText);

        sendMessage(msg);
    }

    public void sendMessage(Message message) throws XMPPException {

        if (!isAuthenticated()) {
            // A send attempted while offline fails with a checked exception rather than being
            // dropped silently.
            throw new XMPPException("You need to be online to send messages.");
        }

        Log.d("MESSAGE_", "sendXMPPMsg3");

        xmppConnection.sendPacket(message);
    }

    public boolean isAuthenticated() {
        // isConnected runs first, so a null connection short-circuits instead of throwing.
        return isConnected() && xmppConnection.isAuthenticated();
    }

    public boolean isConnected() {
        return xmppConnection != null && xmppConnection.isConnected();
    }

}

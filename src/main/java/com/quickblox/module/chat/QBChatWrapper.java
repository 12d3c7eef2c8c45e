/*
 * Singleton holding one private chat taken from the chat service when it is built. It must first
 * be requested after login: otherwise createChat throws IllegalStateException, nothing is stored,
 * and the next call tries again. Listeners are added to and removed from that chat, and messages
 * are sent through it.
 */
package com.quickblox.module.chat;

import android.util.Log;

import com.quickblox.module.chat.listeners.ChatMessageListener;
import com.quickblox.module.chat.xmpp.QBPrivateChat;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

public class QBChatWrapper {

    private static QBChatWrapper instance;
    private QBPrivateChat privateChat;

    private QBChatWrapper() {
        privateChat = QBChatService.getInstance().createChat();
    }

    public static synchronized QBChatWrapper getInstance() {
        if (instance == null) {
            instance = new QBChatWrapper();
        }
        return instance;
    }

    public void initChat(ChatMessageListener messageListener){
    	if(privateChat != null){
    		privateChat.addChatMessageListener(messageListener);
    	}
    }
    
    public void removeChatMessageListener(ChatMessageListener messageListener){
    	if(privateChat != null){
    		privateChat.removeChatMessageListener(messageListener);
    	}
    }
    
    /**
     * Returns false only on an XMPPException; any other exception reaches the caller.
     */
    public boolean sendMessage(int userId, final Message message) {
        boolean sendResult;
        try {

        	Log.d("MESSAGE_", "sendXMPPMsg1");
        	privateChat.sendMessage(userId, message);
            sendResult = true;
        } catch (XMPPException e) {
            e.printStackTrace();
            sendResult = false;
        }
        return sendResult;
    }
}

package com.quickblox.module.chat.listeners;

import org.jivesoftware.smack.packet.Message;

/**
 * Receives, on the main thread, the incoming messages whose type it accepts.
 */
public interface ChatMessageListener {

    public void processMessage(Message message);

    /**
     * This is asked for each incoming message type. Only accepted types reach processMessage.
     */
    public boolean accept(Message.Type messageType);
}

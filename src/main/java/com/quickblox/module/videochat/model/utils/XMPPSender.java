package com.quickblox.module.videochat.model.utils;

import com.quickblox.module.chat.QBChatWrapper;
import com.quickblox.module.videochat.model.objects.VideoChatConfig;

import java.util.Map;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;

/**
 * Sends the call-signalling messages to the opponent over the chat connection. The session id
 * travels as the message thread; the extra parameters and "callType" travel as the flat children
 * of one extension, which VideoChatUtils.getExtraParams reads back.
 */
public class XMPPSender {

    private static final String PARAMS_ELEMENT = "videochat";
    private static final String PARAMS_NAMESPACE = "http://chat.quickblox.com/videochat";

    public static void sendCallMsg(VideoChatConfig videoChatConfig) {
        sendMessage(videoChatConfig, Message.Type.qbvideochat_call);
    }

    public static void sendCancelCallMsg(VideoChatConfig videoChatConfig) {
        sendMessage(videoChatConfig, Message.Type.qbvideochat_cancelCall);
    }

    private static void sendMessage(VideoChatConfig videoChatConfig, Message.Type type) {
        Message message = new Message();
        message.setType(type);
        // The receiving side reads this back through VideoChatUtils.getSessionID.
        message.setThread(videoChatConfig.getSessionId());

        DefaultPacketExtension params = new DefaultPacketExtension(PARAMS_ELEMENT, PARAMS_NAMESPACE);
        // Null extra parameters are allowed; the extension then holds only callType.
        if (videoChatConfig.getExtraParams() != null) {
            for (Map.Entry<String, String> param : videoChatConfig.getExtraParams().entrySet()) {
                // Keys become element names and values element text, so getExtraParams reads them
                // back only if keys have no <, >, / or whitespace and values have no <.
                params.setValue(param.getKey(), param.getValue());
            }
        }
        // Set after the extra parameters, so a caller's own "callType" key is overwritten.
        // getCallType() must not be null.
        params.setValue("callType", videoChatConfig.getCallType().name());
        message.addExtension(params);

        // The send result is only logged; callers get no indication of failure.
        boolean sent = QBChatWrapper.getInstance().sendMessage(videoChatConfig.getOpponentId(), message);
        Debugger.logConnection(type + " to " + videoChatConfig.getOpponentId() + " sent=" + sent);
    }
}

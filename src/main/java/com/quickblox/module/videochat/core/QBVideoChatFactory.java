/*
 * Drives call signalling over the chat connection. It places outgoing calls, turns incoming call,
 * accept, reject and cancel messages into CallState events on the listener, and gives up on calls
 * that go unanswered. login must succeed before calls are handled, because it registers the
 * message listener with QBChatWrapper and sets isAddedMsgListener. createVideoChat builds a
 * VideoChatConfig with a new session id and starts a timer that resends the call message every 3
 * seconds. An accept or reject from the other side, stopCalling, or running out of attempts
 * cancels that timer.
 */
package com.quickblox.module.videochat.core;

import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.chat.QBChatWrapper;
import com.quickblox.module.chat.listeners.ChatMessageListener;
import com.quickblox.module.chat.listeners.SessionListener;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat.core.service.QBVideoChatService;
import com.quickblox.module.videochat.model.listeners.OnQBVideoChatListener;
import com.quickblox.module.videochat.model.objects.CallState;
import com.quickblox.module.videochat.model.objects.CallType;
import com.quickblox.module.videochat.model.objects.VideoChatConfig;
import com.quickblox.module.videochat.model.utils.Debugger;
import com.quickblox.module.videochat.model.utils.VideoChatUtils;
import com.quickblox.module.videochat.model.utils.XMPPSender;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.packet.Message;

/**
 * This class is used to initialize, make and receive a call with video.
 */
public class QBVideoChatFactory {

    private boolean isSpeaking; // use to indicate if we speaking whith somebody on this time.
    private boolean isAddedMsgListener; // use to indicate that we added qbVideoChatMessageListener and can use calling.

    /**
     * At most one timer is held: startCalling replaces it and stopTimer clears it.
     */
    private Timer timer;
    /**
     * Countdown for the resend timer, reset to 10 for each new call.
     */
    private int callCount = 10; //Repeat count calling message

    private OnQBVideoChatListener qbVideoChatListener;

    public QBVideoChatFactory(OnQBVideoChatListener qbVideoChatListener) {
        this.qbVideoChatListener = qbVideoChatListener;
    }

    public void setQbVideoChatListener(OnQBVideoChatListener qbVideoChatListener) {
        this.qbVideoChatListener = qbVideoChatListener;
    }

    public boolean isSpeaking() {
        return isSpeaking;
    }

    public void setSpeaking(boolean isSpeaking) {
        Debugger.logConnection("SetSpeaking=" + isSpeaking);
        this.isSpeaking = isSpeaking;
    }

    // listener for the common messages for the videochat
    private ChatMessageListener qbVideoChatMessageListener = new ChatMessageListener() {

        @Override
        public void processMessage(Message message) {
            switch (message.getType()) {
                case qbvideochat_call:
                    processCallingMessage(message);

                    break;
                case qbvideochat_acceptCall:
                    processAcceptCallMessage(message);

                    break;
                case qbvideochat_rejectCall:
                    processRejectCallMessage(message);

                    break;
                case qbvideochat_cancelCall:
                    processCancelCall(message);
                    
                default:
                    break;
            }

        }

        @Override
        public boolean accept(Message.Type messageType) {

            // Tells the chat layer which message types this listener takes: the four call
            // signalling types and no others.
            boolean isCorrectMessageType = false;

            switch (messageType) {
                case qbvideochat_call:
                case qbvideochat_acceptCall:
                case qbvideochat_rejectCall:
                case qbvideochat_cancelCall:
                
                    isCorrectMessageType = true;
                    break;
                default:
                    isCorrectMessageType = false;
                    break;
            }

            return isCorrectMessageType;
        }
    };

    public boolean isAddedMsgListener() {
        return isAddedMsgListener;
    }

    /**
     * Login to chat service.
     *
     * @param currentUser
     */
    public void login(final QBUser currentUser) {

        // When already logged in, the listener is registered at once; otherwise it is registered
        // only after login succeeds. On a login error, isAddedMsgListener stays false and no call
        // messages are handled.
        if (!QBChatService.getInstance().isLoggedIn()) {

            QBChatService.getInstance().loginWithUser(currentUser, new SessionListener() {

                @Override
                public void onLoginSuccess() {
                    isAddedMsgListener = true;
                    QBChatWrapper.getInstance().initChat(qbVideoChatMessageListener);

                }

                @Override
                public void onLoginError() {
                }

                @Override
                public void onDisconnectOnError(Exception e) {
                }

                @Override
                public void onDisconnect() {
                }
            });
        } else {
            isAddedMsgListener = true;
            QBChatWrapper.getInstance().initChat(qbVideoChatMessageListener);
        }

    }

    /**
     * Make a video call.
     *
     * @param opponentId
     * @param callType
     */
    public VideoChatConfig createVideoChat(int opponentId, CallType callType, HashMap<String, String> extraParams) {

        VideoChatConfig videoChatConfig = new VideoChatConfig();

        // A fresh session id lets the receiver tell this call apart from sessions it already has.
        String sessionID = VideoChatUtils.generateSessionId();
        videoChatConfig.setSessionId(sessionID);
        videoChatConfig.setCallType(callType);
        videoChatConfig.setOpponentId(opponentId);
        videoChatConfig.setExtraParams(extraParams);

        // send call message
        startCalling(videoChatConfig);

        return videoChatConfig;
    }

    private void processCancelCall(Message cancelCallMessage) {
        Debugger.logConnection("user cancelVideoCall");

        VideoChatConfig videoChatConfig = getVideoChatConfig(cancelCallMessage, false);

        qbVideoChatListener.runOnVideoChatStateChangeUI(CallState.ON_CANCELED_CALL, videoChatConfig);

    }
    

    private void processCallingMessage(Message builtMessage) {

        // false marks this side as the one being called, since the sender of a call message is the
        // caller.
        VideoChatConfig videoChatConfig = getVideoChatConfig(builtMessage, false);

        boolean exist = QBVideoChatService.getService().isExist(videoChatConfig.getSessionId());

        // if session with the same ID not created
        if (!exist && !isSpeaking) {

            Debugger.logConnection("CALLING: opponentId=" + videoChatConfig.getOpponentId() + ", sessionID= " + videoChatConfig.getSessionId());

            qbVideoChatListener.runOnVideoChatStateChangeUI(CallState.ON_CALLING, videoChatConfig);
        }
    }

    private void processAcceptCallMessage(Message builtMessage) {
        // The answer ends the resend loop before the listener is told; reject does the same.
        stopTimer();
        VideoChatConfig videoChatConfig = getVideoChatConfig(builtMessage, true);

        Debugger.logConnection("ACCEPTED_CALL: opponentId=" + videoChatConfig.getOpponentId() + ", sessionID= " + videoChatConfig.getSessionId());
        qbVideoChatListener.runOnVideoChatStateChangeUI(CallState.ON_ACCEPT_BY_USER, videoChatConfig);

    }

    private void processRejectCallMessage(Message builtMessage) {
        stopTimer();

        VideoChatConfig videoChatConfig = getVideoChatConfig(builtMessage, true);

        Debugger.logConnection("REJECT_CALL: opponentId=" + videoChatConfig.getOpponentId() + ", sessionID= " + videoChatConfig.getSessionId());

        qbVideoChatListener.runOnVideoChatStateChangeUI(CallState.ON_REJECTED_BY_USER, videoChatConfig);

    }

    private VideoChatConfig getVideoChatConfig(Message builtMessage, boolean isCaller) {

        String receivedSessionID = VideoChatUtils.getSessionID(builtMessage);
        int opponentId = VideoChatUtils.getSenderId(builtMessage.getFrom());
        // Extra params are parsed from the first extension of the message and must hold a
        // "callType" entry, whose value sets the call type of the config.
        HashMap<String, String> extraParams = VideoChatUtils.getExtraParams(builtMessage.getExtensions().iterator().next().toXML());

        return new VideoChatConfig(receivedSessionID, opponentId, isCaller, extraParams.get("callType").toString(), extraParams);
    }

    private void startCalling(final VideoChatConfig videoChatConfig) {
        // Resend interval of 3 seconds, in milliseconds.
        final long period = 3000;

        // A call still ringing is stopped first; the factory keeps one timer.
        stopTimer();
        callCount = 10;
        timer = new Timer();

        TimerTask task = new TimerTask() {
            @Override

            public void run() {
                // stop itself after period * count time
                callCount--;
                if (callCount <= 0) {
                    stopTimer();
                    qbVideoChatListener.runOnVideoChatStateChangeUI(CallState.ON_DID_NOT_ANSWERED, videoChatConfig);
                    // Reset so that a later call starts from the full count.
                    callCount = 10;
                    return;
                }
                XMPPSender.sendCallMsg(videoChatConfig);
            }
        };
        // Ticks run on the Timer's own thread, so the unanswered callback reaches the listener
        // from that thread.
        timer.schedule(task, 0, period);
    }


    private void stopTimer() {
        // Does nothing when no timer exists, so every path can call it.
        if (timer != null) {
            Debugger.logConnection("stopTimer");
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Cancel call
     */
    public void stopCalling(VideoChatConfig videoChatConfig) {
        // The resend loop is cancelled before the cancel message goes out, so no new call message
        // is scheduled after it.
        stopTimer();
        XMPPSender.sendCancelCallMsg(videoChatConfig);
    }
}

/*
 * Holds the settings of one call, filled either field by field through setters or all at once by
 * the constructor, which takes the call type as a name string. The session id, opponent, call type
 * and extra parameters are read back through getters.
 */
package com.quickblox.module.videochat.model.objects;

import java.util.HashMap;

/**
 * One call: its session id, the opponent, which side placed it, its type and the caller's extra
 * parameters.
 */
public class VideoChatConfig {

    private String sessionId;
    private int opponentId;
    private boolean isCaller;
    private CallType callType;
    private HashMap<String, String> extraParams;

    public VideoChatConfig() {
    }

    /**
     * callType must be the exact name of a CallType constant, such as "AUDIO". Any other string
     * makes valueOf throw IllegalArgumentException, and null throws NullPointerException.
     */
    public VideoChatConfig(String sessionId, int opponentId, boolean isCaller, String callType,
                           HashMap<String, String> extraParams) {
        this.sessionId = sessionId;
        this.opponentId = opponentId;
        this.isCaller = isCaller;
        this.callType = CallType.valueOf(callType);
        // The map is stored as passed, so later changes made by the caller show through
        // getExtraParams.
        this.extraParams = extraParams;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getOpponentId() {
        return opponentId;
    }

    public void setOpponentId(int opponentId) {
        this.opponentId = opponentId;
    }

    public CallType getCallType() {
        return callType;
    }

    public void setCallType(CallType callType) {
        this.callType = callType;
    }

    public HashMap<String, String> getExtraParams() {
        return extraParams;
    }

    public void setExtraParams(HashMap<String, String> extraParams) {
        this.extraParams = extraParams;
    }
}

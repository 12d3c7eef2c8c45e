package com.quickblox.module.videochat.model.objects;

/**
 * Carried by name in the call messages' "callType" parameter.
 */
public enum CallType {
    /**
     * CallType.valueOf reads these names back from the messages, so renaming a constant breaks
     * calls with the other side.
     */
    VIDEO_AUDIO, AUDIO
}

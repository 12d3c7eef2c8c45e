package com.quickblox.module.videochat.model.listeners;

import android.os.Handler;
import android.os.Looper;

import com.quickblox.module.videochat.model.objects.CallState;
import com.quickblox.module.videochat.model.objects.VideoChatConfig;

/**
 * Listener of a video chat. State changes may come from any thread (the call timer, the chat
 * listener); they are passed on to onVideoChatStateChange on the main thread. Microphone data
 * comes on the recorder thread.
 */
public abstract class OnQBVideoChatListener {

    /**
     * The handler is bound to the main looper, so the listener may be built on any thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Call this, not onVideoChatStateChange, from threads other than the main thread. States
     * arrive in the order they were posted.
     */
    public void runOnVideoChatStateChangeUI(final CallState state, final VideoChatConfig videoChatConfig) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // This may run after the call has already moved on to a later state.
                onVideoChatStateChange(state, videoChatConfig);
            }
        });
    }

    public abstract void onVideoChatStateChange(CallState state, VideoChatConfig videoChatConfig);

    /**
     * This runs on the recorder thread, not the main thread.
     */
    public abstract void onMicrophoneDataReceive(byte[] data);
}

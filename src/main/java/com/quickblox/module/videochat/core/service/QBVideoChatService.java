package com.quickblox.module.videochat.core.service;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide registry of the call sessions in progress, looked up by session id so that the
 * repeated call messages of a session already answered are not reported again.
 */
public class QBVideoChatService {

    /**
     * The single instance is created when the class loads.
     */
    private static final QBVideoChatService service = new QBVideoChatService();

    /**
     * The set is synchronized, so it may be read and changed from several threads.
     */
    private final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());

    public static QBVideoChatService getService() {
        return service;
    }

    public boolean isExist(String sessionId) {
        // A session id that was never added gives false.
        return sessions.contains(sessionId);
    }
}

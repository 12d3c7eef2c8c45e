package com.quickblox.module.videochat.model.definition;

/**
 * SERVER_IP is static and not final. It is read once when the class loads, but can be reassigned
 * before use.
 */
public class VideoChatConstants {

    /**
     * Host of the STUN/TURN server (port 3478), from the system property videochat.server.
     */
    public static String SERVER_IP = System.getProperty("videochat.server", "localhost");
}

package com.quickblox.module.chat;

/**
 * Chat server addresses. The chat domain is the system property "qb.chat.domain" (default
 * "localhost"); the rooms' domain is "qb.muc.domain" (default "muc." + chat domain), and it must
 * begin with "muc" (see QBChatRoster.getUser).
 */
public class Consts {

    public static final String QB_CHAT_SERVER_DOMAIN = System.getProperty("qb.chat.domain", "localhost");

    /**
     * Both domains are read once, when the class loads. By default the rooms' domain is
     * "muc.localhost".
     */
    public static final String QB_MUC_SERVER_DOMAIN = System.getProperty("qb.muc.domain", "muc." + QB_CHAT_SERVER_DOMAIN);

    public static final String QB_CHAT_JID_POSTFIX = "@" + QB_CHAT_SERVER_DOMAIN;

    public static final String QB_MUC_JID_POSTFIX = "@" + QB_MUC_SERVER_DOMAIN;
}

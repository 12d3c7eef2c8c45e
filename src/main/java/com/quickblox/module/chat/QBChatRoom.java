package com.quickblox.module.chat;

import com.quickblox.core.QBSettings;
import com.quickblox.module.chat.utils.QBChatUtils;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * One multi-user chat room as seen from one connection; the occupant nickname is the user id.
 * Built by XmppRoom.
 */
public class QBChatRoom {

    /**
     * The field is package-private so XmppRoom can leave or destroy the room through it.
     */
    final MultiUserChat muc;
    private final String nickname;
    private final boolean membersOnly;
    private final boolean isPersistent;

    /**
     * membersOnly and isPersistent are used only by create(). Rooms that are joined or listed pass
     * false.
     */
    QBChatRoom(MultiUserChat muc, String nickname, boolean membersOnly, boolean isPersistent) {
        this.muc = muc;
        this.nickname = nickname;
        this.membersOnly = membersOnly;
        this.isPersistent = isPersistent;
    }

    /**
     * Creates the room on the server with this user as its owner, then unlocks it with the
     * members-only and persistence settings. Joining a missing room creates it (locked until
     * configured); MultiUserChat.create() is not used because Smack 3.2.1 keeps only the last
     * status code of the reply and prosody puts 110 after 201. Configuring a room that someone
     * else owns fails with "forbidden".
     */
    public void create() throws XMPPException {
        // Joining creates a missing room, so it must come before the configuration form is
        // requested.
        muc.join(nickname);
        // The answer form keeps the server's defaults for every field not set below.
        Form form = muc.getConfigurationForm().createAnswerForm();
        form.setAnswer("muc#roomconfig_membersonly", membersOnly);
        form.setAnswer("muc#roomconfig_persistentroom", isPersistent);
        // Sending the form unlocks the room for others.
        muc.sendConfigurationForm(form);
    }

    public String getJid() {
        return muc.getRoom();
    }

    /**
     * The name the room was created with, once normalized (see QBChatUtils.getNormalizedRoomName).
     */
    public String getName() {
        // The application id must match the one the room name was normalized with.
        return QBChatUtils.parseRoomName(getJid(), QBSettings.getInstance().getApplicationId());
    }
}

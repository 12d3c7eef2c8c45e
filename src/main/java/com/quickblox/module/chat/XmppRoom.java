package com.quickblox.module.chat;

import com.quickblox.module.chat.listeners.RoomListener;
import com.quickblox.module.chat.utils.QBChatUtils;
import com.quickblox.module.users.model.QBUser;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Room operations of one logged-in user, over smackx's MultiUserChat. Room JIDs come from
 * QBChatUtils.getRoomJid and the user's nickname in every room is its id.
 */
public class XmppRoom {

    private XMPPConnection connection;
    private String nickname;

    public XmppRoom(XMPPConnection connection, QBUser user) {
        this.connection = connection;
        // The nickname is the user id. A user without an id gets the nickname "null".
        this.nickname = String.valueOf(user.getId());
    }

    /**
     * Only builds the room object; QBChatRoom.create() makes it on the server.
     */
    public QBChatRoom createRoom(String name, boolean membersOnly, boolean isPersistent, RoomListener roomListener) {
        // This sends nothing to the server, so the room does not exist there yet.
        MultiUserChat muc = new MultiUserChat(connection, QBChatUtils.getRoomJid(name));
        return new QBChatRoom(muc, nickname, membersOnly, isPersistent);
    }

    public QBChatRoom joinRoom(String name, RoomListener roomListener) throws XMPPException {
        // The name becomes a room JID the same way as in createRoom, so both reach the same room.
        return join(QBChatUtils.getRoomJid(name));
    }

    public QBChatRoom joinRoom(QBChatRoom room, RoomListener roomListener) throws XMPPException {
        return join(room.getJid());
    }

    /**
     * This throws XMPPException when the join fails. The false flags matter only to create().
     */
    private QBChatRoom join(String roomJid) throws XMPPException {
        MultiUserChat muc = new MultiUserChat(connection, roomJid);
        muc.join(nickname);
        return new QBChatRoom(muc, nickname, false, false);
    }

    public void leaveRoom(QBChatRoom room) {
        // Leaving does not delete the room, so joinRoom(room) can enter it again.
        room.muc.leave();
    }

    public void destroyRoom(QBChatRoom room) throws XMPPException {
        // The room is destroyed with no reason and no alternate room. Only its owner may destroy
        // it.
        room.muc.destroy(null, null);
    }

    /**
     * The rooms the MUC service lists (public rooms), as not yet joined room objects.
     */
    public List<QBChatRoom> getRooms() throws XMPPException {
        List<QBChatRoom> rooms = new ArrayList<QBChatRoom>();
        // Only rooms of the Consts MUC domain are listed. Each one must be joined before use.
        for (HostedRoom hostedRoom : MultiUserChat.getHostedRooms(connection, Consts.QB_MUC_SERVER_DOMAIN)) {
            rooms.add(new QBChatRoom(new MultiUserChat(connection, hostedRoom.getJid()), nickname, false, false));
        }
        return rooms;
    }
}

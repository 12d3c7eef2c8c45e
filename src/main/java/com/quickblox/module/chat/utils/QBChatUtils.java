/*
 * Builds and parses the XMPP identifiers the chat code uses. A user login has the form
 * "<userId>-<applicationId>", with a JID suffix for the full form. A room JID is a normalized room
 * name with the application id as prefix plus a MUC suffix. Full JIDs can be parsed back into bare
 * JIDs, user ids, occupants and room names. The class also builds Smack connection configurations
 * for the chat and MUC domains and reads delay timestamps from packets.
 */
package com.quickblox.module.chat.utils;

import com.quickblox.core.QBSettings;
import com.quickblox.module.chat.Consts;
import com.quickblox.module.users.model.QBUser;

import java.text.Normalizer;
import java.util.Date;
import java.util.regex.Pattern;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.packet.DelayInformation;

public class QBChatUtils {

    public static String getChatServerDomain() {
        return Consts.QB_CHAT_SERVER_DOMAIN;
    }

    public static String getMucServerDomain() {
        return Consts.QB_MUC_SERVER_DOMAIN;
    }

    public static ConnectionConfiguration getMucServerConfiguration() {
        return new ConnectionConfiguration(getMucServerDomain());
    }

    public static ConnectionConfiguration getChatServerConfiguration() {
        return new ConnectionConfiguration(getChatServerDomain());
    }

    public static Date parseTime(Packet p) {
        // Reads the legacy "jabber:x:delay" extension; packets without it yield null rather than a
        // time.
        DelayInformation inf = (DelayInformation) p.getExtension("jabber:x:delay");
        if (inf != null) {
            return inf.getStamp();
        } else {
            return null;
        }
    }



    public static String parseJid(String jidExtended) {
        // Drops the resource part, e.g. "5-77@host/res" gives "5-77@host"; a JID without "/" comes
        // back unchanged.
        return jidExtended.split("/")[0];
    }

    public static int parseQBUser(String jidExtended) {
        // Takes the text before the first "-" of the bare JID, so "5-77@host/res" gives 5; a
        // non-numeric prefix throws NumberFormatException.
        return Integer.parseInt(parseJid(jidExtended).split("-")[0]);
    }

    public static String getChatLoginShort(QBUser qbUser) {
        String result = null;
        if (qbUser != null) {
            String appId = QBSettings.getInstance().getApplicationId();
            // User id 5 with application id "77" gives "5-77"; a null user gives null.
            result = String.format("%s-%s", qbUser.getId(), appId);
        }
        return result;
    }

    public static String getChatLoginShort(int userId) {
        return getChatLoginShort(new QBUser(userId));
    }

    public static String getChatLoginFull(QBUser qbUser) {
        return getChatLoginShort(qbUser) + Consts.QB_CHAT_JID_POSTFIX;
    }

    public static String getChatLoginFull(int userId) {
        return getChatLoginFull(new QBUser(userId));
    }

    public static String parseRoomOccupant(String roomIdFull) {
        String result = null;
        if (roomIdFull.contains("/")) {
            // Takes only the segment between the first and second "/", e.g. "room@muc/5" gives
            // "5".
            result = roomIdFull.split("/")[1];
        }
        return result;
    }

    public static String parseRoomName(String roomJidFull, String appId) {
        String result;
        // The position of appId picks the case. With appId "77": "lobby@muc" has no match and
        // gives "lobby"; "77_lobby@muc" has index 0 and gives "lobby", which needs a "_" before
        // "@"; "abc_77@muc" has index 4 and gives substring(0, 3), which is "abc".
        int index = roomJidFull.indexOf(appId);
        if (index == -1) {
            result = roomJidFull.split("@")[0];
        } else if (index == 0) {
            result = roomJidFull.split("@")[0].split("_", 2)[1];
        } else {
            result = roomJidFull.substring(0, index - 1);
        }
        return result;
    }

    public static String getNormalizedRoomName(String roomName) {
        // Spaces become underscores first, because the \W pass below would otherwise delete them.
        roomName = roomName.replaceAll(" ", "_");
        // NFD splits accented letters into a base letter plus combining marks, so the removal
        // passes keep the base letter. "Café bar!" becomes "Café_bar!", then "Cafe" plus a mark
        // plus "_bar!", then "Cafe_bar", and with appId "77" the result is "77_Cafe_bar".
        roomName = Normalizer.normalize(roomName, Normalizer.Form.NFD);
        roomName = roomName.replaceAll("[\\W]|" + "\uFFFD", "");
        Pattern pattern = Pattern.compile("[^\\p{ASCII}]");
        roomName = pattern.matcher(roomName).replaceAll("");
        String appId = QBSettings.getInstance().getApplicationId();
        return String.format("%s_%s", appId, roomName);
    }

    public static String getRoomJid(String roomName) {
        // Names built here match the index-0 case of parseRoomName, which strips the "<appId>_"
        // prefix again.
        roomName = getNormalizedRoomName(roomName);
        return roomName + Consts.QB_MUC_JID_POSTFIX;
    }


}

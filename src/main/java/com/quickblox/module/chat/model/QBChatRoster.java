/*
 * Wraps a Smack Roster and turns its JID-based events and lookups into integer user ids. The
 * constructor adds a forwarding listener to the roster, so each new instance adds one more
 * listener. Lookups by id build the full chat login from the id. The reverse mapping reads the
 * number before the first hyphen and maps room JIDs to -1.
 */
package com.quickblox.module.chat.model;

import com.quickblox.module.chat.utils.QBChatUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

public class QBChatRoster {

    /**
     * Receives user ids instead of JIDs; presence changes are passed on unchanged.
     */
    public interface QBRosterListener {
        public void entriesAdded(Collection<Integer> usersIds);

        public void entriesUpdated(Collection<Integer> usersIds);

        public void entriesDeleted(Collection<Integer> usersIds);

        public void presenceChanged(Presence presence);
    }

    private Roster roster;

    /**
     * qbRosterListener may be null, in which case roster events are dropped.
     */
    public QBChatRoster(Roster mRoster, final QBRosterListener qbRosterListener) {
        roster = mRoster;
        roster.addRosterListener(new RosterListener() {

            @Override
            public void entriesAdded(Collection<String> strings) {
                if (qbRosterListener != null) {
                    qbRosterListener.entriesAdded(getUsersId(strings));
                }
            }

            @Override
            public void entriesUpdated(Collection<String> strings) {
                if (qbRosterListener != null) {
                    qbRosterListener.entriesUpdated(getUsersId(strings));
                }
            }

            @Override
            public void entriesDeleted(Collection<String> strings) {
                if (qbRosterListener != null) {
                    qbRosterListener.entriesDeleted(getUsersId(strings));
                }
            }

            @Override
            public void presenceChanged(Presence presence) {
                if (qbRosterListener != null) {
                    qbRosterListener.presenceChanged(presence);
                }
            }

            // Keeps the order and size of the input, one id per JID, so the ids line up with the
            // entries.
            private List<Integer> getUsersId(Collection<String> pUsers) {
                List<Integer> usersId = new ArrayList<Integer>();
                for (String entry : pUsers) {
                    // room entries carry no user id, as in getUser
                    usersId.add(entry.contains("@muc") ? -1 : QBChatUtils.parseQBUser(entry));
                }
                return usersId;
            }
        });
    }

    /**
     * Matches only entries stored under the full login that QBChatUtils builds from this id.
     */
    public boolean contains(int userId) {
        return roster.contains(QBChatUtils.getChatLoginFull(userId));
    }

    public void createEntry(int userId, String name, String[] groups) throws XMPPException {
        roster.createEntry(QBChatUtils.getChatLoginFull(userId), name, groups);
    }

    public RosterEntry getEntry(int userId) {
        return roster.getEntry(QBChatUtils.getChatLoginFull(userId));
    }
    
    /**
     * Returns one id per roster entry, with -1 for each room entry.
     */
    public List<Integer> getUsersId() {
        List<Integer> usersId = new ArrayList<Integer>();
        Collection<RosterEntry> entries = roster.getEntries();
        for (RosterEntry entry : entries) {
            usersId.add(getUser(entry));
        }
        return usersId;
    }

    /**
     * Does nothing when the user is not in the roster. An XMPPException during removal is printed,
     * not thrown, so the caller cannot tell whether the entry was removed.
     */
    public void removeUserFromRoster(int pUserId) {
        RosterEntry removeUser = getEntry(pUserId);
        try {
            if (roster.contains(QBChatUtils.getChatLoginFull(pUserId))) {
                roster.removeEntry(removeUser);
            }
        } catch (XMPPException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads the digits before the first hyphen, so "42-7@host" gives 42. A user part that does not
     * start with a number makes Integer.parseInt throw NumberFormatException.
     */
    public int getUser(RosterEntry rosterEntry){
    	String user = rosterEntry.getUser();
    	// room entries carry no user id
    	if(user.contains("@muc")){
    		return -1;
    	}
    	return Integer.parseInt(user.split("-")[0]);
    }
}

/*
 * Holds the access rules for one custom object record, keyed by its record id, and maps them to
 * JSON through Gson under "record_id" and "permissions". The read, update and delete rights are
 * each a QBPermissionsLevel kept inside a single QBEntityAction made in the constructor. Every
 * setter and getter here passes straight through to that object. The two-argument setters first
 * replace the level with a fresh one built from the access string, then attach the list to that
 * new level. toString renders the three levels in read, update, delete order.
 */
package com.quickblox.module.custom.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class QBPermissions {

    /**
     * Gson reads and writes this field under the key "record_id". It stays null until set, and
     * toString then leaves it out.
     */
    @SerializedName("record_id")
    private String customObjectId;

    /**
     * Created once in the constructor and never reassigned, so the setters below can call into it
     * without a null check.
     */
    @SerializedName("permissions")
    private QBEntityAction qbEntityAction;

    public QBPermissions() {
        qbEntityAction = new QBEntityAction();
    }

    public String getCustomObjectId() {
        return customObjectId;
    }

    public void setCustomObjectId(String customObjectId) {
        this.customObjectId = customObjectId;
    }

    /*
     * Read Permissions
     */
    public void setReadPermission(String accessLevel) {
        qbEntityAction.setReadLevel(new QBPermissionsLevel(accessLevel));
    }

    public void setReadPermission(QBPermissionsLevel permissionsLevel) {
        qbEntityAction.setReadLevel(permissionsLevel);
    }

    /**
     * Set specific users or groups of users who have access to read an object
     * 
     * @param accessLevel access level
     * @param userIdTagList user ids or group tags
     */
    public void setReadPermission(String accessLevel, ArrayList<String> userIdTagList) {
        // The level is rebuilt first, so groups or user ids from an earlier call are dropped. The
        // list is attached only for "open_for_groups" (as group tags) or "open_for_users_ids" (as
        // user ids); for any other access string it is ignored. accessLevel must not be null,
        // because equals is called on it.
        setReadPermission(accessLevel);

        if (accessLevel.equals("open_for_groups")) {
            qbEntityAction.getReadLevel().setGroups(userIdTagList);
        } else if (accessLevel.equals("open_for_users_ids")) {
            qbEntityAction.getReadLevel().setUsersIds(userIdTagList);
        }
    }

    /*
     * Update Permissions
     */
    public void setUpdatePermission(String accessLevel) {
        qbEntityAction.setUpdateLevel(new QBPermissionsLevel(accessLevel));
    }

    public void setUpdatePermission(QBPermissionsLevel permissionsLevel) {
        qbEntityAction.setUpdateLevel(permissionsLevel);
    }

    /**
     * Set specific users or groups of users who have access to update an object
     * 
     * @param accessLevel access level
     * @param userIdTagList user ids or group tags
     */
    public void setUpdatePermission(String accessLevel, ArrayList<String> userIdTagList) {
        // This follows the read setter's steps. A new update level replaces the old one, then the
        // list goes to groups or user ids by exact match on the access string, or is ignored
        // otherwise.
        setUpdatePermission(accessLevel);

        if (accessLevel.equals("open_for_groups")) {
            qbEntityAction.getUpdateLevel().setGroups(userIdTagList);
        } else if (accessLevel.equals("open_for_users_ids")) {
            qbEntityAction.getUpdateLevel().setUsersIds(userIdTagList);
        }
    }

    /*
     * Delete Permissions
     */
    public void setDeletePermission(String accessLevel) {
        qbEntityAction.setDeleteLevel(new QBPermissionsLevel(accessLevel));
    }

    public void setDeletePermission(QBPermissionsLevel permissionsLevel) {
        qbEntityAction.setDeleteLevel(permissionsLevel);
    }

    /**
     * Set specific users or groups of users who have access to delete an object
     * 
     * @param accessLevel access level
     * @param userIdTagList user ids or group tags
     */
    public void setDeletePermission(String accessLevel, ArrayList<String> userIdTagList) {
        // This follows the read setter's steps for the delete level, including dropping any
        // earlier list when the level is rebuilt.
        setDeletePermission(accessLevel);

        if (accessLevel.equals("open_for_groups")) {
            qbEntityAction.getDeleteLevel().setGroups(userIdTagList);
        } else if (accessLevel.equals("open_for_users_ids")) {
            qbEntityAction.getDeleteLevel().setUsersIds(userIdTagList);
        }
    }

    /**
     * Get read permissions level
     * 
     * @return QBPermissionsLevel
     */
    public QBPermissionsLevel getReadLevel() {
        return qbEntityAction.getReadLevel();
    }

    /**
     * Get update permissions level
     * 
     * @return QBPermissionsLevel
     */
    public QBPermissionsLevel getUpdateLevel() {
        return qbEntityAction.getUpdateLevel();
    }

    /**
     * Get delete permissions level
     * 
     * @return QBPermissionsLevel
     */
    public QBPermissionsLevel getDeleteLevel() {
        return qbEntityAction.getDeleteLevel();
    }

    @Override
    public String toString() {
        StringBuilder qbPermissionsAsString = new StringBuilder();

        // The record id part is added only when set. For example, an id of "abc" gives
        // permissions={customObjectId='abc', "read":{access:..., while with no id the text goes
        // straight to "read".
        qbPermissionsAsString.append("permissions={").append(customObjectId != null ? "customObjectId='" + customObjectId + "', " : "")
                .append("\"read\":{access:")
                .append(qbEntityAction.getReadLevel().getAccess());
        // Groups are printed through getGroupsAsString, while user ids use the list's own string
        // form. Each part appears only when it is non-null, and the same pattern repeats for
        // update and delete.
        if (qbEntityAction.getReadLevel().getGroups() != null) {
            qbPermissionsAsString.append(", \"groups\":")
                    .append(qbEntityAction.getReadLevel().getGroupsAsString());
        }
        if (qbEntityAction.getReadLevel().getUsersIds() != null) {
            qbPermissionsAsString.append(", \"usersIds\":")
                    .append(qbEntityAction.getReadLevel().getUsersIds());
        }
        qbPermissionsAsString.append("}");

        qbPermissionsAsString.append(", \"update\":{access:")
                .append(qbEntityAction.getUpdateLevel().getAccess());
        if (qbEntityAction.getUpdateLevel().getGroups() != null) {
            qbPermissionsAsString.append(", \"groups\":")
                    .append(qbEntityAction.getUpdateLevel().getGroupsAsString());
        }
        if (qbEntityAction.getUpdateLevel().getUsersIds() != null) {
            qbPermissionsAsString.append(", \"usersIds\":")
                    .append(qbEntityAction.getUpdateLevel().getUsersIds());
        }
        qbPermissionsAsString.append("}");

        qbPermissionsAsString.append(", \"delete\":{access:")
                .append(qbEntityAction.getDeleteLevel().getAccess());
        if (qbEntityAction.getDeleteLevel().getGroups() != null) {
            qbPermissionsAsString.append(", \"groups\":")
                    .append(qbEntityAction.getDeleteLevel().getGroupsAsString());
        }
        if (qbEntityAction.getDeleteLevel().getUsersIds() != null) {
            qbPermissionsAsString.append(", \"usersIds\":")
                    .append(qbEntityAction.getDeleteLevel().getUsersIds());
        }
        // The two braces close both the delete block and the outer permissions block.
        qbPermissionsAsString.append("}}");

        return qbPermissionsAsString.toString();
    }

}

package com.quickblox.module.custom.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One access level ("open", "owner", "open_for_groups", "open_for_users_ids", ...) with the
 * groups or user ids it opens to. Unset lists stay null and are left out by Gson.
 */
public class QBPermissionsLevel {

    @SerializedName("access")
    private String access;

    @SerializedName("groups")
    private ArrayList<String> groups;

    @SerializedName("users_ids")
    private ArrayList<String> usersIds;

    /**
     * access is set only here. groups and usersIds stay null until their setters are called.
     */
    public QBPermissionsLevel(String access) {
        this.access = access;
    }

    public String getAccess() {
        return access;
    }

    public ArrayList<String> getGroups() {
        return groups;
    }

    public void setGroups(ArrayList<String> groups) {
        this.groups = groups;
    }

    public ArrayList<String> getUsersIds() {
        return usersIds;
    }

    public void setUsersIds(ArrayList<String> usersIds) {
        this.usersIds = usersIds;
    }

    /**
     * The groups joined with ",", e.g. "admins,editors".
     */
    public String getGroupsAsString() {
        StringBuilder result = new StringBuilder();
        // groups must be set before this is called. An empty list gives "".
        for (String group : groups) {
            if (result.length() > 0) {
                // A comma goes only between entries, never before the first or after the last.
                result.append(",");
            }
            result.append(group);
        }
        return result.toString();
    }
}

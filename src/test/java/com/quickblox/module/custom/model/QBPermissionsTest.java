/*
 * Checks how QBPermissions is written and read by Gson, which lists each access level keeps, and
 * the format of toString. These are plain JUnit tests with no server.
 */
package com.quickblox.module.custom.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** The permissions of a custom object, as Gson writes and reads them; and the level rules. */
public class QBPermissionsTest {

    /**
     * Builds a mutable ArrayList, since the setters take ArrayList and not List.
     */
    private static ArrayList<String> list(String... values) {
        return new ArrayList<String>(Arrays.asList(values));
    }

    @Test
    public void serialisedWithGson() {
        QBPermissions permissions = new QBPermissions();
        permissions.setCustomObjectId("51d1c4b2");
        permissions.setReadPermission("open_for_groups", list("admins", "editors"));
        permissions.setUpdatePermission("open_for_users_ids", list("3", "4"));
        permissions.setDeletePermission(new QBPermissionsLevel("owner"));

        String json = new Gson().toJson(permissions);
        // Gson writes the keys "record_id", "permissions", "users_ids" and "groups". A list the
        // level does not keep is left out, so "delete" has only "access".
        assertEquals("{\"record_id\":\"51d1c4b2\",\"permissions\":{"
                + "\"read\":{\"access\":\"open_for_groups\",\"groups\":[\"admins\",\"editors\"]},"
                + "\"update\":{\"access\":\"open_for_users_ids\",\"users_ids\":[\"3\",\"4\"]},"
                + "\"delete\":{\"access\":\"owner\"}}}", json);

        QBPermissions read = new Gson().fromJson(json, QBPermissions.class);
        // Groups are joined with commas and no spaces.
        assertEquals("admins,editors", read.getReadLevel().getGroupsAsString());
        assertEquals(list("3", "4"), read.getUpdateLevel().getUsersIds());
        assertEquals("owner", read.getDeleteLevel().getAccess());
    }

    @Test
    public void listsBelongOnlyToTheirLevel() {
        QBPermissions permissions = new QBPermissions();
        permissions.setReadPermission("open", list("admins"));
        // With access "open", the level keeps neither list, so the groups passed in are dropped.
        assertNull(permissions.getReadLevel().getGroups());
        assertNull(permissions.getReadLevel().getUsersIds());

        permissions.setUpdatePermission("open_for_groups", list("admins"));
        // The second call replaces the update level, so the groups from the first call are gone.
        permissions.setUpdatePermission("open_for_users_ids", list("7"));
        assertNull(permissions.getUpdateLevel().getGroups());
        assertEquals(list("7"), permissions.getUpdateLevel().getUsersIds());

        permissions.setDeletePermission("owner");
        // toString differs from the JSON: access values are unquoted, the key is "usersIds", and
        // list items have no quotes.
        assertEquals("permissions={\"read\":{access:open}, "
                + "\"update\":{access:open_for_users_ids, \"usersIds\":[7]}, \"delete\":{access:owner}}",
                permissions.toString());
    }
}

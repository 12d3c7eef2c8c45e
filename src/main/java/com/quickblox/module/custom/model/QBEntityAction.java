/*
 * Plain Gson model holding three permission levels, each serialized under the short key in its
 * annotation ("read", "update", "delete") rather than its field name. A level left null is omitted
 * under Gson's default settings.
 */
package com.quickblox.module.custom.model;

import com.google.gson.annotations.SerializedName;

/**
 * The read, update and delete levels of a custom object, serialized under "permissions".
 */
public class QBEntityAction {

    /**
     * The JSON key is fixed by the annotation, so renaming the field leaves the JSON unchanged.
     */
    @SerializedName("read")
    private QBPermissionsLevel readLevel;

    @SerializedName("update")
    private QBPermissionsLevel updateLevel;

    @SerializedName("delete")
    private QBPermissionsLevel deleteLevel;

    public QBPermissionsLevel getReadLevel() {
        return readLevel;
    }

    public void setReadLevel(QBPermissionsLevel readLevel) {
        this.readLevel = readLevel;
    }

    public QBPermissionsLevel getUpdateLevel() {
        return updateLevel;
    }

    public void setUpdateLevel(QBPermissionsLevel updateLevel) {
        this.updateLevel = updateLevel;
    }

    public QBPermissionsLevel getDeleteLevel() {
        return deleteLevel;
    }

    public void setDeleteLevel(QBPermissionsLevel deleteLevel) {
        this.deleteLevel = deleteLevel;
    }
}

/*
 * Link row for the group membership kept as raw ids rather than foreign objects, so DatabaseHelper
 * looks up each contact itself and deletes rows by the "groupId" column name.
 */
package com.talrevia.apps.chatsim.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Joins a member contact to a group.
 */
@DatabaseTable
public class ContactGroup {

    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField
    private long contactId;
    /**
     * Only ever written from Java; DatabaseHelper reads it through queries by its column name.
     */
    @DatabaseField
    private long groupId;

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }
}

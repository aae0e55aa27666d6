/*
 * One chat that points to a Contact or to a Group, both of which load in full on read. ORMLite
 * fills its messages collection from Message rows whose conversation column holds this id.
 */
package com.talrevia.apps.chatsim.entities;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The chat of one contact or of one group, with its messages.
 */
@DatabaseTable
public class Conversation {

    @DatabaseField(generatedId = true)
    private long id;
    /**
     * The contact and group columns each store only the target's id.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Contact contact;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Group group;
    /**
     * Without eager loading the collection is lazy and runs a query when it is iterated. It is
     * null on an object built with new until the object passes through the DAO.
     */
    @ForeignCollectionField
    private ForeignCollection<Message> messages;

    public long getId() {
        return id;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public ForeignCollection<Message> getMessages() {
        return messages;
    }
}

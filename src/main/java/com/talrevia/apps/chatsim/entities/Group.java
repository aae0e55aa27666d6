/*
 * ORMLite entity for a group chat, where members are found through ContactGroup link rows by this
 * id rather than through a field here. clearGroupQuery and findContactsForGroup in DatabaseHelper
 * key on getId.
 */
package com.talrevia.apps.chatsim.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A group chat. Its members are ContactGroup rows; its conversation comes back filled.
 */
@DatabaseTable
public class Group {

    /**
     * Generated by the database; it is 0 until the DAO creates the row, and link rows made before
     * that point to no group.
     */
    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String picUri;
    /**
     * Stored as the Conversation id and loaded in full when a Group is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Conversation conversation;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPicUri() {
        return picUri;
    }

    public void setPicUri(String picUri) {
        this.picUri = picUri;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }
}

/*
 * ORMLite entity for one contact; the id is generated by the database and written back into the
 * object when the DAO creates it. The conversation column stores only the Conversation's id, and
 * foreignAutoRefresh makes every read load the full Conversation as well.
 */
package com.talrevia.apps.chatsim.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A simulated contact. Its conversation comes back filled when the contact is read.
 */
@DatabaseTable
public class Contact {

    /**
     * No setter; this stays 0 until the DAO's create fills it.
     */
    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String phone;
    /**
     * Holds a packed Android color int, such as Color.BLUE in AppTest.
     */
    @DatabaseField
    private int color;
    @DatabaseField
    private String picUri;
    /**
     * Saving a Contact stores only this object's id, so the Conversation must already have been
     * created to have one.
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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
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

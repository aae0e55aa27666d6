/*
 * ORMLite entity for one chat message, with its type codes and read state kept as plain ints.
 * Contact and group load in full on read, while conversation is stored as a bare foreign id with
 * no setter-side lookup and no getter. Sorting compares dateTime numerically, so a list of
 * messages orders oldest first when the stored values increase with time.
 */
package com.talrevia.apps.chatsim.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One chat message. isOwnMessage: 1 own, 2 received. imageMessage: 1 text, 2 image (content is
 * then the picture's Uri). readStatus: 1..6. Hidden (show false) until a future message is due.
 * Messages sort by their time.
 */
@DatabaseTable
public class Message implements Comparable<Message> {

    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField
    private String content;
    @DatabaseField
    private int isOwnMessage;
    @DatabaseField
    private int imageMessage;
    @DatabaseField
    private int readStatus;
    /**
     * Defaults to true, so a message is visible unless the caller sets it to false.
     */
    @DatabaseField
    private boolean show = true;
    /**
     * A plain long, compared only numerically in compareTo.
     */
    @DatabaseField
    private long dateTime;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Contact contact;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Group group;
    /**
     * Without auto refresh, a Message that is read holds a Conversation with only its id filled;
     * this column is what the Conversation's messages collection matches on.
     */
    @DatabaseField(foreign = true)
    private Conversation conversation;

    public long getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getIsOwnMessage() {
        return isOwnMessage;
    }

    public void setIsOwnMessage(int isOwnMessage) {
        this.isOwnMessage = isOwnMessage;
    }

    public int getImageMessage() {
        return imageMessage;
    }

    public void setImageMessage(int imageMessage) {
        this.imageMessage = imageMessage;
    }

    public int getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public long getDateTime() {
        return dateTime;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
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

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    @Override
    public int compareTo(Message another) {
        // Explicit comparisons avoid casting a long difference to int, which could flip the sign.
        // For example, 1000 against 2000 gives -1, and equal values give 0.
        return dateTime < another.dateTime ? -1 : (dateTime == another.dateTime ? 0 : 1);
    }
}

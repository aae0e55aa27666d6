/*
 * Plain holder for one contact-list row, where the group flag tells whether contactOrGroupId
 * refers to a Contact or a Group. Besides display data it carries the checked flag that
 * ContactListMinAdapter toggles, and the conversation id. Collections.sort on a list of rows
 * orders them by lastConnection with nothing else as a tiebreak.
 */
package com.talrevia.apps.chatsim.dto;

import android.graphics.Bitmap;

import java.util.Date;

/**
 * One row of the contact list, a contact or a group. Sorting uses the last connection time alone,
 * oldest first.
 */
public class ContactRowData implements Comparable<ContactRowData> {

    /**
     * Read as a Contact id or a Group id depending on the group flag.
     */
    private long contactOrGroupId;
    private String contactName;
    private boolean group;
    private int unreadMessages;
    private Bitmap contactPic;
    private String lastMessage;
    /**
     * Every row must have this set before sorting, because compareTo calls Date.compareTo on it,
     * and a null on either side throws NullPointerException.
     */
    private Date lastConnection;
    /**
     * Holds the status icon bitmap itself, which is drawn as-is.
     */
    private Bitmap readStatus;
    /**
     * Null while the row has no conversation yet.
     */
    private Long conversationId;
    /**
     * Starts false; only the adapter's click handlers change it in the shown code.
     */
    private boolean checked;

    public long getContactOrGroupId() {
        return contactOrGroupId;
    }

    public void setContactOrGroupId(long contactOrGroupId) {
        this.contactOrGroupId = contactOrGroupId;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public int getUnreadMessages() {
        return unreadMessages;
    }

    public void setUnreadMessages(int unreadMessages) {
        this.unreadMessages = unreadMessages;
    }

    public Bitmap getContactPic() {
        return contactPic;
    }

    public void setContactPic(Bitmap contactPic) {
        this.contactPic = contactPic;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public Date getLastConnection() {
        return lastConnection;
    }

    public void setLastConnection(Date lastConnection) {
        this.lastConnection = lastConnection;
    }

    public Bitmap getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(Bitmap readStatus) {
        this.readStatus = readStatus;
    }

    public Long getConversationId() {
        return conversationId;
    }

    public void setConversationId(Long conversationId) {
        this.conversationId = conversationId;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public int compareTo(ContactRowData another) {
        // For rows last connected at 10:00 and 12:00, the first compares as negative and sorts
        // first; equal times give 0, so their relative order is left to the sort.
        return this.getLastConnection().compareTo(another.getLastConnection());
    }
}

/*
 * Holds the display data for one chat row: sender, text or image, time, read-status icon, and
 * flags for own, group and image messages. The data is set through setters and read by the message
 * list adapter. Rows order by message time alone, so sorting a list arranges it chronologically,
 * and toString gives a multi-line summary for logs.
 */
package com.talrevia.apps.chatsim.dto;

import android.graphics.Bitmap;

import java.util.Date;

public class MessageRowData implements Comparable<MessageRowData>{

    /**
     * A boxed Long so it may be null; the adapter treats two null ids as the same sender.
     */
    private Long contactId;
    private String contactName;
    /**
     * A packed color int applied to the sender name in group rows.
     */
    private int contactColor;
    private String message;
    private Date messageTime;
    private Bitmap readStatus;
    private boolean own;
    private Long messageId;
    private boolean group;
    private Bitmap messageImage;
    /**
     * When true the adapter picks the image layouts and shows messageImage instead of the text.
     */
    private boolean image;

    public Long getContactId() {
        return contactId;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getMessageTime() {
        return messageTime;
    }

    public void setMessageTime(Date messageTime) {
        this.messageTime = messageTime;
    }

	public Bitmap getReadStatus() {
		return readStatus;
	}

	public void setReadStatus(Bitmap readStatus) {
		this.readStatus = readStatus;
	}

	public boolean isOwn() {
		return own;
	}

	public void setOwn(boolean own) {
		this.own = own;
	}

	public Long getMessageId() {
		return messageId;
	}

	public void setMessageId(Long messageId) {
		this.messageId = messageId;
	}

	public boolean isGroup() {
		return group;
	}

	public void setGroup(boolean group) {
		this.group = group;
	}

	public Bitmap getMessageImage() {
		return messageImage;
	}

	public void setMessageImage(Bitmap messageImage) {
		this.messageImage = messageImage;
	}

	public boolean isImage() {
		return image;
	}

	public void setImage(boolean image) {
		this.image = image;
	}

	public int getContactColor() {
		return contactColor;
	}

	public void setContactColor(int contactColor) {
		this.contactColor = contactColor;
	}

	@Override
	public String toString() {
		// Each field line starts with a newline, so the result begins with a line break.
		StringBuffer sb = new StringBuffer();
		sb.append("\nID: "+ getMessageId());
		sb.append("\nContact: "+ getContactName());
		sb.append("\nOwn: "+ isOwn());
		sb.append("\nDate: "+ getMessageTime());
		sb.append("\nMessage: "+ getMessage());
		return sb.toString();
	}

	@Override
	public int compareTo(MessageRowData another) {
		// Delegates to Date.compareTo, so an earlier time gives a negative result and equal times
		// give 0 whatever the other fields are. A null time on either side throws a
		// NullPointerException.
		return this.getMessageTime().compareTo(another.getMessageTime());
	}

}

/*
 * Turns a list of MessageRowData into chat rows for an Android list view. For each position,
 * getView compares the row's contact id with the previous row's to decide whether it starts a run.
 * It then routes by the image and own flags to one of four builders. Each builder inflates a plain
 * or _ext layout for a new view, caches its child views in a holder stored as the view tag, and
 * then binds the row's text, time, image and status. getItemViewType repeats the same run test and
 * flags to give each combination its own type number, so a recycled view always matches the layout
 * and holder class it is given. The list passed to the constructor is stored directly, not copied.
 */
package com.talrevia.apps.chatsim.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrevia.apps.chatsim.R;
import com.talrevia.apps.chatsim.dto.MessageRowData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MessageListAdapter2 extends BaseAdapter {
	private static final String TAG = MessageListAdapter2.class.getSimpleName();

	/**
	 * Built once from the constructor context and used to inflate every row layout.
	 */
	private LayoutInflater mInflater;
	/**
	 * Read only to get the current configuration locale when formatting message times.
	 */
	private Context ctx;
	/**
	 * The empty initial list is always replaced in the constructor; getCount, getItem, getView and
	 * getItemViewType all read this field.
	 */
	private List<MessageRowData> items = new ArrayList<MessageRowData>();

	/**
	 * Caches the child views of one row kind so binding skips findViewById; it is stored as the
	 * view tag and cast back by the matching builder.
	 */
	static class ViewHolderIncoming {
		TextView contactName;
		TextView message;
		ImageView imageMessage;
		TextView messageTime;
	}

	/**
	 * Outgoing rows carry a read-status icon in place of the sender name.
	 */
	static class ViewHolderOutgoing {
		TextView message;
		ImageView imageMessage;
		ImageView readStatus;
		TextView messageTime;
	}

	/**
	 * The image holders have the same fields as the text ones but are distinct classes, so each
	 * builder's tag cast only accepts views it inflated itself.
	 */
	static class ViewHolderImgIncoming {
		TextView contactName;
		TextView message;
		ImageView imageMessage;
		TextView messageTime;
	}

	static class ViewHolderImgOutgoing {
		TextView message;
		ImageView imageMessage;
		ImageView readStatus;
		TextView messageTime;
	}

	/**
	 * Ordinals serve as the adapter's view type numbers. The image/own/first mapping in
	 * getItemViewType must match the layout choice made in getView.
	 */
	private enum ViewHolderType {
		INCOMING,
		OUTGOING,
		INCOMING_FIRST,
		OUTGOING_FIRST,
		INCOMING_IMG,
		OUTGOING_IMG,
		INCOMING_IMG_FIRST,
		OUTGOING_IMG_FIRST,
		DATE_SEPARATOR
	}

	public MessageListAdapter2(Context context, List<MessageRowData> items) {
		this.ctx = context;
		mInflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public MessageRowData getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes when rows are inserted or removed above.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A layout is chosen only when a new view is inflated, and a recycled convertView keeps
		// it. ListView hands back only views of the same getItemViewType, so the first rule here must
		// stay identical to the one there, or the wrong layout shows or a holder cast fails.
		MessageRowData item = items.get(position);

		// true when this row starts a run of messages from the same contact
		boolean first = true;
		// Position 0 always starts a run; e.g. previous contactId 5 and current 5 give first =
		// false, while 5 then 7 keeps it true.
		if (position > 0) {
			MessageRowData item_previous = items.get(position-1);
			// Null-safe equality: two rows with null contact ids count as the same sender.
			if(item_previous.getContactId() == null ? item.getContactId() == null
					: item_previous.getContactId().equals(item.getContactId())){
				first = false;
			}
		}
		
		if (!item.isImage()) {
			if (item.isOwn()) {
				return getOutgoingView(item, first, convertView);
			} else {
				return getIncomingView(item, first, convertView);
			}
		} else {
			if (item.isOwn()) {
				return getOutgoingImgView(item, first, convertView);
			} else {
				return getIncomingImgView(item, first, convertView);
			}
		}
	}

	/**
	 * A true first inflates the plain layout and a false one the _ext layout. The choice is fixed
	 * for the life of the view.
	 */
	public View getOutgoingView(MessageRowData item, boolean first, View convertView) {
		// A holder created here is reused for every later bind of a recycled view.
		ViewHolderOutgoing holder;
		if (convertView == null) {
			// This a new view
			if(first){
				convertView = mInflater.inflate(R.layout.list_row_message_outgoing2, null);
			}else{
				convertView = mInflater.inflate(R.layout.list_row_message_outgoing2_ext, null);
			}
			holder = new ViewHolderOutgoing();
			holder.message = (TextView) convertView.findViewById(R.id.o_conversation_message_text);
			holder.messageTime = (TextView) convertView.findViewById(R.id.o_conversation_message_time);
			holder.imageMessage = (ImageView) convertView.findViewById(R.id.o_conversation_message_image);
			holder.readStatus = (ImageView) convertView.findViewById(R.id.o_conversation_read_status);
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ViewHolderOutgoing) convertView.getTag();
		}
		// A new formatter is built on each bind with the configuration locale; HH:mm gives 24-hour
		// time, e.g. 14:05.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", this.ctx.getResources().getConfiguration().locale);

		holder.message.setText(item.getMessage());
		holder.messageTime.setText(sdf.format(item.getMessageTime()));
		// findViewById returns null when the inflated layout has no view with that id, so the icon
		// is set only where the layout has one.
		if (holder.readStatus != null) {
			holder.readStatus.setImageBitmap(item.getReadStatus());
		}
		
		// Hides and clears the image view and shows the text, so a text row displays no image
		// whatever state an earlier bind left.
		holder.imageMessage.setVisibility(View.GONE);
		holder.imageMessage.setImageBitmap(null);
		holder.message.setVisibility(View.VISIBLE);
		return convertView;
	}

	/**
	 * Builds outgoing image rows the same way as getOutgoingView, but with the image layouts and
	 * the opposite visibility.
	 */
	public View getOutgoingImgView(MessageRowData item, boolean first, View convertView) {
		ViewHolderImgOutgoing holder;
		if (convertView == null) {
			// This a new view
			if(first){
				convertView = mInflater.inflate(R.layout.list_row_img_message_outgoing2, null);
			}else{
				convertView = mInflater.inflate(R.layout.list_row_img_message_outgoing2_ext, null);
			}

			holder = new ViewHolderImgOutgoing();
			holder.message = (TextView) convertView.findViewById(R.id.o_conversation_message_text);
			holder.messageTime = (TextView) convertView.findViewById(R.id.o_conversation_message_time);
			holder.imageMessage = (ImageView) convertView.findViewById(R.id.o_conversation_message_image);
			holder.readStatus = (ImageView) convertView.findViewById(R.id.o_conversation_read_status);
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ViewHolderImgOutgoing) convertView.getTag();
		}
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", this.ctx.getResources().getConfiguration().locale);

		holder.message.setText(item.getMessage());
		holder.messageTime.setText(sdf.format(item.getMessageTime()));
		if (holder.readStatus != null) {
			holder.readStatus.setImageBitmap(item.getReadStatus());
		}
		
		// Shows the image bitmap and hides the text view; the text and time are still bound above.
		holder.imageMessage.setVisibility(View.VISIBLE);
		holder.imageMessage.setImageBitmap(item.getMessageImage());
		holder.message.setVisibility(View.GONE);
		return convertView;
	}

	/**
	 * Sender names appear only in group conversations, and are drawn in the contact's color.
	 */
	public View getIncomingView(MessageRowData item, boolean first, View convertView) {
		ViewHolderIncoming holder;
		if (convertView == null) {
			// This a new view
			if(first){
				convertView = mInflater.inflate(R.layout.list_row_message_incoming2, null);
			}else{
				convertView = mInflater.inflate(R.layout.list_row_message_incoming2_ext, null);
			}
			holder = new ViewHolderIncoming();
			holder.message = (TextView) convertView.findViewById(R.id.i_conversation_message_text);
			holder.messageTime = (TextView) convertView.findViewById(R.id.i_conversation_message_time);
			holder.imageMessage = (ImageView) convertView.findViewById(R.id.i_conversation_message_image);
			holder.contactName = (TextView) convertView.findViewById(R.id.i_conversation_message_group_contact);
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ViewHolderIncoming) convertView.getTag();
		}
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", this.ctx.getResources().getConfiguration().locale);

		// Only layouts that contain the group-contact view get a name; findViewById returns null
		// for the others.
		if (holder.contactName != null) {
			holder.contactName.setText(item.getContactName());
			if (item.isGroup()) {
				holder.contactName.setVisibility(View.VISIBLE);
				holder.contactName.setTextColor(item.getContactColor());
			} else {
				// GONE rather than INVISIBLE, so a one-to-one chat row takes no space for the
				// name.
				holder.contactName.setVisibility(View.GONE);
			}
		}
		
		holder.imageMessage.setVisibility(View.GONE);
		holder.imageMessage.setImageBitmap(null);
		holder.message.setVisibility(View.VISIBLE);
		
		holder.message.setText(item.getMessage());
		holder.messageTime.setText(sdf.format(item.getMessageTime()));
		return convertView;
	}

	/**
	 * Builds incoming image rows: the image is shown, the text hidden, and the sender name shown
	 * only for groups.
	 */
	public View getIncomingImgView(MessageRowData item, boolean first, View convertView) {
		ViewHolderImgIncoming holder;
		if (convertView == null) {
			// This a new view
			if(first){
				convertView = mInflater.inflate(R.layout.list_row_img_message_incoming2, null);
			}else{
				convertView = mInflater.inflate(R.layout.list_row_img_message_incoming2_ext, null);
			}
			holder = new ViewHolderImgIncoming();
			holder.message = (TextView) convertView.findViewById(R.id.i_conversation_message_text);
			holder.messageTime = (TextView) convertView.findViewById(R.id.i_conversation_message_time);
			holder.imageMessage = (ImageView) convertView.findViewById(R.id.i_conversation_message_image);
			holder.contactName = (TextView) convertView.findViewById(R.id.i_conversation_message_group_contact);
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ViewHolderImgIncoming) convertView.getTag();
		}
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", this.ctx.getResources().getConfiguration().locale);

		if (holder.contactName != null) {
			holder.contactName.setText(item.getContactName());
			if (item.isGroup()) {
				holder.contactName.setVisibility(View.VISIBLE);
			} else {
				holder.contactName.setVisibility(View.GONE);
			}
		}

		holder.imageMessage.setVisibility(View.VISIBLE);
		holder.imageMessage.setImageBitmap(item.getMessageImage());
		holder.message.setVisibility(View.GONE);
		
		// The message text is bound even though the view is hidden just above.
		holder.message.setText(item.getMessage());
		holder.messageTime.setText(sdf.format(item.getMessageTime()));
		
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		// Returns the enum size, nine, so every ordinal getItemViewType returns falls in 0..8 as
		// the list view requires.
		return ViewHolderType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		MessageRowData item = items.get(position);

		// true when this row starts a run of messages from the same contact
		boolean first = true;
		if (position > 0) {
			MessageRowData item_previous = items.get(position-1);
			if(item_previous.getContactId() == null ? item.getContactId() == null
					: item_previous.getContactId().equals(item.getContactId())){
				first = false;
			}
		}
		
		boolean own = items.get(position).isOwn();
		// Worked example: an own image message that starts a run gives OUTGOING_IMG_FIRST, ordinal
		// 7. An incoming text message that continues a run gives INCOMING, ordinal 0.
		int type = items.get(position).isImage() ?
						(first ? (own ? ViewHolderType.OUTGOING_IMG_FIRST.ordinal() : ViewHolderType.INCOMING_IMG_FIRST.ordinal())
							: (own ? ViewHolderType.OUTGOING_IMG.ordinal() : ViewHolderType.INCOMING_IMG.ordinal()))
						: (first ? (own ? ViewHolderType.OUTGOING_FIRST.ordinal() : ViewHolderType.INCOMING_FIRST.ordinal())
								: (own ? ViewHolderType.OUTGOING.ordinal() : ViewHolderType.INCOMING.ordinal()));
		return type;
	}
}

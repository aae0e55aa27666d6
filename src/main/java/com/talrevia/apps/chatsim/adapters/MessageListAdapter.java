/*
 * Renders a conversation as a list with four row kinds: incoming or outgoing, each as text or
 * image. Every kind has its own layout and holder class. getItemViewType and getViewTypeCount
 * report these kinds so the list reuses a row only for a position of the same kind, which lets
 * each builder cast the recycled tag to its own holder. The four builders follow one pattern:
 * inflate and cache the views on first use, then set text, time, visibility and images on every
 * bind.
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

public class MessageListAdapter extends BaseAdapter {

    private List<MessageRowData> items = new ArrayList<MessageRowData>();
    private LayoutInflater mInflater;
    private Context ctx;
    private static final String TAG = MessageListAdapter.class.getSimpleName();

    /**
     * Ordinals 0 to 3 serve as the view type ids, and getViewTypeCount returns the constant count,
     * 4. Adding a constant therefore adds a view type.
     */
    private enum ViewHolderType {
        INCOMING, OUTGOING, INCOMING_IMG, OUTGOING_IMG
    }

    public MessageListAdapter(Context context, List<MessageRowData> items) {
        this.ctx = context;
        this.mInflater = LayoutInflater.from(context);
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // This branch must pick the same kind as getItemViewType. If they disagreed, a recycled
        // row holding another holder class would reach a cast and throw ClassCastException.
        final MessageRowData s = items.get(position);
        if (!s.isImage()) {
            if (s.isOwn()) {
                return getOutgoingView(s, convertView);
            } else {
                return getIncomingView(s, convertView);
            }
        } else {
            if (s.isOwn()) {
                return getOutgoingImgView(s, convertView);
            } else {
                return getIncomingImgView(s, convertView);
            }
        }
    }

    /**
     * Builds an outgoing text row. Its layout also has an image view, which is hidden and cleared
     * below.
     */
    public View getOutgoingView(final MessageRowData s, View convertView) {
        final ViewHolderOutgoing holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_row_message_outgoing, null);
            holder = new ViewHolderOutgoing();
            holder.message = (TextView) convertView.findViewById(R.id.o_conversation_message_text);
            holder.messageTime = (TextView) convertView.findViewById(R.id.o_conversation_message_time);
            holder.imageMessage = (ImageView) convertView.findViewById(R.id.o_conversation_message_image);
            holder.readStatus = (ImageView) convertView.findViewById(R.id.o_conversation_read_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderOutgoing) convertView.getTag();
        }
        String stringFormat = "HH:mm";
        SimpleDateFormat f = new SimpleDateFormat(stringFormat, ctx.getResources().getConfiguration().locale);
        holder.message.setText(s.getMessage());
        // HH:mm formats a 24-hour time, for example 14:07, in the device locale.
        holder.messageTime.setText(f.format(s.getMessageTime()));
        // The read-status icon is set only when the inflated layout contains that view.
        if (holder.readStatus != null) {
            holder.readStatus.setImageBitmap(s.getReadStatus());
        }
        // Visibility and bitmap are reset on every bind, so the row looks the same whether it is
        // fresh or recycled.
        holder.imageMessage.setVisibility(View.GONE);
        holder.imageMessage.setImageBitmap(null);
        holder.message.setVisibility(View.VISIBLE);
        return convertView;
    }

    /**
     * Builds an outgoing image row: it shows the image and hides the text view, though the text is
     * still filled in.
     */
    public View getOutgoingImgView(final MessageRowData s, View convertView) {
        final ViewHolderImgOutgoing holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_row_img_message_outgoing, null);
            holder = new ViewHolderImgOutgoing();
            holder.message = (TextView) convertView.findViewById(R.id.o_conversation_message_text);
            holder.messageTime = (TextView) convertView.findViewById(R.id.o_conversation_message_time);
            holder.imageMessage = (ImageView) convertView.findViewById(R.id.o_conversation_message_image);
            holder.readStatus = (ImageView) convertView.findViewById(R.id.o_conversation_read_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderImgOutgoing) convertView.getTag();
        }
        String stringFormat = "HH:mm";
        SimpleDateFormat f = new SimpleDateFormat(stringFormat, ctx.getResources().getConfiguration().locale);
        holder.message.setText(s.getMessage());
        holder.messageTime.setText(f.format(s.getMessageTime()));
        if (holder.readStatus != null) {
            holder.readStatus.setImageBitmap(s.getReadStatus());
        }
        holder.imageMessage.setVisibility(View.VISIBLE);
        holder.imageMessage.setImageBitmap(s.getMessageImage());
        holder.message.setVisibility(View.GONE);
        return convertView;
    }

    /**
     * Builds an incoming text row. The sender-name line appears only for group messages, tinted
     * with the contact's colour.
     */
    public View getIncomingView(final MessageRowData s, View convertView) {
        final ViewHolderIncoming holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_row_message_incoming, null);
            holder = new ViewHolderIncoming();
            holder.message = (TextView) convertView.findViewById(R.id.i_conversation_message_text);
            holder.messageTime = (TextView) convertView.findViewById(R.id.i_conversation_message_time);
            holder.imageMessage = (ImageView) convertView.findViewById(R.id.i_conversation_message_image);
            holder.contactName = (TextView) convertView.findViewById(R.id.i_conversation_message_group_contact);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderIncoming) convertView.getTag();
        }
        String stringFormat = "HH:mm";
        SimpleDateFormat f = new SimpleDateFormat(stringFormat, ctx.getResources().getConfiguration().locale);
        // The name is filled in for every message, and the isGroup branch below decides whether it
        // is shown.
        if (holder.contactName != null) {
            holder.contactName.setText(s.getContactName());
        }
        if (s.isGroup()) {
            holder.contactName.setVisibility(View.VISIBLE);
            // The colour is set on each group bind, so a recycled row takes on the new sender's
            // colour.
            holder.contactName.setTextColor(s.getContactColor());
        } else {
            holder.contactName.setVisibility(View.GONE);
        }
        holder.imageMessage.setVisibility(View.GONE);
        holder.imageMessage.setImageBitmap(null);
        holder.message.setVisibility(View.VISIBLE);
        holder.message.setText(s.getMessage());
        holder.messageTime.setText(f.format(s.getMessageTime()));
        return convertView;
    }

    /**
     * Builds an incoming image row. It shows the sender name for group messages but does not set
     * that name's colour here.
     */
    public View getIncomingImgView(final MessageRowData s, View convertView) {
        final ViewHolderImgIncoming holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_row_img_message_incoming, null);
            holder = new ViewHolderImgIncoming();
            holder.message = (TextView) convertView.findViewById(R.id.i_conversation_message_text);
            holder.messageTime = (TextView) convertView.findViewById(R.id.i_conversation_message_time);
            holder.imageMessage = (ImageView) convertView.findViewById(R.id.i_conversation_message_image);
            holder.contactName = (TextView) convertView.findViewById(R.id.i_conversation_message_group_contact);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderImgIncoming) convertView.getTag();
        }
        String stringFormat = "HH:mm";
        SimpleDateFormat f = new SimpleDateFormat(stringFormat, ctx.getResources().getConfiguration().locale);
        if (holder.contactName != null) {
            holder.contactName.setText(s.getContactName());
        }
        if (s.isGroup()) {
            holder.contactName.setVisibility(View.VISIBLE);
        } else {
            holder.contactName.setVisibility(View.GONE);
        }
        // The image is shown and the text view hidden, the reverse of getIncomingView.
        holder.imageMessage.setVisibility(View.VISIBLE);
        holder.imageMessage.setImageBitmap(s.getMessageImage());
        holder.message.setVisibility(View.GONE);
        holder.message.setText(s.getMessage());
        holder.messageTime.setText(f.format(s.getMessageTime()));
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return ViewHolderType.values().length;
    }

    /**
     * For example, an own image message maps to OUTGOING_IMG, ordinal 3, and an incoming text
     * message maps to INCOMING, ordinal 0.
     */
    @Override
    public int getItemViewType(int position) {
        boolean own = items.get(position).isOwn();
        return !items.get(position).isImage() ?
                (!own ? ViewHolderType.INCOMING.ordinal() : ViewHolderType.OUTGOING.ordinal()) :
                (!own ? ViewHolderType.INCOMING_IMG.ordinal() : ViewHolderType.OUTGOING_IMG.ordinal());
    }

    /**
     * Incoming holders carry a sender-name view in place of the read-status icon the outgoing
     * holders keep.
     */
    static class ViewHolderImgIncoming {
        TextView message;
        TextView messageTime;
        TextView contactName;
        ImageView imageMessage;
    }

    static class ViewHolderIncoming {
        TextView message;
        TextView messageTime;
        TextView contactName;
        ImageView imageMessage;
    }

    /**
     * Outgoing holders carry a read-status icon, which getOutgoing*View sets only when the layout
     * provides it.
     */
    static class ViewHolderImgOutgoing {
        TextView message;
        TextView messageTime;
        ImageView imageMessage;
        ImageView readStatus;
    }

    static class ViewHolderOutgoing {
        TextView message;
        TextView messageTime;
        ImageView imageMessage;
        ImageView readStatus;
    }
}

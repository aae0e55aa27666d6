/*
 * Supplies rows for a contact list from a list of ContactRowData and recycles them through a
 * ViewHolder tag. It picks one of three row layouts from two stored preferences. The constructor
 * reads those preferences once, so a change to them only takes effect in a new adapter. Each
 * getView call fills in the name, last message, time, unread badge, picture and read-status icon
 * for the item at that position.
 */
package com.talrevia.apps.chatsim.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrevia.apps.chatsim.R;
import com.talrevia.apps.chatsim.dto.ContactRowData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ContactListAdapter extends BaseAdapter {

    /**
     * The constructor replaces this with the caller's list reference, so changes the caller makes
     * to that list appear after notifyDataSetChanged.
     */
    private List<ContactRowData> items = new ArrayList<ContactRowData>();
    private LayoutInflater mInflater;
    private Context ctx;
    /**
     * Decoded once here and shared by every row whose contact has no picture.
     */
    private Bitmap defaultContact = null;
    private SharedPreferences settings;
    private boolean roundVersion = false;
    private int wVersion = 2;

    public ContactListAdapter(Context context, List<ContactRowData> items) {
        this.ctx = context;
        this.mInflater = LayoutInflater.from(context);
        this.items = items;
        this.defaultContact = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.default_contact);

        // Preferences
        this.settings = context.getApplicationContext().getSharedPreferences("com.talrevia.apps.chatsim",
                Context.MODE_PRIVATE);
        // When the keys are absent, round_version defaults to true and w_version to 2, which
        // selects list_row_contact_new2.
        this.roundVersion = this.settings.getBoolean("round_version", true);
        this.wVersion = this.settings.getInt("w_version", 2);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ContactRowData getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ContactRowData s = items.get(position);
        final ViewHolder holder;
        // The layout is chosen only when a row is inflated. A recycled row keeps the layout it was
        // built with, and every row is treated as a single view type.
        if (convertView == null) {
            if(roundVersion){
                if(this.wVersion == 2) {
                    convertView = mInflater.inflate(R.layout.list_row_contact_new2, null);
                }else{
                    convertView = mInflater.inflate(R.layout.list_row_contact_new, null);
                }
            }else{
                // When round_version is off, both w_version values inflate list_row_contact.
                if(this.wVersion == 2) {
                    convertView = mInflater.inflate(R.layout.list_row_contact, null);
                }else{
                    convertView = mInflater.inflate(R.layout.list_row_contact, null);
                }
            }
            holder = new ViewHolder();
            holder.contactName = (TextView) convertView.findViewById(R.id.contact_name);
            holder.lastMessage = (TextView) convertView.findViewById(R.id.contact_last_message);
            holder.lastConnection = (TextView) convertView.findViewById(R.id.contact_last_connection);
            holder.unreadMessages = (TextView) convertView.findViewById(R.id.contact_unread_messages);
            holder.contactPic = (ImageView) convertView.findViewById(R.id.contact_pic);
            holder.readStatus = (ImageView) convertView.findViewById(R.id.contact_read_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // HH:mm gives a 24-hour time in the device locale, so 9:05 pm shows as 21:05. The
        // formatter is rebuilt on every bind.
        String stringFormat = "HH:mm";
        SimpleDateFormat f = new SimpleDateFormat(stringFormat, ctx.getResources().getConfiguration().locale);
        holder.contactName.setText(s.getContactName());
        holder.lastMessage.setText(s.getLastMessage());
        // A null last-connection time shows the R.string.yesterday text instead of a time.
        if(s.getLastConnection() != null) {
            holder.lastConnection.setText(f.format(s.getLastConnection()));
        }else{
            holder.lastConnection.setText(ctx.getString(R.string.yesterday));
        }
        // Any nonzero count shows the badge and makes the last message black and bold. Zero hides
        // the badge with INVISIBLE, which keeps its space, and greys the text. Both branches set
        // every property so a recycled row never keeps the previous contact's styling.
        if(s.getUnreadMessages() != 0){
            holder.unreadMessages.setText("" + s.getUnreadMessages());
            holder.unreadMessages.setVisibility(View.VISIBLE);
            holder.lastMessage.setTextColor(Color.parseColor("#000000"));
            holder.lastMessage.setTypeface(Typeface.create( "sans-serif-light", Typeface.BOLD));
        }else{
            holder.unreadMessages.setText("");
            holder.unreadMessages.setVisibility(View.INVISIBLE);
            holder.lastMessage.setTextColor(Color.parseColor("#8f8f8f"));
            holder.lastMessage.setTypeface(Typeface.create( "sans-serif", Typeface.NORMAL));
        }
        // Falls back to the default bitmap when the contact has no picture of its own.
        holder.contactPic.setImageBitmap(s.getContactPic() != null ? s.getContactPic() : defaultContact);
        holder.readStatus.setImageBitmap(s.getReadStatus());
        return convertView;
    }

    /**
     * Caches the child views found at inflation so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView contactName;
        TextView lastMessage;
        TextView lastConnection;
        TextView unreadMessages;
        ImageView contactPic;
        ImageView readStatus;
    }
}

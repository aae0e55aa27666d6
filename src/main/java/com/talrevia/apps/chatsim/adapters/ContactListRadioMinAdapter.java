/*
 * Shows contacts as a single-choice list with one radio button per row. mSelected holds the chosen
 * position, and getView copies it into each drawn item's checked flag. Tapping a row clears the
 * old item's flag, stores the new position and redraws the list, so each visible row rechecks its
 * button.
 */
package com.talrevia.apps.chatsim.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talrevia.apps.chatsim.R;
import com.talrevia.apps.chatsim.dto.ContactRowData;

import java.util.ArrayList;
import java.util.List;

public class ContactListRadioMinAdapter extends BaseAdapter {

    private List<ContactRowData> items = new ArrayList<ContactRowData>();
    private LayoutInflater mInflater;
    private Context ctx;

    public ContactListRadioMinAdapter(Context context, List<ContactRowData> items) {
        this.ctx = context;
        this.mInflater = LayoutInflater.from(context);
        this.items = items;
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

    /**
     * Starts at 0, so the first contact is selected before any tap.
     */
    private int mSelected = 0;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ContactRowData s = items.get(position);
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_row_contact_radiomin, null);
            holder = new ViewHolder();
            holder.contactName = (TextView) convertView.findViewById(R.id.contact_name_min);
            holder.contactPic = (ImageView) convertView.findViewById(R.id.contact_pic_min);
            holder.rButton = (RadioButton) convertView.findViewById(R.id.contact_checked);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.contactName.setText(s.getContactName());
        holder.contactPic.setImageBitmap(s.getContactPic());
        // The item's checked flag is rewritten here to match its row. Items whose rows have not
        // been drawn keep whatever flag they already had.
        if (mSelected == position) {
            holder.rButton.setChecked(true);
            s.setChecked(true);
        } else {
            holder.rButton.setChecked(false);
            s.setChecked(false);
        }

        // Add click listener
        convertView.setOnClickListener(new View.OnClickListener() {
            // A new listener is set on every bind and replaces the old one, so on a recycled row
            // the captured position matches the current item.
            @Override
            public void onClick(View view) {
                // For example, with row 2 selected, tapping row 5 unchecks item 2, sets mSelected
                // to 5 and checks item 5. notifyDataSetChanged then redraws the visible rows so
                // their radio buttons match.
                items.get(mSelected).setChecked(false);
                mSelected = position;
                s.setChecked(true);
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    static class ViewHolder {
        TextView contactName;
        ImageView contactPic;
        RadioButton rButton;
    }
}

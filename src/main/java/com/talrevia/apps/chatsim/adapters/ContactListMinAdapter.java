/*
 * Backs a ListView of contacts where each row's check box mirrors the checked flag held in its
 * ContactRowData. The constructor keeps the caller's list object itself, so the caller reads the
 * selection straight from those same row objects afterwards. Rows are recycled through a
 * ViewHolder stored in the view's tag, and every bind rewrites the text, picture, check state and
 * both click listeners. Clicks change the data object first, so the check state survives
 * recycling.
 */
package com.talrevia.apps.chatsim.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrevia.apps.chatsim.R;
import com.talrevia.apps.chatsim.dto.ContactRowData;

import java.util.ArrayList;
import java.util.List;

/**
 * Multiple-choice contact list. Each row shows its ContactRowData's checked flag, and a tap on the
 * row or its check box flips that flag.
 */
public class ContactListMinAdapter extends BaseAdapter {

    /**
     * This initial empty list is always replaced by the constructor's argument.
     */
    private List<ContactRowData> items = new ArrayList<ContactRowData>();
    private LayoutInflater mInflater;

    public ContactListMinAdapter(Context context, List<ContactRowData> items) {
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
        // The position is used as the id, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ContactRowData s = items.get(position);
        final ViewHolder holder;
        if (convertView == null) {
            // Inflating with a null parent skips applying the ListView's layout params to the row
            // root.
            convertView = mInflater.inflate(R.layout.list_row_contact_min, null);
            holder = new ViewHolder();
            holder.contactName = (TextView) convertView.findViewById(R.id.contact_name_min);
            holder.contactPic = (ImageView) convertView.findViewById(R.id.contact_pic_min);
            holder.cBox = (CheckBox) convertView.findViewById(R.id.contact_checked);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.contactName.setText(s.getContactName());
        holder.contactPic.setImageBitmap(s.getContactPic());
        // Set on every bind, because a recycled row may still show the check state of the row it
        // last displayed.
        holder.cBox.setChecked(s.isChecked());

        // Add click listeners
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the row flips the data flag and then copies it to the box, which did
                // not receive the tap.
                s.setChecked(!s.isChecked());
                holder.cBox.setChecked(s.isChecked());
            }
        });
        holder.cBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The CheckBox has already toggled itself when onClick runs, so its new state is
                // copied into the data.
                s.setChecked(holder.cBox.isChecked());
            }
        });
        return convertView;
    }

    static class ViewHolder {
        TextView contactName;
        ImageView contactPic;
        CheckBox cBox;
    }
}

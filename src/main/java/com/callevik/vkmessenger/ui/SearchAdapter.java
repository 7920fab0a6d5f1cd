/*
 * Renders each VKUser from the list shared with Search as a row with photo, name and an optional
 * group heading. Row views are recycled, and a ViewHolder built once per view and stored as its
 * tag saves repeated child lookups. The "possible friends" heading appears on the row tagged 5 and
 * the "requests" heading on row 0 when it is tagged 2; photos come through ImageCache or fall back
 * to a placeholder.
 */
package com.callevik.vkmessenger.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.callevik.vkmessenger.VKUser;
import com.callevik.vkmessenger.service.ImageCache;

import java.util.ArrayList;

public class SearchAdapter extends ArrayAdapter<VKUser> {

    /**
     * Same instance as the caller's list, so getView sees its changes after notifyDataSetChanged.
     */
    ArrayList<VKUser> items;

    Context context;

    int layoutResource;

    LayoutInflater inflater;

    public SearchAdapter(Context context, int textViewResourceId,
            ArrayList<VKUser> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.context = context;
        this.layoutResource = textViewResourceId;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(layoutResource, parent, false);
        }
        ViewHolder holder;
        // A view without a tag is new; its children are looked up and fonts set once, then reuse
        // skips this block.
        if (convertView.getTag() == null) {
            holder = new ViewHolder();
            holder.pic = (ImageView) convertView
                    .findViewById(R.id.iv_multiedit_pic);
            holder.user = (TextView) convertView
                    .findViewById(R.id.tv_multiedit_user);
            holder.user.setTypeface(VKApplication.myriadPro_Bold);
            holder.userAlt = (TextView) convertView
                    .findViewById(R.id.tv_multiedit_user_alt);
            holder.userAlt.setTypeface(VKApplication.helvetica);

            holder.group = (TextView) convertView
                    .findViewById(R.id.tv_friend_group);
            holder.group.setTypeface(VKApplication.myriadPro_Bold);

            convertView.setTag(holder);
        }

        holder = (ViewHolder) convertView.getTag();

        VKUser user = items.get(position);
        // The row's view id is set to the user's uid.
        convertView.setId(user.uid);

        // The heading is hidden explicitly otherwise, because a recycled row may still show one
        // from a previous user.
        if (user.tag == 5) {
            holder.group.setVisibility(View.VISIBLE);
            holder.group.setText(R.string.possible_friends);
        } else if (user.tag == 2 && position == 0) {
            holder.group.setVisibility(View.VISIBLE);
            holder.group.setText(R.string.requests);
        } else {
            holder.group.setVisibility(View.GONE);
        }

        // User Name
        holder.user.setText(user.getFullname());

        // A null photo URL shows the placeholder, which also replaces any image left in a recycled
        // row.
        if (null != user.photo_medium_rec) {
            ImageCache.getInstance().setImage(holder.pic, user.photo_medium_rec, -1,
                    9);
        } else {
            holder.pic.setImageResource(R.drawable.contact_nophoto);
        }

        return convertView;
    }

    private class ViewHolder {
        ImageView pic;

        TextView user;

        TextView userAlt;

        TextView group;
    }
}

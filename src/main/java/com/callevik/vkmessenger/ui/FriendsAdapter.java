/*
 * Binds users into rows with photo, full name, online marker and an optional letter header. The
 * header appears where the first letter or the hint changes from the previous row, so the list
 * order decides where headers appear. Views are looked up once per row and cached in its tag.
 * Every bind sets each view's visibility again, so a recycled row keeps no trace of a previous
 * user. Local contacts that have a first_name get a second name line.
 */
package com.callevik.vkmessenger.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.callevik.vkmessenger.LocalContact;
import com.callevik.vkmessenger.VKUser;
import com.callevik.vkmessenger.service.ImageCache;

import java.util.ArrayList;

public class FriendsAdapter extends ArrayAdapter<VKUser> {
    ArrayList<VKUser> items;
    Context context;
    int layoutResource;

    public FriendsAdapter(Context context, int textViewResourceId,
                          ArrayList<VKUser> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.context = context;
        this.layoutResource = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A fresh inflater is obtained each time a new row has to be inflated.
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(layoutResource, parent, false);
        }
        // The holder is built whenever the tag is empty, which covers new inflations and any
        // passed-in view without a holder yet.
        if (convertView.getTag() == null) {
            ViewHolder holder = new ViewHolder();
            holder.pic = (ImageView) convertView
                    .findViewById(R.id.iv_multiedit_pic);
            holder.user = (TextView) convertView
                    .findViewById(R.id.tv_multiedit_user);
            holder.user.setTypeface(VKApplication.myriadPro_Bold);
            holder.userAlt = (TextView) convertView
                    .findViewById(R.id.tv_multiedit_user_alt);
            holder.userAlt.setTypeface(VKApplication.helvetica);
            holder.online = (ImageView) convertView
                    .findViewById(R.id.iv_multiedit_online);
            holder.group = (TextView) convertView
                    .findViewById(R.id.tv_friend_group);
            holder.group.setTypeface(VKApplication.myriadPro_Bold);
            convertView.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        VKUser user = items.get(position);

        // The row's view id is set to the user's uid, so the view identifies the user bound to it.
        convertView.setId(user.uid);

        // A header shows only for users with hint 0 that are first in the list or differ from the
        // previous user in first letter or hint. Example: if getFirstLetter gives A, B, B for
        // three hint-0 users, headers show on the first and second rows but not the third; a user
        // with a nonzero hint never shows one.
        if (position != 0
                && user.hint == 0
                && (!items.get(position - 1).getFirstLetter()
                .equals(user.getFirstLetter()) || items.get(position - 1).hint != user.hint)) {
            holder.group.setVisibility(View.VISIBLE);
        } else if (position == 0 && user.hint == 0) {
            holder.group.setVisibility(View.VISIBLE);
        } else {
            holder.group.setVisibility(View.GONE);
        }
        holder.user.setText(user.getFullname());
        // The letter is set even when the header is hidden, so it is ready if the same view later
        // shows a header.
        holder.group.setText(user.getFirstLetter());
        // Users without a photo URL get the placeholder image directly instead of going through
        // the cache.
        if (user.photo_medium_rec != null) {
            ImageCache.getInstance().setImage(holder.pic, user.photo_medium_rec,
                    -1, 4);
        } else {
            holder.pic.setImageResource(R.drawable.contact_nophoto);
        }

        // INVISIBLE keeps the marker's space in the layout, unlike the GONE used for the header
        // and alt line.
        if (user.online == 1) {
            holder.online.setVisibility(View.VISIBLE);
        } else {
            holder.online.setVisibility(View.INVISIBLE);
        }
        // Only LocalContact entries with a non-null first_name show the alt line of first and last
        // name; all others hide it.
        if (user instanceof LocalContact) {
            if (user.first_name != null) {
                holder.userAlt.setText(user.first_name + " " + user.last_name);
                holder.userAlt.setVisibility(View.VISIBLE);
            } else {
                holder.userAlt.setVisibility(View.GONE);
            }
        } else {
            holder.userAlt.setVisibility(View.GONE);
        }

        return convertView;
    }

    private class ViewHolder {
        TextView user;
        TextView userAlt;
        ImageView pic;
        ImageView online;
        TextView group;
    }
}

/*
 * Binds dialogs into rows that show one picture and one name. A ViewHolder is created and given
 * its typeface once per inflated row and kept in the view's tag. Every call reads it back and
 * rebinds from the dialog at that position. Group chats (nonzero chat_id) show a composite image
 * of the chat's users and the chat title, while other dialogs show the user's photo and full name.
 */
package com.callevik.vkmessenger.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.callevik.vkmessenger.VKDialog;
import com.callevik.vkmessenger.service.ImageCache;

import java.util.ArrayList;

public class DialogSearchAdapter extends ArrayAdapter<VKDialog> {
    ArrayList<VKDialog> items;
    Context context;
    int layoutResource;
    LayoutInflater inflater;

    public DialogSearchAdapter(Context context, int textViewResourceId,
                               ArrayList<VKDialog> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.context = context;
        this.layoutResource = textViewResourceId;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only new rows look up their views; the holder is then read back from the tag for both
        // new and recycled rows.
        if (convertView == null) {
            convertView = inflater.inflate(layoutResource, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.pic = (ImageView) convertView
                    .findViewById(R.id.iv_multiedit_pic);
            holder.user = (TextView) convertView
                    .findViewById(R.id.tv_multiedit_user);
            holder.user.setTypeface(VKApplication.myriadPro_Bold);
            convertView.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        VKDialog dialog = items.get(position);
        // Both branches set the picture and the text, so a recycled row is fully overwritten and
        // needs no reset.
        if (dialog.chat_id != 0) {
            ImageCache.getInstance().setComplexImage(holder.pic,
                    dialog.chat_active, dialog.chatUsers,
                    9);
            holder.user.setText(dialog.title);
        } else {
            ImageCache.getInstance().setImage(holder.pic,
                    dialog.user.photo_medium_rec, -1, 9);
            holder.user.setText(dialog.user.getFullname());
        }
        return convertView;
    }

    private class ViewHolder {
        TextView user;
        ImageView pic;
    }

}

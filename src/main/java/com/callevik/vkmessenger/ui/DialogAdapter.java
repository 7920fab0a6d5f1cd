/*
 * Renders each conversation into a recycled list row by rebinding title, avatar, preview text,
 * date, unread background and online marker from the VKDialog at that position. A ViewHolder is
 * built once per inflated row. Drawables and color lists are loaded once in the constructor and
 * shared by every row, so getView only switches between them. The owner's avatar beside outgoing
 * previews comes from the owner field, which setOwner can replace; later binds pick it up because
 * getView sets it on every call. Group chats (nonzero chat_id) get a composite picture and a chat
 * icon. One-to-one dialogs get the user's name and photo, or the numeric uid when no user is
 * attached.
 */
package com.callevik.vkmessenger.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.callevik.vkmessenger.VKDialog;
import com.callevik.vkmessenger.VKMessage;
import com.callevik.vkmessenger.VKUser;
import com.callevik.vkmessenger.service.ImageCache;

import java.util.ArrayList;

public class DialogAdapter extends ArrayAdapter<VKDialog> {
	/**
	 * getView reads rows from this reference by position, so it must hold at least as many entries
	 * as the adapter reports.
	 */
	ArrayList<VKDialog> items;
	protected final Drawable online;
	protected LayoutInflater inflater;
	/**
	 * Layout inflated for each new row; when it equals the message search layout, getView also
	 * binds the out label.
	 */
	protected final int layoutResource;
	protected final Resources res;
	/**
	 * Used to clear the row and body backgrounds, so a recycled row never keeps an unread
	 * highlight.
	 */
	protected final Drawable transparent;
	/**
	 * Whole-row background for an unread incoming message; notReadOut below highlights only the
	 * body of an unread outgoing one.
	 */
	protected final Drawable notRead;
	protected final Drawable notReadOut;
	/**
	 * Preview color for text messages; bodyAttachColor is used when the body is null or empty.
	 */
	protected ColorStateList bodyColor;
	protected ColorStateList bodyAttachColor;
	protected VKUser owner;

	/**
	 * textViewResourceId is used as the row layout, not as a TextView id, because getView inflates
	 * it itself.
	 */
	public DialogAdapter(Context context, int textViewResourceId,
			ArrayList<VKDialog> items, VKUser owner) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.layoutResource = textViewResourceId;
		res = context.getResources();
		this.owner = owner;
		online = res.getDrawable(R.drawable.online_list);
		inflater = LayoutInflater.from(context);
		transparent = context.getResources().getDrawable(
				R.drawable.transparent_drawable);
		notRead = context.getResources().getDrawable(
				R.drawable.dialog_not_read_drawable);
		notReadOut = context.getResources().getDrawable(
				R.drawable.dialog_not_read_out_drawable);
		bodyColor = context.getResources().getColorStateList(
				R.color.dialog_body_text_color);
		bodyAttachColor = context.getResources().getColorStateList(
				R.color.dialog_body_attach_text_color);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// View lookups and typefaces run only on fresh inflation; recycled views reuse the holder
		// stored in their tag.
		if (convertView == null) {
			convertView = inflater.inflate(layoutResource, parent, false);
			holder = new ViewHolder();
			holder.body = (TextView) convertView
					.findViewById(R.id.tv_dialog_item_text);
			holder.date = (TextView) convertView
					.findViewById(R.id.tv_dialog_item_date);
			holder.title = (TextView) convertView
					.findViewById(R.id.tv_dialog_item_title);
			holder.pic = (ImageView) convertView
					.findViewById(R.id.iv_dialog_item_pic);
			holder.selfpic = (ImageView) convertView
					.findViewById(R.id.iv_dialog_item_selfpic);
			if (owner != null)
				ImageCache.getInstance().setImage(holder.selfpic,
						owner.photo_medium_rec, -1, 7);
			holder.title.setTypeface(VKApplication.myriadPro_Bold);
			holder.body.setTypeface(VKApplication.helvetica);
			holder.date.setTypeface(VKApplication.helvetica);
			// Only the search layout has the out label; for other layouts holder.out stays null
			// and is not touched.
			if(layoutResource == R.layout.message_search_item) {
				holder.out = (TextView)convertView.findViewById(R.id.tv_message_search_out);
				holder.out.setTypeface(VKApplication.helvetica);
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		VKDialog message = items.get(position);
		holder.body.setText(message.bodyTitle);
		holder.date.setText(message.dateString);
		// A nonzero chat_id marks a group chat: the chat icon goes left of the title and the
		// picture is composed from the chat's users.
		if (message.chat_id != 0) {
			holder.title.setText(message.title);
			holder.title.setCompoundDrawablesWithIntrinsicBounds(
					res.getDrawable(R.drawable.multichat_drawable), null, null,
					null);
			ImageCache
					.getInstance()
					.setComplexImage(holder.pic, message.chat_active,
							message.chatUsers, 9);
		} else {
			if (message.user != null) {
				holder.title.setText(message.user.first_name + " "
						+ message.user.last_name);
				ImageCache.getInstance().setImage(holder.pic,
						message.user.photo_medium_rec, -1,
						9);
				// Clears the chat icon a recycled group row may have left on the title.
				holder.title.setCompoundDrawables(null, null, null, null);
			} else {
				// A recycled row may still hold another conversation's picture and chat icon.
				holder.title.setText(message.uid + "");
				holder.title.setCompoundDrawables(null, null, null, null);
				holder.pic.setImageResource(R.drawable.contact_nophoto);
			}
		}
		// Outgoing previews show the owner's avatar, take one line and get a 7-pixel left inset;
		// incoming ones hide it and may wrap to two lines with no inset.
		if (message.out == VKMessage.OUT_SENT) {
			holder.selfpic.setVisibility(View.VISIBLE);
			holder.body.setMaxLines(1);
			holder.body.setPadding(7, 0, 0, 0);
		} else {
			holder.selfpic.setVisibility(View.GONE);
			holder.body.setMaxLines(2);
			holder.body.setPadding(0, 0, 0, 0);
		}
		// Each branch replaces all four compound drawables at once, so with a user present the
		// title ends with only the online marker on the right, or with none.
		if (message.user != null) {
			if (message.user.online == 1) {
				holder.title.setCompoundDrawablesWithIntrinsicBounds(null, null,
						online, null);
			} else {
				holder.title.setCompoundDrawablesWithIntrinsicBounds(null,
						null, null, null);
			}
		}

		// background
		if (message.read_state == VKMessage.READ_STATE_NOT_READ) {
			// Unread outgoing highlights only the body, while unread incoming highlights the whole
			// row; every branch sets both backgrounds so nothing carries over from a recycled row.
			if (message.out == VKMessage.OUT_SENT) {
				holder.body.setBackgroundDrawable(notReadOut);
				convertView.setBackgroundDrawable(transparent);
			} else {
				convertView.setBackgroundDrawable(notRead);
				holder.body.setBackgroundDrawable(transparent);
			}
		} else {
			holder.body.setBackgroundDrawable(transparent);
			convertView.setBackgroundDrawable(transparent);
		}
		// body
		if (message.body != null && message.body.length() != 0) {
			// A null or empty body switches the preview to the attachment color.
			holder.body.setTextColor(bodyColor);
		} else {
			holder.body.setTextColor(bodyAttachColor);
		}
		if (owner != null)
			ImageCache.getInstance().setImage(holder.selfpic,
					owner.photo_medium_rec, -1, 7);
		return convertView;
	}

	/**
	 * Caches a row's child views so findViewById runs once per inflated row; out is set only for
	 * the search layout.
	 */
	class ViewHolder {
		TextView title;
		TextView body;
		TextView date;
		ImageView pic;
		ImageView selfpic;
		TextView out;
	}

	/**
	 * Rows already on screen show the new avatar only when getView runs for them again.
	 */
	public void setOwner(VKUser owner) {
		this.owner = owner;
	}

}

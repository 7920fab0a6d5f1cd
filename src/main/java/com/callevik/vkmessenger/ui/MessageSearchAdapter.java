/*
 * Reuses DialogAdapter's row rendering for search results, then labels each row as incoming or
 * sent, with matching text, colour and background.
 */
package com.callevik.vkmessenger.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.callevik.vkmessenger.VKDialog;
import com.callevik.vkmessenger.VKMessage;
import com.callevik.vkmessenger.VKUser;

import java.util.ArrayList;

public class MessageSearchAdapter extends DialogAdapter
{
	/**
	 * Resources are resolved once in the constructor instead of on every getView call, and the
	 * same two Drawable instances are set on every row of their kind.
	 */
	final int incomColor;
	final int sentColor;
	final Drawable incom;
	final Drawable sent;
	final String incomStr;
	final String sentStr;
	
	public MessageSearchAdapter(Context context, int layoutResource, ArrayList<VKDialog> items, VKUser owner)
	{
		super(context, layoutResource, items, owner);
		incomColor = context.getResources().getColor(R.color.incom_text_color);
		sentColor = context.getResources().getColor(R.color.sent_text_color);
		incom = context.getResources().getDrawable(R.drawable.message_incom);
		sent = context.getResources().getDrawable(R.drawable.message_sent);
		incomStr = context.getString(R.string.incom);
		sentStr = context.getString(R.string.sent);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = super.getView(position, convertView, parent);
		// Relies on the base adapter having stored its ViewHolder as the row's tag.
		ViewHolder holder = (ViewHolder) view.getTag();
		// Any out value other than OUT_INCOM is shown as sent.
		if (items.get(position).out == VKMessage.OUT_INCOM)
		{
			holder.out.setText(incomStr);
			holder.out.setTextColor(incomColor);
			holder.out.setBackgroundDrawable(incom);
		}
		else
		{
			holder.out.setText(sentStr);
			holder.out.setTextColor(sentColor);
			holder.out.setBackgroundDrawable(sent);
		}
		return view;
	}
}

/*
 * Lists chat participants with a photo, name, online indicator and delete button. Pressing delete
 * sets the user's tag to 1 and refreshes the list, so that row shows a progress indicator in place
 * of the button. It then calls MessageService.removeChatUser for chat_id on a background thread,
 * with the outcome going to the removeHandler supplied by the owner.
 */
package com.callevik.vkmessenger.ui;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.callevik.vkmessenger.VKUser;
import com.callevik.vkmessenger.service.ImageCache;
import com.callevik.vkmessenger.service.MessageService;

import java.util.ArrayList;

public class MultiEditAdapter extends ArrayAdapter<VKUser>
{
	Context context;
	int layoutResource;
	ArrayList<VKUser> items;
	Handler removeHandler;
	int chat_id;
	
	public MultiEditAdapter(Context context, int layoutResource, ArrayList<VKUser> items, Handler removeHandler, int chat_id)
	{
		super(context, layoutResource, items);
		this.items = items;
		this.context = context;
		this.layoutResource = layoutResource;
		this.removeHandler = removeHandler;
		this.chat_id = chat_id;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(layoutResource, parent, false);
		}
		ViewHolder vh;
		
		// The tag is null only on a freshly inflated row, so view lookups and typeface setup
		// happen once per row view.
		if (convertView.getTag() == null)
		{
			vh = new ViewHolder();
			vh.pic = (ImageView) convertView.findViewById(R.id.iv_multiedit_pic);
			vh.user = (TextView) convertView.findViewById(R.id.tv_multiedit_user);
			vh.user.setTypeface(VKApplication.myriadPro_Bold);
			vh.online = (ImageView) convertView.findViewById(R.id.iv_multiedit_online);
			vh.delete = convertView.findViewById(R.id.btn_multiedit_delete);
			vh.pbDelete = convertView.findViewById(R.id.pb_multiedit_delete);
			
			convertView.setTag(vh);
		}
		
		vh = (ViewHolder) convertView.getTag();
		
		final VKUser user = items.get(position);

		vh.user.setText(user.first_name + " " + user.last_name);
		
		ImageCache.getInstance().setImage(vh.pic, user.photo_medium_rec, -1, 4);
		// Only an online value of 1 shows the indicator; any other value hides it but keeps its
		// space.
		if (user.online == 1)
			vh.online.setVisibility(View.VISIBLE);
		else vh.online.setVisibility(View.INVISIBLE);
		
		// The listener is reassigned on every bind because a recycled row would otherwise still
		// remove the user it first showed.
		vh.delete.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Mark the user as being removed so the progress indicator is shown
				user.tag = 1;
				notifyDataSetChanged();
				
				new Thread()
				{
					public void run()
					{
						MessageService.removeChatUser(removeHandler, chat_id, user.uid);
					}
				}.start();
			}
		});
		
		// Pending state lives on the VKUser, not the row, so any recycled row shows the progress
		// indicator exactly for users whose removal was started.
		if (user.tag == 1)
		{
			vh.pbDelete.setVisibility(View.VISIBLE);
			vh.delete.setVisibility(View.INVISIBLE);
		}
		else
		{
			vh.pbDelete.setVisibility(View.INVISIBLE);
			vh.delete.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}
	
	private class ViewHolder
	{
		ImageView pic;
		TextView user;
		ImageView online;
		View delete;
		View pbDelete;
	}
}

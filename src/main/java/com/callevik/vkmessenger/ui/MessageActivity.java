/*
 * Displays one message, identified by the "MID" intent extra, and opens what it carries. onCreate
 * shows a wait dialog and fetches the message on a background thread through MessageService, which
 * reports to GetMessageInfoHandler. That handler dismisses the dialog and either adds the rendered
 * message view or shows an error and finishes. The rendered view gets this activity as its click
 * listener, and onClick dispatches on the clicked view's tag. Attachments open photos, documents
 * or videos, and geo tags open the Map screen. Video links are resolved through
 * GetVideoInfoHandler.
 */
package com.callevik.vkmessenger.ui;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.callevik.vkmessenger.VKAttachment;
import com.callevik.vkmessenger.VKGeo;
import com.callevik.vkmessenger.VKMessage;
import com.callevik.vkmessenger.VKUser;
import com.callevik.vkmessenger.VKVideo;
import com.callevik.vkmessenger.service.ImageCache;
import com.callevik.vkmessenger.service.MessageService;
import com.callevik.vkmessenger.service.ToolsService;

import java.util.ArrayList;

public class MessageActivity extends BaseActivity
{
	private GetMessageInfoHandler getMessageInfoHandler;
	private GetVideoInfoHandler getVideoInfoHandler;
	private Dialog waitProgress;
	private VKMessage message;
	private VKUser user;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawableResource(R.drawable.light_background_drawable);
		setContentView(R.layout.message_view);

		((TextView) findViewById(R.id.tv_header_text)).setTypeface(VKApplication.myriadPro_Bold);
		
		findViewById(R.id.btn_header_back).setOnClickListener(this);
		
		waitProgress = DialogFactory.getProgressDialog(this, getString(R.string.wait_please));
		waitProgress.show();
		
		// Both handlers are created on the main thread in onCreate, so their handleMessage runs on
		// the UI thread and may touch views.
		getVideoInfoHandler = new GetVideoInfoHandler();
		getMessageInfoHandler = new GetMessageInfoHandler();
		
		// Defaults to 0 when the extra is absent.
		final int mid = getIntent().getIntExtra("MID", 0);
		Log.d("VKM", "Show Message activity for mid: "+mid);
		
		new Thread()
		{
			public void run()
			{
				// The result is delivered to getMessageInfoHandler, not returned.
				MessageService.getById(getMessageInfoHandler, false, mid, null, 0);
			}
		}.start();
	}
	
	@Override
	public void onClick(View view)
	{
		super.onClick(view);
		// Only views tagged with an attachment or a geo object are handled here; other clicks are
		// left to the base class call above.
		if (view.getTag() instanceof VKAttachment)
		{
			onAttachClick((VKAttachment)view.getTag());
		}
		else if (view.getTag() instanceof VKGeo)
		{
			VKGeo geo = (VKGeo) view.getTag();
			
			// Coordinates are read as "lat lng" separated by one space, e.g. "59.93 30.31" gives
			// LAT 59.93 and LNG 30.31.
			String[] coords = geo.coordinates.split(" ");
			
			Intent openMap = new Intent(this, Map.class);
			openMap.putExtra("LAT", Double.parseDouble(coords[0]));
			openMap.putExtra("LNG", Double.parseDouble(coords[1]));
			if (user != null)
			{
				openMap.putExtra("FULLNAME", user.first_name + " "+user.last_name);
				openMap.putExtra("PHOTO", user.photo_medium_rec);
			}
			startActivity(openMap);
			
		}
	}
	
	private void onAttachClick(VKAttachment attach)
	{
		if (attach.type.equals("audio"))
		{
			// Audio attachments are not opened from this screen
		}
		else if(attach.type.equals("photo"))
		{
			Intent launchImageViewerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(attach.photo.getPhotoSrc()));
			startActivity(launchImageViewerIntent);
		}
		else if (attach.type.equals("video"))
		{
			// The id joins owner_id and vid with an underscore, e.g. owner 5 and vid 7 give "5_7";
			// the answer arrives in getVideoInfoHandler.
			ToolsService.getVideo(getVideoInfoHandler, attach.video.owner_id+"_"+attach.video.vid);
		}
		else if (attach.type.equals("doc"))
		{
			Intent launchIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(attach.doc.url));
			startActivity(launchIntent);
		}
	}
	
	private class GetMessageInfoHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			waitProgress.dismiss();
			// A what of 0 marks success, with obj holding a list whose first element is the
			// requested message.
			if (msg.what == 0)
			{
				ArrayList<VKMessage> msgList = (ArrayList<VKMessage>) msg.obj;
				message = msgList.get(0);
				
				LinearLayout parentLayout = (LinearLayout) findViewById(R.id.layout_message_view);
				
				View messageView = message.getMessageView(MessageActivity.this, MessageActivity.this, null);
				
				// Only incoming messages with a known sender show the sender's photo in the item's
				// image view.
				if (message.out == VKMessage.OUT_INCOM && message.user != null)
				{
					ImageView pic = (ImageView)messageView.findViewById(R.id.iv_convitem_photo);
					pic.setVisibility(View.VISIBLE);
					ImageCache.getInstance().setImage(pic, message.user.photo_medium_rec, -1, 9);
				}
				
				parentLayout.addView(messageView);
			}
			else
			{
				Toast.makeText(MessageActivity.this, getString(R.string.error_loading_inet), Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
	
	private class GetVideoInfoHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (msg.obj != null)
			{
				VKVideo video = (VKVideo) msg.obj;
				String videoUrl = null;
				
				// Prefers the 240p MP4 link, then the FLV link, then the external link, which may
				// itself be null and lead to the error toast below.
				if (video.files.mp4_240 != null)
					videoUrl = video.files.mp4_240;
				else if (video.files.flv_320 != null)
					videoUrl = video.files.flv_320;
				else
					videoUrl = video.files.external;
					
				if (videoUrl != null)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl)); 
			    	Log.d("VKM", "video url: "+videoUrl);
			    	startActivity(intent); 
				}
				else Toast.makeText(MessageActivity.this, getString(R.string.error_video) + " " + video.vid, Toast.LENGTH_LONG).show();
			}
			else Toast.makeText(MessageActivity.this, R.string.error_loading_inet, Toast.LENGTH_LONG).show();
		}
	}
}

package com.callevik.vkmessenger.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.callevik.vkmessenger.VKAudio;

/**
 * Tag 0 on the control button means paused or stopped; 1 means playing.
 */
public class AudioPlayer extends View implements View.OnClickListener {
	
	Bitmap control;
	Drawable playback;
	Drawable playbackLoaded;
	Drawable playbackPlayed;
	
	Rect rectPlayback;
	Rect rectPlaybackLoaded;
	Rect rectPlaybackPlayed;
	
	private Context context;
	private VKAudio audio;
	private Button controlButton;
	
	private int height, width;
	private int control_position = 0;

	public AudioPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		control = BitmapFactory.decodeResource(context.getResources(), R.drawable.audio_control);
		// The view is as tall as the knob bitmap.
		height = control.getHeight();
		width = (int) context.getResources().getDimension(R.dimen.audio_cred_width);
		
		playback = getContext().getResources().getDrawable(R.drawable.audio_playback);
		playbackLoaded = getContext().getResources().getDrawable(R.drawable.audio_playback_loaded);
		playbackPlayed = getContext().getResources().getDrawable(R.drawable.audio_playback_played);
		
		// Centres the bar vertically, e.g. a 40px knob and a 10px bar give a padding of 15.
		int padding = (height - playback.getMinimumHeight()) / 2;
		// Insets by half a knob at each end, so the knob's centre stays over the bar.
		rectPlayback = new Rect(height/2, padding, width - height/2, playback.getMinimumHeight() + padding);
		// The loaded and played bars start empty until a progress value sets their right edge.
		rectPlaybackLoaded = new Rect(height/2, padding, 0, playback.getMinimumHeight() + padding);
		rectPlaybackPlayed = new Rect(height/2, padding, 0, playback.getMinimumHeight() + padding);
		
		playback.setBounds(rectPlayback);
		playbackLoaded.setBounds(rectPlaybackLoaded);
		playbackPlayed.setBounds(rectPlaybackPlayed);
	}
	
	public void setAudio(VKAudio audio) {
		this.audio = audio;
	}
	
	public void setButton(Button button) {
		controlButton = button;
		controlButton.setTag(0);
	}
	
	public void play() {
		controlButton.setBackgroundResource(R.drawable.audio_pause_drawable);
		controlButton.setTag(1);
		AudioManager.getInstance(context).play(this);
	}
	
	/**
	 * With stateOnly true, only the button changes, for when the player's state is already
	 * settled.
	 */
	public void pause(boolean stateOnly) {
		controlButton.setTag(0);
		controlButton.setBackgroundResource(R.drawable.audio_play_drawable);
		if (!stateOnly) {
			AudioManager.getInstance(context).pause();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(width, height);
	}

	@Override
    protected void onDraw(Canvas canvas) {
		Paint p = new Paint();
        p.setColor(0xFF000000);
        playback.draw(canvas);
        playbackLoaded.draw(canvas);
        playbackPlayed.draw(canvas);
        
        canvas.drawBitmap(control, control_position, 0, null);
    }

	@Override
	public void onClick(View view) {
		if (Integer.parseInt(view.getTag().toString()) == 0) {
			play();
		} else {
			pause(false);
		}
	}

	public VKAudio getAudio() {
		return audio;
	}
	
	public void setLoadProgress(int percent) {
		// Maps 0–100 onto the bar, e.g. width 300, height 40 and 50% give a right edge of 150.
		rectPlaybackLoaded.right = (int) (height/2 + (percent / 100f) * (width - height));
		playbackLoaded.setBounds(rectPlaybackLoaded);
		// Called from the polling thread and player callbacks, so it uses postInvalidate rather
		// than invalidate.
		postInvalidate();
	}
	
	public void setPlayProgress(int percent) {
		// The knob's left edge spans width minus height, so the knob never passes the right edge.
		control_position = (int) ((percent / 100f) * (width - height));
		rectPlaybackPlayed.right = (int) (height/2 + (percent / 100f) * (width - height));
		playbackPlayed.setBounds(rectPlaybackPlayed);
		postInvalidate();
	}
}

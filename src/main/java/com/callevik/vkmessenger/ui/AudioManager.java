package com.callevik.vkmessenger.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Owns one MediaPlayer shared by every AudioPlayer view, so only one track plays at a time.
 */
public class AudioManager implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener {

	public static final int NOTIFY_ID = 822548872;
	
	private static AudioManager instance;
	/**
	 * The view whose track is loaded. Buffering, completion and polling updates all go to this
	 * view.
	 */
	private static AudioPlayer currentPlayer;

	private Context context;

	private MediaPlayer mediaPlayer;
	private NotificationManager notManager;
	private Notification notification;
	private boolean running;
	/** Set in onPrepared; the same view's play starts the player only once it is prepared. */
	private boolean prepared;
	/** Set by pause, so a preparation that completes afterwards does not start playback. */
	private boolean paused;

	private AudioManager(Context ctx) {
		this.context = ctx;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnPreparedListener(this);
		running = true;
		// Polls the position once a second until running is cleared in finalize.
		new Thread(new PositionUpdater()).start();
	}

	public synchronized static AudioManager getInstance(Context ctx) {
		if (instance == null) {
			instance = new AudioManager(ctx);
		}
		return instance;
	}

	public synchronized void play(AudioPlayer player) {
		// The same view resumes without re-preparing. A new view first shows the old one as
		// paused, which also pauses the player and removes its notification.
		paused = false;
		if (currentPlayer != player) {
			if (currentPlayer != null) {
				currentPlayer.pause(false);
			}
			currentPlayer = player;
			// The old view's pause above sets paused, so it is cleared again here.
			prepared = paused = false;
			try {
				if (mediaPlayer.isPlaying())
					mediaPlayer.stop();
				// reset returns the player to the idle state, which setDataSource requires.
				mediaPlayer.reset();
				mediaPlayer.setDataSource(context, Uri.parse(player.getAudio().url));
				// Playback and the notification start in onPrepared, not here.
				mediaPlayer.prepareAsync();
			} catch (IOException e) {
				currentPlayer = null;
				player.pause(true);
			} catch (IllegalStateException e) {
				// The view's button goes back to play, and its next tap prepares the track again.
				currentPlayer = null;
				player.pause(true);
			}
		} else if (prepared) {
			mediaPlayer.start();
			notifyUser(true);
		}
	}

	public synchronized void pause() {
		paused = true;
		try {
			// If the player can't pause in its current state, the notification is left in place.
			mediaPlayer.pause();
		} catch (Exception e) {
			return;
		}
		if (notManager != null) {
			notManager.cancel(NOTIFY_ID);
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mPlayer, int percent) {
		currentPlayer.setLoadProgress(percent);
	}

	@Override
	public void onCompletion(MediaPlayer mPlayer) {
		if (currentPlayer != null) {
			// stateOnly is true because the player has already stopped; only the view is reset.
			currentPlayer.pause(true);
			currentPlayer.setPlayProgress(0);
			// A track whose preparation failed ends here too; its next tap prepares it again.
			if (!prepared)
				currentPlayer = null;
		}
		if (notManager != null) {
			notManager.cancel(NOTIFY_ID);
		}
	}

	@Override
	public synchronized void onPrepared(MediaPlayer mp) {
		prepared = true;
		if (paused)
			return;
		mp.start();
		notifyUser(true);
	}

	private void notifyUser(boolean play) {
		// At most one notification exists under NOTIFY_ID; a new one replaces the old.
		if (notManager != null)
            notManager.cancel(NOTIFY_ID);
		String ns = Context.NOTIFICATION_SERVICE;
		notManager = (NotificationManager) context.getSystemService(ns);

		int icon = R.drawable.ic_audio;

		Intent notificationIntent = new Intent(context, MainScreen.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// PendingIntents are matched by action but not extras, and request code 0 with flags 0
		// reuses a match. A per-title action keeps another title's extras from being reused.
		notificationIntent.setAction(currentPlayer.getAudio().title);
		notificationIntent.putExtra("AUDIO", true);
		notificationIntent.putExtra("ARTIST", currentPlayer.getAudio().performer);
		notificationIntent.putExtra("TITLE", currentPlayer.getAudio().title);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		notification = new NotificationCompat.Builder(context)
				.setSmallIcon(icon)
				.setContentTitle(currentPlayer.getAudio().performer)
				.setContentText(currentPlayer.getAudio().title)
				.setContentIntent(contentIntent)
				.build();
		notManager.notify(NOTIFY_ID, notification);
	}
	
	@Override
	protected void finalize() throws Throwable {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			running = false;
		}
	}
	
	private class PositionUpdater implements Runnable{

		@Override
		public void run() {
			while (running) {
				// Under the manager's lock, so play can't reset the player between these calls.
				synchronized (AudioManager.this) {
					if (mediaPlayer.isPlaying()) {
						// Float division keeps the ratio from truncating to 0, e.g. 45000 of 180000
						// ms gives 25.
						currentPlayer.setPlayProgress((int)((float)mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration() * 100));
					}
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {}
			}
		}
		
	}

	public boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

}

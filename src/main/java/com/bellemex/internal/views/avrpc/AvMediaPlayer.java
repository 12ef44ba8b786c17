/*
 * Wraps one android MediaPlayer for a single url, tracks its lifecycle as PlayerState values, and
 * reports state changes, progress, buffering, metadata and errors through a WsVideoPlayerCallback.
 * An initiate method stores the callback and creates the player, which prepares asynchronously.
 * WSMediaListener.onPrepared then reports readiness and, if start() asked first, starts playback.
 * While playing, a MediaObserver thread polls the position four times a second and posts it to the
 * main looper, so progress and metadata callbacks run on the main thread. Audio focus is requested
 * on start and given up on pause, completion and cleanup.
 */
package com.bellemex.internal.views.avrpc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.TrackInfo;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;

import com.bellemex.internal.interfaces.MediaMetadataListener;
import com.bellemex.internal.media.MetadataExtractor;

import java.util.EnumSet;
import java.util.HashMap;

@SuppressLint("NewApi")
public class AvMediaPlayer {
	/**
	 * Receives all player events. Pass a non-null instance to an initiate method before start(),
	 * because createMediaPlayer and WSMediaListener call it without a null check.
	 */
	public interface WsVideoPlayerCallback {
		void onPrepared(MediaPlayer mp);
		void onInitiated(MediaPlayer mp);
		void onProgressChanged(double currentTime);
		void onPlayerStateChanged(PlayerState state);
		void onReadyStateChanged(ReadyState state);
		void onMediaError(int what, int extra);
		void onMediaStarting();
		void onMediaCompleted();
		void onMediaStopped();
		void onBufferingStarted();
		void onBufferingEnded();
		void onMetaDataAvailable(HashMap<String, Object> metadata);
	}

	private Context context;
	/**
	 * The MediaObserver thread reads this while other calls replace it or set it to null, so it is
	 * volatile.
	 */
	private volatile MediaPlayer mMediaPlayer;
	private Surface surface;
	/**
	 * Set when start() runs before the player is ready. onPrepared reads it, calls start() once
	 * and clears it.
	 */
	private boolean shouldPlayOnPrepared = false;
	private WSMediaListener mediaListener;
	private WsVideoPlayerCallback serviceCallback;
	private String url;
	private MediaObserver observer;
	/**
	 * MediaObserver polls this as a loop stop condition, so it is volatile. It stays null until
	 * the first changeState.
	 */
	private volatile PlayerState playerState;
	private boolean inForeground = false;
	private AudioManager audioManager;
	private static int AUDIOFOCUS_REQUEST_UNKNOWN = -1;
	/**
	 * Holds the result of the last requestAudioFocus. abandonAudioFocus releases focus only when
	 * this records a grant, and then resets it.
	 */
	private int audioFocusRequestResult = AUDIOFOCUS_REQUEST_UNKNOWN;
	private OnAudioFocusChangeListener afChangeListener;
	/**
	 * States from which start() calls MediaPlayer.start() directly. From STOPPED it prepares the
	 * player again instead, and a null player is created anew.
	 */
	EnumSet<PlayerState> playableState = EnumSet.of(PlayerState.PREPARED,
			PlayerState.PAUSED, PlayerState.FINISHED, PlayerState.CLOSED);

	public AvMediaPlayer(Context context) {
		this.context = context;
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * If url equals the stored one and a player exists, the player is only pointed at the new
	 * surface and onPrepared is reported at once. Any other url, including null, builds a new
	 * player, and that one reports onPrepared after asynchronous preparation.
	 */
	@SuppressLint("NewApi")
	public void initiatePlayerWithTextureSurface(Surface surface, String url, WsVideoPlayerCallback serviceCallback){
		this.serviceCallback = serviceCallback;
		this.surface = surface;

		// The same url reuses the existing player.
		if (url != null && url.equals(this.url)) {
			this.url = url;
			if (mMediaPlayer != null) {
				mMediaPlayer.setSurface(this.surface);
				serviceCallback.onPrepared(mMediaPlayer);
			} else {
				createMediaPlayer();
			}
		} else {
			this.url = url;
			createMediaPlayer();
		}
	}

	/**
	 * Reports WAITING and starts metadata extraction on a background thread before creating or
	 * reusing the player. While the state is WAITING, setSurface does not report onPrepared; the
	 * listener's onPrepared later moves the state to PREPARED.
	 */
	@SuppressLint("NewApi")
	public void initiatePlayerAudioOnly(String url, final WsVideoPlayerCallback serviceCallback){
		this.serviceCallback = serviceCallback;
		changeState(PlayerState.WAITING);
		sendMediaMetaData(url);
		if (url != this.url) {
			this.url = url;
			createMediaPlayer();
		} else {
			this.url = url;
			if (mMediaPlayer != null) {
				serviceCallback.onPrepared(mMediaPlayer);
			} else {
				createMediaPlayer();
			}
		}
	}

	/**
	 * MetadataExtractor runs on a new thread of its own. Its result goes to updateMetadata, which
	 * posts it to the main looper.
	 */
	private void sendMediaMetaData(String url) {
		Thread thread = new Thread(new MetadataExtractor(url, new MediaMetadataListener() {
			@Override
			public void onMetadataAvailable(HashMap<String, Object> metadata) {
				updateMetadata(metadata);
			}
		}));
		thread.start();
	}

	private void updateMetadata(final HashMap<String, Object> data) {
		// A new main-looper Handler is made on each call. The callback is checked for null when
		// the runnable runs, not when it is posted.
		Handler mainHandler = new Handler(context.getMainLooper());
		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				if (serviceCallback != null) {
					serviceCallback.onMetaDataAvailable(data);
				}
			}
		};
		mainHandler.post(myRunnable);
	}

	/**
	 * From STOPPED with a player, it prepares again and plays once prepared. From a playable
	 * state, it plays now, whether or not focus is granted. With no player, it builds one. With a
	 * player in any other state, such as PLAYING, BUFFERING, WAITING or ERROR, it does nothing.
	 */
	public void start() {
		if (playerState == PlayerState.STOPPED && mMediaPlayer != null) {
			changeState(PlayerState.BUFFERING);
			mMediaPlayer.prepareAsync();
			shouldPlayOnPrepared = true;
		} else if (mMediaPlayer != null && playableState.contains(playerState)){
			// The info listener is attached only here, so buffering events are reported only after
			// the first start.
			mMediaPlayer.setOnInfoListener(mediaListener);
			// A result of AUDIOFOCUS_REQUEST_UNKNOWN means the media has no audio
			// track. Playback starts either way, and the else branch drops any focus still held.
			audioFocusRequestResult = requestAudioFocus();
			if (audioFocusRequestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				mMediaPlayer.start();
				changeState(PlayerState.PLAYING);
				startThread();
				if (serviceCallback != null) {
					serviceCallback.onMediaStarting();
				}
			} else {
				abandonAudioFocus();
				mMediaPlayer.start();
				changeState(PlayerState.PLAYING);
				startThread();
				if (serviceCallback != null) {
					serviceCallback.onMediaStarting();
				}
			}
		} else if (mMediaPlayer == null) {
			// No player yet, or stop() released it: prepare one, and onPrepared starts it.
			createMediaPlayer();
			shouldPlayOnPrepared = true;
		}
	}

	/**
	 * Returns AUDIOFOCUS_REQUEST_UNKNOWN (-1) for media without an audio track. That value is none
	 * of the AudioManager request results, so start() takes the non-granted branch.
	 */
	private int requestAudioFocus() {
		if (!hasAudioTrack()) {
			return AUDIOFOCUS_REQUEST_UNKNOWN;
		}
		setAudioFocusChangeListener();
		// The listener pauses on AUDIOFOCUS_LOSS_TRANSIENT, keeping focus, and resumes on the
		// AUDIOFOCUS_GAIN that follows; every other focus change is ignored.
		return audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
	}

	/**
	 * The listener is built once and kept until abandonAudioFocus clears it, so repeated requests
	 * pass the same instance.
	 */
	private void setAudioFocusChangeListener() {
		if (afChangeListener == null) {
			afChangeListener = new OnAudioFocusChangeListener() {
				public void onAudioFocusChange(int focusChange) {
					if (focusChange == AudioManager.AUDIOFOCUS_GAIN && playerState == PlayerState.PAUSED) {
						mMediaPlayer.start();
						changeState(PlayerState.PLAYING);
						startThread();
						if (serviceCallback != null) {
							serviceCallback.onMediaStarting();
						}
					} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
						mMediaPlayer.pause();
						changeState(PlayerState.PAUSED);
						observer.cancel();
					}
				}
			};
		}
	}

	private void abandonAudioFocus() {
		if (audioFocusRequestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			audioManager.abandonAudioFocus(afChangeListener);
			afChangeListener = null;
			audioFocusRequestResult = AUDIOFOCUS_REQUEST_UNKNOWN;
		}
	}

	/**
	 * Scans the tracks and stops at the first audio track. It returns false for an empty track
	 * list.
	 */
	private boolean hasAudioTrack() {
		boolean result = false;
		TrackInfo[] tracks = mMediaPlayer.getTrackInfo();
		for (TrackInfo track : tracks) {
			if (track.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * All state writes go through here so that the callback sees each transition.
	 */
	private void changeState(PlayerState state){
		playerState = state;
		if (serviceCallback != null) {
			serviceCallback.onPlayerStateChanged(state);
		}
	}

	/**
	 * Pausing the player and abandoning focus happen only when a player exists. The observer is
	 * cancelled in every case, which stops progress posts.
	 */
	public void pause() {
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
			changeState(PlayerState.PAUSED);
			abandonAudioFocus();
		}

		if (observer != null) {
			observer.cancel();
		}
	}

	/**
	 * Does nothing without a player or when already STOPPED. doCleanUp releases the player, so a
	 * later start() creates a new one and plays it.
	 */
	void stop(){
		if (mMediaPlayer != null && playerState != PlayerState.STOPPED) {
			if (observer != null) {
				observer.cancel();
			}

			doCleanUp();
			changeState(PlayerState.STOPPED);

			if (serviceCallback != null) {
				serviceCallback.onMediaStopped();
			}
		}
	}

	/**
	 * The earlier observer is only flagged to stop, so it finishes its current round while the new
	 * one starts polling.
	 */
	private void startThread() {
		if (observer != null) {
			observer.cancel();
		}
		observer = new MediaObserver();
		new Thread(observer).start();
	}

	/**
	 * Polls every 250 ms while a player exists and the state is not STOPPED, FINISHED or ERROR. It
	 * posts the position in seconds, so 12345 ms becomes 12.345. An IllegalStateException from the
	 * player ends the loop.
	 */
	private class MediaObserver extends Thread {
		volatile boolean shouldStop = false;

		@Override
		public void run() {
			MediaPlayer player;
			// The player is read once a round, as stop() or onDestroy() may clear it meanwhile.
			while (!inForeground && (player = mMediaPlayer) != null && !shouldStop && 
					playerState != PlayerState.STOPPED && 
					playerState != PlayerState.FINISHED && 
					playerState != PlayerState.ERROR){
				try {
					updateProgress(player.getCurrentPosition() / 1000.0);
				} catch (IllegalStateException ex) {
					shouldStop = true;
					ex.printStackTrace();
				}
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		public void cancel(){
			shouldStop = true;
		}
	}

	/**
	 * Releases any earlier player first, then builds, configures and asynchronously prepares a new
	 * one for the stored url. A surface is attached only if it is present and valid. If
	 * setDataSource throws, for example on an unusable url, the exception is printed and
	 * mMediaPlayer is left set but unprepared, with no listeners, so no onPrepared follows.
	 */
	@SuppressLint("NewApi")
	private void createMediaPlayer() {
		serviceCallback.onReadyStateChanged(ReadyState.NOTHING);
		doCleanUp();
		try {
			mMediaPlayer = new MediaPlayer();
			mediaListener = new WSMediaListener();
			Uri uri = Uri.parse(url);
			mMediaPlayer.setDataSource(context, uri);
			if(surface != null && surface.isValid())
				mMediaPlayer.setSurface(surface);
			mMediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
			mMediaPlayer.setOnErrorListener(mediaListener);
			mMediaPlayer.setOnBufferingUpdateListener(mediaListener);
			mMediaPlayer.setOnCompletionListener(mediaListener);
			mMediaPlayer.setOnPreparedListener(mediaListener);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * One instance is created per player, and doCleanUp detaches it before that player is dropped.
	 */
	private class WSMediaListener implements MediaPlayer.OnCompletionListener,
	MediaPlayer.OnPreparedListener,
	MediaPlayer.OnBufferingUpdateListener,
	MediaPlayer.OnErrorListener,
	MediaPlayer.OnInfoListener{

		@Override
		public void onCompletion(MediaPlayer mp) {
			changeState(PlayerState.FINISHED);
			abandonAudioFocus();
			serviceCallback.onMediaCompleted();
		}

		@Override
		public void onPrepared(MediaPlayer mediaplayer) {
			changeState(PlayerState.PREPARED);
			serviceCallback.onReadyStateChanged(ReadyState.SOMETHING);
			serviceCallback.onPrepared(mMediaPlayer);
			if(shouldPlayOnPrepared){
				start();
				shouldPlayOnPrepared = false;
			}
		}

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {

		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			changeState(PlayerState.ERROR);
			onDestroy();
			serviceCallback.onMediaError(what, extra);
			return true;
		}

		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
				changeState(PlayerState.BUFFERING);
				serviceCallback.onBufferingStarted();
			} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
				serviceCallback.onBufferingEnded();
				changeState(PlayerState.PLAYING);
			} 
			return false;
		}
	}

	public MediaPlayer getMediaPlayer() {
		return mMediaPlayer;
	}

	/**
	 * Called from the MediaObserver thread. It posts to the main looper so that onProgressChanged
	 * runs on the main thread.
	 */
	public void updateProgress(final double progress) {
		Handler mainHandler = new Handler(context.getMainLooper());
		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				if (serviceCallback != null) {
					serviceCallback.onProgressChanged(progress);
				}
			}
		};
		mainHandler.post(myRunnable);
	}


	/**
	 * Releases the surface, then the player. The player state is left unchanged.
	 */
	public void onDestroy() {
		clearDisplay();
		doCleanUp();
	}

	/**
	 * Setting the field to null ends the observer loop on its next check and makes start() build a
	 * fresh player.
	 */
	private void doCleanUp() {
		if (mMediaPlayer != null) {
			abandonAudioFocus();
			try {
				mMediaPlayer.stop();
			} catch (IllegalStateException ex) {
				// A player in Error or still preparing cannot stop; reset() below serves there.
			}
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer.setOnErrorListener(null);
			mMediaPlayer.setOnBufferingUpdateListener(null);
			mMediaPlayer.setOnCompletionListener(null);
			mMediaPlayer.setOnPreparedListener(null);
			mMediaPlayer.setOnVideoSizeChangedListener(null);
			mMediaPlayer.setOnInfoListener(null);
			mMediaPlayer = null;
		}
	}

	/**
	 * Returns whole seconds, truncated, so 90500 ms gives 90. It requires a player.
	 */
	public int getDuration() {
		return mMediaPlayer.getDuration() / 1000;
	}

	/**
	 * Detaches the player from the surface before the surface is released.
	 */
	void clearDisplay() {
		if (mMediaPlayer != null) {
			mMediaPlayer.setDisplay(null);
			mMediaPlayer.setSurface(null);
		}

		if(surface != null){
			surface.release();
		}
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	/**
	 * Converts seconds to milliseconds, so 42 becomes 42000.
	 */
	public void setCurrentTime(int currentTime) {
		if (mMediaPlayer != null) {
			mMediaPlayer.seekTo(currentTime * 1000);
		}
	}

	/**
	 * Sets the system music stream volume, not the player's volume. The value is scaled onto the
	 * stream's steps and truncated, so 0.5 with a maximum of 15 gives 7. Values outside 0 to 1 are
	 * ignored, and flag 0 shows no volume UI.
	 */
	public void setVolume(float value) {
		if (value >= 0f && value <= 1.0f) {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int newVolume = (int) (value * maxVolume);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
		}
	}

	public void setState(PlayerState state) {
		changeState(state);
	}

	/**
	 * Reports onPrepared in any state except WAITING, even when no player exists, in which case
	 * the callback receives null.
	 */
	public void setSurface(Surface surface) {
		this.surface = surface;
		if (mMediaPlayer != null) {
			mMediaPlayer.setSurface(this.surface);
		}
		if (playerState != PlayerState.WAITING) {
			serviceCallback.onPrepared(mMediaPlayer);
		}
	}
}

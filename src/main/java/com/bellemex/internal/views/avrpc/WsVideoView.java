/*
 * A FrameLayout that plays video on a TextureView and overlays header, footer, play button and
 * buffering spinner built by VideoLayoutCreator. Clicks and touches are forwarded to a
 * VideoViewCallbacks listener. setVideoControlPanel and setMediaPlayer must be called before
 * initiate() and before any resize, because initiate ends by reading the panel flags and resizing
 * dereferences media. Placement comes from fractions of the web view size given to
 * updateFrameSize, and the texture is then letterboxed to the video's aspect ratio. Shared flags
 * (controllersHidden, animatingControls, isBuffering, controlsVisible) gate the slide/fade
 * animations, and onProgressChanged drives the close countdown, auto-hide, progress bar and time
 * label.
 */
package com.bellemex.internal.views.avrpc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellemex.internal.animation.AdAnimationController;
import com.bellemex.internal.util.ImageUtils;

import java.util.HashMap;
import java.util.Map;

public class WsVideoView extends FrameLayout
{

	// reference to context, media player and video controller instance
	private Context context;
	/**
	 * Supplies the underlying MediaPlayer for video dimensions and current position; it must be
	 * set before updateVideoSize or a click handler reads it.
	 */
	private AvMediaPlayer media;

	// view layers(container layer, video texture layer, controllers layer and
	// buffering layer)
	private TextureView textureView;
	RelativeLayout topControlBar;
	private RelativeLayout bottomBar;
	private ProgressBar spinner;
	private CustomProgressBar videoProgressBar;

	// controllers
	private ImageView playButton;
	private ImageView closeButton;
	private ImageView expandButton;
	private ImageView providerIcon;
	private LinearLayout bottomBarMaster;
	private TextView closableTextView;
	private TextView progressText;

	// States
	private boolean controlsVisible = true;
	/**
	 * The stored* fields are a snapshot taken by setContainerFullscreen and restored by
	 * setContainerStandardSize; width and height both zero means no snapshot has been taken.
	 */
	private int storedHeight;
	private int storedWidth;
	private float storedTranslationX;
	private float storedTranslationY;
	private ViewGroup.LayoutParams storedLayoutParams;
	/**
	 * Position and size as fractions of the web view, multiplied by webViewWidth/webViewheight in
	 * updateFrameSize().
	 */
	private double videoX;
	private double videoY;
	private double resizedWidth;
	private double resizedHeight;
	/**
	 * Becomes true as soon as a hide animation starts and false when a show starts, so
	 * ButtonHandler can toggle between the two.
	 */
	private boolean controllersHidden = false;
	/**
	 * Blocks a new slide animation until the running one's duration has elapsed.
	 */
	private boolean animatingControls;
	private PlayerState playerState;
	private AdAnimationController adAnimationController;
	/**
	 * Starts true, so the spinner shows and the play button stays hidden until setBuffering(false)
	 * is called.
	 */
	private boolean isBuffering = true;
	/**
	 * Cleared when a hide starts, so a delayed hide still pending from play() becomes a no-op.
	 */
	private boolean shouldAnimateAfterPlay = true;

	private Surface surface;

	// Dialog close listener
	private CloseDialogListener dialogCloseListener;
	private VideoTouchListener touchListener;

	private int webViewheight;
	private int webViewWidth;
	private TextView providerText;
	private String providerTextString;
	private String providerIconString;
	/**
	 * Seconds of playback before the close button may appear; 0 shows it from the start.
	 */
	private int closeDelay = 0;
	private VideoControlPanel videoControlPanel;

	private double videoHeight;
	/**
	 * Playback position in milliseconds at the last tap; onProgressChanged compares it with
	 * currentTime * 1000.
	 */
	private int userLastInteractionTime = 0;

	/**
	 * Assigned to this view in initiate so ButtonHandler can tell container taps from child taps,
	 * and so findViewById(VIDEO_VIEW_ID) resolves to this view itself.
	 */
	private static final int VIDEO_VIEW_ID = 234523;
	private static final long HIDE_CONTROLLERS_MILLISEC = 3000;

	/**
	 * videoTouched receives coordinates divided by the texture view's width and height;
	 * surfaceCreated receives a Surface wrapping the new texture.
	 */
	public interface VideoViewCallbacks
	{
		public void surfaceCreated(Surface surface);

		public void playClicked();

		public void pauseClicked();

		public void closeClicked();

		public void providerIconClicked();

		public void expandButtonClicked();

		public void videoTouched(float x, float y);

		public void surfaceDestroyed(SurfaceTexture surface);
	}

	// callbacks for all the clicks, touches and surface created/destroyed
	private VideoViewCallbacks videoViewCallbacks;

	/**
	 * The web view dimensions are kept to convert fractional geometry into pixels; no child views
	 * exist until initiate() runs.
	 */
	public WsVideoView(Context context, int webViewheight, int webViewWidth)
	{
		super(context);
		this.context = context;
		this.webViewheight = webViewheight;
		this.webViewWidth = webViewWidth;
		touchListener = new VideoTouchListener();
	}

	public void setListener(VideoViewCallbacks videoViewCallbacks)
	{
		this.videoViewCallbacks = videoViewCallbacks;
	}

	// Update current player state
	public void updatePlayerState(PlayerState playerState)
	{
		this.playerState = playerState;
	}

	public void setMediaPlayer(AvMediaPlayer mp)
	{
		this.media = mp;
	}

	public void setDialogCloseListener(CloseDialogListener listener)
	{
		dialogCloseListener = listener;
	}

	public void setVideoControlPanel(VideoControlPanel videoControlPanel)
	{
		this.videoControlPanel = videoControlPanel;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
	}

	// Initialize textureview and add touches
	public void initiate()
	{
		// Clears earlier children so a repeated initiate rebuilds the layers instead of stacking
		// duplicates.
		removeAllViews();
		setBackgroundColor(Color.BLACK);
		this.setFocusable(true);
		this.setClickable(true);
		this.setId(VIDEO_VIEW_ID);
		FrameLayout.LayoutParams parameters = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		parameters.gravity = Gravity.CENTER;
		// insert controllers views into main view container
		adAnimationController = new AdAnimationController();
		if (textureView != null)
		{
			textureView.destroyDrawingCache();
		}
		textureView = new TextureView(context);
		textureView.setLayoutParams(parameters);
		// Surface availability and touch events from the texture are routed to the inner listener
		// classes below.
		textureView.setSurfaceTextureListener(new TextureListener());
		textureView.setOnTouchListener(touchListener);
		addView(textureView);
		VideoLayoutCreator lc = new VideoLayoutCreator();
		addView(lc.createHeaderLayout(context));
		addView(lc.createFooterLayout(context));
		addView(lc.createPlayButton(context));
		addView(lc.createBufferLoading(context));
		// These lookups only succeed after the layouts above have been added as children.
		progressText = (TextView) findViewById(VideoLayoutCreator.PROGRESS_TEXT);
		playButton = (ImageView) findViewById(VideoLayoutCreator.PLAY_BUTTON_ID);
		// Hidden at first; respectAllControlsVisibility at the end decides the real visibility
		// from the panel flags and buffering state.
		playButton.setVisibility(View.GONE);
		ButtonHandler buttonhandler = new ButtonHandler();
		// Taps on the container itself arrive in ButtonHandler with VIDEO_VIEW_ID and toggle the
		// controls.
		setOnClickListener(buttonhandler);
		playButton.setOnClickListener(buttonhandler);
		videoProgressBar = (CustomProgressBar) findViewById(VideoLayoutCreator.SEEKBAR_ID);
		bottomBar = (RelativeLayout) findViewById(VideoLayoutCreator.RELATIVE_BOTTOM_ID);
		closableTextView = (TextView) findViewById(VideoLayoutCreator.CLOSE_TEXT_ID);
		bottomBarMaster = (LinearLayout) findViewById(VideoLayoutCreator.RELATIVE_BOTTOM_MASTER_ID);
		providerIcon = (ImageView) findViewById(VideoLayoutCreator.PROVIDER_ICON_ID);
		providerIcon.setOnClickListener(buttonhandler);
		providerText = (TextView) findViewById(VideoLayoutCreator.PROVIDER_TEXT_ID);
		providerText.setOnClickListener(buttonhandler);
		providerText.setText(providerTextString);
		spinner = (ProgressBar) findViewById(VideoLayoutCreator.PROGRESS_SPINNER_ID);
		if (providerTextString != null)
		{
			providerText.setText(providerTextString);
		}
		progressText.setOnClickListener(buttonhandler);
		closeButton = (ImageView) findViewById(VideoLayoutCreator.CLOSE_BUTTON_ID);
		closeButton.setOnClickListener(buttonhandler);
		expandButton = (ImageView) findViewById(VideoLayoutCreator.EXPAND_BUTTON);
		expandButton.setOnClickListener(buttonhandler);
		bringToFront();
		// Applies an icon source that setProvicerIcon stored before the views existed.
		if ((providerIconString != null)
				&& !providerIconString.equalsIgnoreCase(""))
		{
			ProviderImageGetter.fetchAndSetImage(providerIcon,
					providerIconString);
		}
		topControlBar = (RelativeLayout) findViewById(VideoLayoutCreator.RELATIVE_TOP_ID);
		respectAllControlsVisibility();
	}

	/**
	 * Applies every videoControlPanel flag to its control; videoControlPanel must be non-null
	 * here.
	 */
	private void respectAllControlsVisibility()
	{
		manageBufferingIndicatorVisibility();
		manageCloseButtonVisibiliy();
		manageControlsContainerVisibility();
		manageFullscreenButtonVisibility();
		managePlayPauseButtonVisibility();
		manageProgressBarVisibility();
		manageVideoTimeLabelVisibility();

	}

	/**
	 * Matches the parent (height capped to videoHeight when set) when no size snapshot exists or
	 * fullscreen is requested; otherwise restores the snapshot.
	 */
	public void setVideoHeightMatchParent(boolean fullscreen)
	{

		if ((storedWidth == 0 && storedHeight == 0) || fullscreen)
		{
			FrameLayout frame = (FrameLayout) findViewById(VIDEO_VIEW_ID);
			RelativeLayout.LayoutParams paramsRela = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			if (videoHeight != 0)
			{

				paramsRela.height = (int) videoHeight;
			}

			frame.setLayoutParams(paramsRela);
		} else
		{
			setContainerStandardSize();
		}
	}

	/**
	 * Runs only while controls are enabled, shown, idle and not buffering. It slides the bottom
	 * bar down by its own height and fades the play button. After 300 ms it hides the button, and
	 * after the slide duration it unlocks further animations.
	 */
	public void animateHideControlls()
	{
		if (!controllersHidden && controlsVisible && !animatingControls
				&& !isBuffering)
		{
			animatingControls = true;
			controllersHidden = true;
			// Cancels any pending auto-hide scheduled by play() so the hide is not triggered
			// twice.
			shouldAnimateAfterPlay = false;
			Map<String, String> animationParameters = new HashMap<String, String>();
			animationParameters.put("fromYDelta", String.valueOf(0));
			// For example, a 48 px bar slides from 0 to 48 px down, which moves it just out of
			// view.
			animationParameters.put("toYDelta",
					String.valueOf(bottomBar.getHeight()));
			Animation animate = adAnimationController.getAnimation(
					"verticalSlide", animationParameters);
			Animation fadeAnimation = adAnimationController.getAnimation(
					"fadeOut", null);
			bottomBarMaster.startAnimation(animate);

			if (canShowPlayPauseButton())
			{
				playButton.startAnimation(fadeAnimation);
			}

			// Handler() binds to the calling thread's looper, so this must be called on the UI
			// thread.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{

				@Override
				public void run()
				{
					// Re-checks the flag so a show that started before this callback keeps the
					// play button visible.
					if (controllersHidden)
					{
						playButton.setVisibility(View.GONE);
					}

				}
			}, 300);
			handler.postDelayed(new Runnable()
			{

				@Override
				public void run()
				{
					animatingControls = false;
					if (controllersHidden)
					{
						playButton.setVisibility(View.GONE);
					}

				}
			}, animate.getDuration());

		}

	}

	/**
	 * Reverse of the hide. It does not check isBuffering, and it shows the play button only when
	 * canShowPlayPauseButton allows it.
	 */
	public void animateShowControlls()
	{

		if (controllersHidden && controlsVisible && !animatingControls)
		{
			controllersHidden = false;
			animatingControls = true;
			Map<String, String> animationParameters = new HashMap<String, String>();
			animationParameters.put("fromYDelta",
					String.valueOf(bottomBar.getHeight()));
			animationParameters.put("toYDelta", String.valueOf(0));
			Animation animate = adAnimationController.getAnimation(
					"verticalSlide", animationParameters);
			Animation fadeAnimation = adAnimationController.getAnimation(
					"fadeIn", null);
			bottomBarMaster.startAnimation(animate);

			if (canShowPlayPauseButton())
			{
				playButton.startAnimation(fadeAnimation);
				// Set explicitly because the hide left the button GONE, and a fade alone would not
				// make it visible.
				playButton.setVisibility(View.VISIBLE);
			}
			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{

				@Override
				public void run()
				{
					animatingControls = false;

				}
			}, animate.getDuration());
		}
	}

	// show play icon
	public void pause()
	{
		playButton
				.setImageBitmap(ImageUtils.getImageBitMapData("newplayicon"));
	}

	// on play, start timer to hide controllers
	public void play()
	{
		Handler h = new Handler();
		playButton.setImageBitmap(ImageUtils
				.getImageBitMapData("newpauseicon"));
		shouldAnimateAfterPlay = true;
		h.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (shouldAnimateAfterPlay)
				{
					animateHideControlls();
				}
			}
		}, HIDE_CONTROLLERS_MILLISEC);
	}

	/**
	 * Changes only the icon and schedules no auto-hide.
	 */
	public void userInitiatedPlay()
	{
		playButton.setImageBitmap(ImageUtils
				.getImageBitMapData("newpauseicon"));
	}

	// on stop, show play icon and controllers
	public void stop()
	{
		animateShowControlls();
		playButton
				.setImageBitmap(ImageUtils.getImageBitMapData("newplayicon"));
		invalidate();
	}

	/**
	 * Needs storedLayoutParams from an earlier setContainerFullscreen call; it copies the stored
	 * width and height onto the current params.
	 */
	public void setContainerStandardSize()
	{
		ViewGroup.LayoutParams paramsRela = getLayoutParams();
		paramsRela.height = storedLayoutParams.height;
		paramsRela.width = storedLayoutParams.width;
		setLayoutParams(paramsRela);
		setTranslationY(storedTranslationY);
		setTranslationX(storedTranslationX);
		// restore the video size stored before going fullscreen
		updateVideoSize(storedWidth, storedHeight);

	}

	// maximize video container size
	public void setContainerFullscreen()
	{
		// Keeps the old params object, which is not modified afterwards because a new params
		// object replaces it below.
		storedLayoutParams = getLayoutParams();
		storedHeight = getHeight();
		storedWidth = getWidth();
		storedTranslationX = getTranslationX();
		storedTranslationY = getTranslationY();
		RelativeLayout.LayoutParams paramsRela = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		setLayoutParams(paramsRela);
		setTranslationX(0);
		setTranslationY(0);
	}

	// resize the texture view to fit the video into the frame size
	public void updateVideoSize(int frameWidth, int frameHeight)
	{
		MediaPlayer mediaPlayer = media.getMediaPlayer();
		// No player yet means no video dimensions, so the texture keeps its current size.
		if (mediaPlayer == null)
		{
			return;
		}
		float videoWidth = mediaPlayer.getVideoWidth();
		float videoHeight = mediaPlayer.getVideoHeight();
		float videoProportion = videoWidth / videoHeight;
		float framePropotions = (float) frameWidth / (float) frameHeight;
		int newWidth;
		int newHeight;
		float videoFrameScale;
		ViewGroup.LayoutParams lp = textureView.getLayoutParams();
		if (videoProportion > framePropotions)
		{
			videoFrameScale = (float) frameWidth / videoWidth;
			newWidth = (int) (videoWidth * videoFrameScale);
			newHeight = (int) (videoHeight * videoFrameScale);
		} else
		{
			videoFrameScale = (float) frameHeight / videoHeight;
			newWidth = (int) (videoWidth * videoFrameScale);
			newHeight = (int) (videoHeight * videoFrameScale);
		}
		lp.height = newHeight;
		lp.width = newWidth;
		textureView.setLayoutParams(lp);
	}

	/**
	 * Expects the keys width, height, x and y. In fullscreen the values are only stored and
	 * applied by a later updateFrameSize() call.
	 */
	public void updateFrameSize(Map<String, Number> data, boolean fullscreen)
	{
		resizedWidth = data.get("width").doubleValue();
		resizedHeight = data.get("height").doubleValue();
		videoX = data.get("x").doubleValue();
		videoY = data.get("y").doubleValue();

		if (!fullscreen)
		{
			updateFrameSize();
		}

	}

	/**
	 * Casts to RelativeLayout.LayoutParams, so the parent must be a RelativeLayout. For example,
	 * width 0.5 of a 1080 px web view gives 540 px, and x 0.25 gives translationX 270.
	 */
	public void updateFrameSize()
	{
		RelativeLayout.LayoutParams paramsRela = (RelativeLayout.LayoutParams) getLayoutParams();
		int videoViewNewheight = (int) (resizedHeight * webViewheight);
		int videoViewNewWidth = (int) (resizedWidth * webViewWidth);
		paramsRela.height = videoViewNewheight;
		paramsRela.width = videoViewNewWidth;
		setLayoutParams(paramsRela);
		int videoViewNewTranslationY = (int) (videoY * webViewheight);
		int videoViewNewTranslation = (int) (videoX * webViewWidth);

		setTranslationY(videoViewNewTranslationY);
		setTranslationX(videoViewNewTranslation);
		updateVideoSize(videoViewNewWidth, videoViewNewheight);
	}

	@Override
	public void requestLayout()
	{
		super.requestLayout();
	}

	// when media is prepared, update video size and duration, and show the
	// pause icon if already playing
	public void onServicePrepared(MediaPlayer mp)
	{
		// Fits the texture to the container's current size now that the player reports the video
		// dimensions.
		updateVideoSize(getWidth(), getHeight());
		videoProgressBar.setDuration(mp.getDuration());
		if (playerState == PlayerState.PLAYING)
		{
			playButton.setImageBitmap(ImageUtils
					.getImageBitMapData("newpauseicon"));
		}
	}

	// update close countdown, progress bar and time label
	public void onProgressChanged(double currentTime)
	{
		if (closeDelay - currentTime > 0)
		{
			if (closableTextView.getVisibility() != View.VISIBLE)
			{
				closableTextView.setVisibility(View.VISIBLE);
			}
			if (closeButton.getVisibility() == View.VISIBLE)
			{
				closeButton.setVisibility(View.GONE);
			}
			closableTextView.setText("Closable in: "
					+ (int) (closeDelay - currentTime));
		} else
		{
			if (closableTextView.getVisibility() == View.VISIBLE)
			{
				closableTextView.setVisibility(View.GONE);
			}
			// Once the delay has passed, the close button reappears only while controls are
			// enabled and the panel shows it, so a hidden control set stays hidden.
			if (closeButton.getVisibility() != View.VISIBLE && controlsVisible
					&& videoControlPanel.showCloseButton)
			{
				closeButton.setVisibility(View.VISIBLE);
			}
		}
		// userLastInteractionTime starts at 0, so the first hide attempt comes at 3 s of playback;
		// animateHideControlls ignores repeat calls once hidden.
		if (currentTime * 1000 >= userLastInteractionTime
				+ HIDE_CONTROLLERS_MILLISEC)
		{
			animateHideControlls();
		}
		videoProgressBar.setprogress(currentTime);
		// The cast binds before %, so 125.7 s gives 125 % 3600 / 60 = 2 minutes and 125 % 60 = 5
		// seconds, shown as " 2:05".
		int currentMinutes = (int) currentTime % 3600 / 60;
		int currentSeconds = (int) currentTime % 60;
		progressText.setText(String.format("%2d:%02d", currentMinutes,
				currentSeconds));

	}

	public void onServiceInitiated(MediaPlayer mp)
	{
	}

	// If visible then show all controls, otherwise hide all
	public void toggleControlsVisiblity(boolean visible)
	{
		controlsVisible = visible;
		if (visible)
		{
			bottomBarMaster.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.VISIBLE);
			closableTextView.setVisibility(View.VISIBLE);
			closeButton.setVisibility(View.VISIBLE);
			// Re-evaluates the spinner and play button so the button stays hidden while buffering.
			setBuffering(isBuffering);
		} else
		{
			bottomBarMaster.setVisibility(View.GONE);
			closeButton.setVisibility(View.GONE);
			closableTextView.setVisibility(View.GONE);
			playButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Wraps the SurfaceTexture in a Surface for the callbacks to render into; videoViewCallbacks
	 * must be set before the texture becomes available.
	 */
	@SuppressLint("NewApi")
	private class TextureListener implements TextureView.SurfaceTextureListener
	{

		@SuppressLint("NewApi")
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface,
				int width, int height)
		{
			WsVideoView.this.surface = new Surface(surface);
			videoViewCallbacks.surfaceCreated(WsVideoView.this.surface);
			if (dialogCloseListener != null)
			{
				dialogCloseListener.onTextureCreated();
			}
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
				int width, int height)
		{

		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface)
		{

		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
		{
			videoViewCallbacks.surfaceDestroyed(surface);
			// Returning false tells TextureView not to release the SurfaceTexture itself, leaving
			// that to the code that handles surfaceDestroyed.
			return false;
		}

	}

	/**
	 * onTextureCreated fires when the texture surface becomes available; nothing in this class
	 * calls onDialogClosed.
	 */
	public interface CloseDialogListener
	{
		public void onTextureCreated();

		public void onDialogClosed();
	}

	/**
	 * Dispatches by view id. The play button first reveals hidden controls, otherwise hides them
	 * when not playing, then pauses or plays by state. Any state not listed causes no playback
	 * call.
	 */
	private class ButtonHandler implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case VIDEO_VIEW_ID:
				updateUserInteractionTime();
				if (controllersHidden)
				{
					animateShowControlls();
				} else
				{
					animateHideControlls();
				}
				break;
			case VideoLayoutCreator.PLAY_BUTTON_ID:
				updateUserInteractionTime();
				if (controllersHidden)
				{
					animateShowControlls();
				} else
				{
					if (playerState != PlayerState.PLAYING)
					{
						animateHideControlls();
					}

				}
				if (playerState == PlayerState.PLAYING)
				{
					videoViewCallbacks.pauseClicked();
				} else if (playerState == PlayerState.PAUSED
						|| playerState == PlayerState.STOPPED
						|| playerState == PlayerState.PREPARED
						|| playerState == PlayerState.FINISHED)
				{
					videoViewCallbacks.playClicked();
				}
				break;
			case VideoLayoutCreator.CLOSE_BUTTON_ID:
				videoViewCallbacks.closeClicked();
				playButton.setImageBitmap(ImageUtils
						.getImageBitMapData("newplayicon"));
				// Resets the time label to " 0:00" after close, matching the format used in
				// onProgressChanged.
				progressText.setText(String.format("%2d:%02d", 0, 0));
				break;
			case VideoLayoutCreator.PROVIDER_ICON_ID:
				videoViewCallbacks.providerIconClicked();
				break;
			case VideoLayoutCreator.PROVIDER_TEXT_ID:
				Log.e("TAG", "Provider text clicked");
				videoViewCallbacks.providerIconClicked();
				break;
			case VideoLayoutCreator.EXPAND_BUTTON:
				videoViewCallbacks.expandButtonClicked();
				break;
			default:
			}
		}
	}

	/**
	 * Swaps the expand icon to minimize when fullscreen and back to expand otherwise.
	 */
	public void setFullscreenStatus(boolean fullscreenStatus)
	{
		if (fullscreenStatus)
		{
			expandButton.setImageBitmap(ImageUtils
					.getImageBitMapData("newminimizeicon"));
		} else
		{
			expandButton.setImageBitmap(ImageUtils
					.getImageBitMapData("newexpandicon"));
		}
	}

	public void manageFullscreenButtonVisibility()
	{
		if (videoControlPanel.showFullscreenButton)
		{
			expandButton.setVisibility(View.VISIBLE);
		} else
		{
			expandButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Stores the source for initiate to use and fetches immediately when the views already exist;
	 * once they do, the source must be non-null.
	 */
	public void setProvicerIcon(String providerIconSrc)
	{
		providerIconString = providerIconSrc;
		if ((providerIcon != null)
				&& !providerIconString.equalsIgnoreCase(""))
		{
			ProviderImageGetter.fetchAndSetImage(providerIcon,
					providerIconString);
		}
	}

	/**
	 * Reports the touch as a fraction of the texture size, so (270,150) on 540x300 becomes
	 * (0.5,0.5). It returns false so the event continues to other handlers.
	 */
	private class VideoTouchListener implements OnTouchListener
	{
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			float xPoint = event.getX();
			float yPoint = event.getY();
			videoViewCallbacks.videoTouched(xPoint / v.getWidth(), yPoint
					/ v.getHeight());
			return false;
		}
	}

	public void setClosableDelay(int close_delay)
	{
		closeDelay = close_delay;
	}

	/**
	 * Stored for initiate and applied immediately if the text view already exists.
	 */
	public void setTitle(String text)
	{
		providerTextString = text;
		if (providerText != null)
		{
			providerText.setText(text);
		}
	}

	public void setVideoHeight(int height)
	{
		videoHeight = height;
	}

	/**
	 * Records the playback position in milliseconds so auto-hide counts 3 s from this tap; without
	 * a player the previous value is kept.
	 */
	private void updateUserInteractionTime()
	{
		if (media != null && media.getMediaPlayer() != null)
		{
			MediaPlayer mediaPlayer = media.getMediaPlayer();
			userLastInteractionTime = mediaPlayer.getCurrentPosition();
		}
	}

	/**
	 * The spinner and play button predicates are mutually exclusive through isBuffering, and both
	 * require the controls container flag.
	 */
	private boolean canShowBufferIndicator()
	{
		return videoControlPanel.showBufferingIndicator
				&& videoControlPanel.showControlsContainer && isBuffering;
	}

	private boolean canShowPlayPauseButton()
	{
		return videoControlPanel.showPlayPauseButton
				&& videoControlPanel.showControlsContainer && !isBuffering;
	}

	private boolean canShowProgressBar()
	{
		return videoControlPanel.showProgressBar
				&& videoControlPanel.showControlsContainer;
	}

	/**
	 * When buffering ends, the play button returns only if controls are enabled and not slid away.
	 */
	public void setBuffering(boolean buffering)
	{
		isBuffering = buffering;
		if (buffering)
		{
			manageBufferingIndicatorVisibility();
			playButton.setVisibility(View.GONE);
		} else
		{
			spinner.setVisibility(View.GONE);
			if (controlsVisible && !controllersHidden)
			{
				managePlayPauseButtonVisibility();
			}

		}
	}

	public void managePlayPauseButtonVisibility()
	{
		if (canShowPlayPauseButton())
		{
			playButton.setVisibility(View.VISIBLE);
		} else
		{
			playButton.setVisibility(View.GONE);
		}
	}

	public void manageBufferingIndicatorVisibility()
	{
		if (canShowBufferIndicator())
		{
			spinner.setVisibility(View.VISIBLE);
		} else
		{
			spinner.setVisibility(View.GONE);
		}
	}

	public void manageProgressBarVisibility()
	{
		if (canShowProgressBar())
		{
			videoProgressBar.setVisibility(View.VISIBLE);
		} else
		{
			videoProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Master switch: when off it hides every control, and when on it lets each individual flag
	 * decide.
	 */
	public void manageControlsContainerVisibility()
	{
		if (videoControlPanel.showControlsContainer)
		{
			topControlBar.setVisibility(View.VISIBLE);
			bottomBarMaster.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.VISIBLE);
			managePlayPauseButtonVisibility();
			manageBufferingIndicatorVisibility();
			manageProgressBarVisibility();
		} else
		{
			topControlBar.setVisibility(View.GONE);
			bottomBarMaster.setVisibility(View.GONE);
			bottomBar.setVisibility(View.GONE);
			playButton.setVisibility(View.GONE);
			spinner.setVisibility(View.GONE);
			videoProgressBar.setVisibility(View.GONE);

		}
	}

	public void showProviderText(boolean showProviderText)
	{
		if (showProviderText)
		{
			providerText.setVisibility(View.VISIBLE);
		} else
		{
			providerText.setVisibility(View.GONE);
		}
	}

	public void showProviderIcon(boolean showProviderIcon)
	{
		if (showProviderIcon)
		{
			providerIcon.setVisibility(View.VISIBLE);
		} else
		{
			providerIcon.setVisibility(View.GONE);
		}
	}

	public void manageCloseButtonVisibiliy()
	{
		if (videoControlPanel.showCloseButton)
		{
			closeButton.setVisibility(View.VISIBLE);
		} else
		{
			closeButton.setVisibility(View.GONE);
		}
	}

	public void manageVideoTimeLabelVisibility()
	{
		if (videoControlPanel.showVideoTimeLabel)
		{
			progressText.setVisibility(View.VISIBLE);
		} else
		{
			progressText.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the play icon so the next tap replays.
	 */
	public void updateVideoViewOnMediaCompleted()
	{
		playButton.setImageBitmap(ImageUtils
				.getImageBitMapData("newplayicon"));

	}
}

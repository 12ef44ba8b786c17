package com.bellemex.internal.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.bellemex.internal.animation.AdAnimationController;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.interfaces.AdMediaPlayerListener;
import com.bellemex.internal.interfaces.ScreenLockListener;
import com.bellemex.internal.managers.ModalWindowManager;
import com.bellemex.internal.managers.WSNotificationManager;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.ImageUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * The video view uses the native media player to play the video.
 * The video view user interface has three components in its footer:
 * <ul>
 * <li>maximize/minimize button</li>
 * <li>logo</li>
 * <li>Pause/Play button</li>
 * </ul>
 * <p>
 * <b>maximize :</b>
 * <p>
 * The maximize button allows the user to enlarge/shrink the video window to
 * the content display size.
 * <p>
 * <b>logo : </b>
 * <p>
 * On click, it opens the vendor homepage in the default browser.
 * <p>
 * <b>Pause/Play button:</b>
 * <p>
 * Default mode is playing. You can pause and resume the video by clicking this
 * button or by touching the video.
 */
public final class AdVideoView extends RelativeLayout
{

	// general UI constants
	private static final int	DEFAULT_CONTROL_BAR_HEIGHT		= 44;

	private static final int	DEFAULT_BUTTON_WIDTH			= 60;

	private static final int	DEFAUL_MARGIN_20				= 20;

	private static final int	DEFAUL_MARGIN_0					= 0;

	private static final int	DEFAULT_TEXT_SIZE				= 16;

	private static final int	SECOND_TO_MILISECOND_CONVERSION_UNIT	= 1000;

	private static final int	DEFAULT_VEDIO_HEIGHT			= 0;

	private static final int	DEFAULT_PROGRESS				= 10;

	// time settings ( in milisec)
	private static final int	MESSAGE_DELAY_7000				= 7000;

	private static final int	MESSAGE_DELAY_4000				= 4000;

	private static final int	MESSAGE_DELAY_3000				= 3000;

	private static final int	MESSAGE_DELAY_1000				= 1000;

	// for control bar fading out effect
	private static final int	FADE_OUT						= 1;

	// for update remaining time message
	private static final int	SHOW_TIME_PROGRESS				= 2;

	// for showing up close button when video get to 4 seconds
	private static final int	SHOW_CLOSE						= 3;

	private Context				videoContext;

	private VideoView			videoView;

	private AdMediaPlayerListener	adMediaHandler;

	private boolean				isClosable						= false;

	private ImageButton			closeButton, logoButton, playButton, maximizeButton;

	private TextView			txtRemainingTime;

	private RelativeLayout		rlVideoHeader, rlVideoFooter;

	private ProgressBar			progressBar;

	private int					currentPosition;

	private Handler				uiHandler;

	private int					videoOrientation				= Configuration.ORIENTATION_PORTRAIT;

	private WSNotificationManager	notificationManager;

	private int					fullScreenHeight;

	private int					videoWidth;

	private int					videoHeight;

	private boolean				isMaximized						= false;

	private boolean				isBuffering						= false;

	private int					videoDuration					= 0;

	private DeviceInfo			deviceInfo;

	private ScreenLockListener		screenLockObject				= null;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param deviceInfo
	 */
	public AdVideoView(Context context, DeviceInfo deviceInfo)
	{
		super(context, null);
		videoContext = context;
		this.deviceInfo = deviceInfo;
		initVideoView();
	}

	/**
	 * Initialise the video view UI components as following:
	 * <ol>
	 * <li>Set up the video view layout</li>
	 * <li>Initialize video handler</li>
	 * <li>Create the main video view component</li>
	 * <li>Create the video view header and footer layouts</li>
	 * <li>Retrieve current screen orientation</li>
	 * <li>Register UI components events</li>
	 * </ol>
	 */
	private void initVideoView()
	{

		// A height of 0 keeps the view from taking any space until start() applies the video size.
		LayoutParams rlVideoViewParams = new LayoutParams(LayoutParams.FILL_PARENT, DEFAULT_VEDIO_HEIGHT);
		rlVideoViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		rlVideoViewParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

		setLayoutParams(rlVideoViewParams);

		setBackgroundColor(Color.BLACK);

		initVideoHandler();
		// The video view is added first so the header, progress holder and footer added after it
		// are drawn on top of it.
		createVideoView();
		createHeaderLayout();
		createFooterLayout();
		// Orientation is read once here and not updated later; hideControlBar decides on this
		// stored value.
		videoOrientation = videoContext.getResources().getConfiguration().orientation;
		registerEvents();

	}

	/**
	 * 
	 * The functionality of this handler is to handle the UI controls
	 */
	private void initVideoHandler()
	{
		// The handler binds to the looper of the thread that constructs this view, so the view
		// must be built on the main thread for every posted UI task to run there; stop() relies on
		// this when it posts from other threads.
		uiHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case FADE_OUT:
						// hide control bar on handler
						hideControlBar();
						break;
					case SHOW_TIME_PROGRESS:
						// The progress loop re-posts itself every second only while the video
						// plays, so it ends by itself once playback pauses or completes.
						// doPauseResume and onPrepared restart it by sending the first message.
						if(videoView.isPlaying())
						{
							updateRemainingTime();
							sendMessageDelayed(obtainMessage(SHOW_TIME_PROGRESS), MESSAGE_DELAY_1000);
						}
						break;

					case SHOW_CLOSE:
						showCloseButton();
						break;

					default:
						break;
				}
			}
		};
	}

	/**
	 * to init the notification manager
	 * @param uuid
	 * @param sid
	 * @param reqId
	 * @param adId
	 * @param mediaName
	 * @param isRegulatedModeEnabled
	 */
	public void initNotificationManager(String uuid, String sid, String reqId, String adId,
			String mediaName, boolean isRegulatedModeEnabled) {
		notificationManager = new WSNotificationManager(uuid, sid, reqId, adId, mediaName,
				isRegulatedModeEnabled);
	}

	/**
	 * Create the video view header layout, the header holds both the close
	 * button and the time progress as following
	 * <ol>
	 * <li>Create the header layout as a relative layout</li>
	 * <li>Set up layout parameters</li>
	 * <li>Set up header background</li>
	 * <li>Create the close button</li>
	 * <li>Create the time progress view</li>
	 * <li>Add both elements to the header layout</li>
	 * <li>Create the progress bar holder</li>
	 * <li>Add header layout to the video view</li>
	 * </ol>
	 */
	private void createHeaderLayout()
	{
		rlVideoHeader = new RelativeLayout(videoContext);

		LayoutParams rlVideoHeaderParams = new LayoutParams(LayoutParams.FILL_PARENT, IOUtils.getDpToPix(videoContext,
			DEFAULT_CONTROL_BAR_HEIGHT));
		rlVideoHeaderParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		rlVideoHeader.setLayoutParams(rlVideoHeaderParams);
		rlVideoHeader.setBackgroundDrawable(new BitmapDrawable(videoContext.getResources(), ImageUtils
			.getImageBitMapData("videoViewControlbarBackground")));

		createCloseButton();
		createTxtRemainingTime();

		// add close button to header layout
		rlVideoHeader.addView(closeButton);
		// add txtRemainingTime to header layout
		rlVideoHeader.addView(txtRemainingTime);

		// The progress holder is added to this view before the header, so it sits above the video
		// but under the header and footer.
		creatProgressBarHolder();

		addView(rlVideoHeader);

	}

	/**
	 * create the video view centered in this view, register the media player
	 * listeners and keep it invisible until playback starts
	 */
	private void createVideoView()
	{
		videoView = new VideoView(videoContext);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		videoView.setLayoutParams(params);
		videoView.setClickable(true);
		videoView.setOnPreparedListener(new AdVideoViewOnPreparedListener());
		videoView.setOnCompletionListener(new AdVideoViewOnCompletionListener());

		videoView.setOnErrorListener(new AdVideoViewOnErrorListener());

		videoView.setOnTouchListener(new AdVideoViewOnTouchListener());

		// Older platform versions need a push-buffer surface for video output; later versions
		// choose the surface type themselves.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			videoView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		// Kept invisible until start() sets a source, and hidden again on stop, completion or
		// error.
		videoView.setVisibility(View.INVISIBLE);

		addView(videoView);
	}

	/**
	 * Create the video view footer as following:
	 * <ol>
	 * <li>Create the footer layout as a relative layout</li>
	 * <li>Set up layout parameters</li>
	 * <li>Set up footer background</li>
	 * <li>Create logo</li>
	 * <li>Create the play button</li>
	 * <li>Create the maximize/minimize button</li>
	 * <li>Add the three graphical elements to the preceding footer layout</li>
	 * <li>Add the footer layout to the video view</li>
	 * </ol>
	 * 
	 */
	private void createFooterLayout()
	{
		rlVideoFooter = new RelativeLayout(videoContext);
		RelativeLayout.LayoutParams rlVideoFooterParams = new LayoutParams(LayoutParams.FILL_PARENT, IOUtils.getDpToPix(videoContext,
			DEFAULT_CONTROL_BAR_HEIGHT));

		rlVideoFooterParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlVideoFooter.setLayoutParams(rlVideoFooterParams);
		rlVideoFooter.setBackgroundDrawable(new BitmapDrawable(videoContext.getResources(), ImageUtils
			.getImageBitMapData("videoViewControlbarBackground")));

		// create logo button
		createLogoButton();

		// create play button
		createPlayButton();

		// create maximize/minimize button
		createMaximizeButton();

		// add custom play button to footer layout
		rlVideoFooter.addView(playButton);

		// add logo button to footer layout
		rlVideoFooter.addView(logoButton);

		// add maximize/minimize button to footer layout
		rlVideoFooter.addView(maximizeButton);

		addView(rlVideoFooter);
	}

	/**
	 * Create the close button
	 * <ol>
	 * <li>create image button with setting layout parameters</li>
	 * <li>Align close button to the right (on header layout)</li>
	 * <li>Center close button vertically to parent</li>
	 * <li>Load close button state from the SDK resource dir</li>
	 * <li>Make it invisible</li>
	 * </ol>
	 */
	private void createCloseButton()
	{
		closeButton = new ImageButton(videoContext);
		// Align close button to the right and center it vertically

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(IOUtils.getDpToPix(videoContext,
			DEFAULT_BUTTON_WIDTH), IOUtils.getDpToPix(videoContext, DEFAULT_CONTROL_BAR_HEIGHT));

		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

		closeButton.setLayoutParams(params);

		// load close button state from the SDK resource dir
		closeButton.setBackgroundDrawable(ImageUtils.getSelector(videoContext, "activeClose", "pressedClose", "inactiveClose"));

		// hide close button until the ad can be closed
		closeButton.setVisibility(View.INVISIBLE);

	}

	/**
	 * Create the progress time view as follwoing
	 * <ol>
	 * <li>Create the progress time view as a text view</li>
	 * <li>Align progress time view to the left (on header layout), center it
	 * vertically to parent and add left margin to it</li>
	 * <li>hide the close button</li>
	 * </ol>
	 */
	private void createTxtRemainingTime()
	{
		txtRemainingTime = new TextView(videoContext);

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		// Margins are given in raw pixels, while the button and bar sizes go through getDpToPix.
		params.setMargins(DEFAUL_MARGIN_20, DEFAUL_MARGIN_0, DEFAUL_MARGIN_0, DEFAUL_MARGIN_0);
		txtRemainingTime.setLayoutParams(params);
		txtRemainingTime.setTextSize(DEFAULT_TEXT_SIZE);
		txtRemainingTime.setTextColor(Color.WHITE);
		txtRemainingTime.setTypeface(null, Typeface.BOLD);
		txtRemainingTime.setText("");

		// hide close button until the ad can be closed
		closeButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Create the logo button
	 * <ol>
	 * <li>create image button with setting layout parameters</li>
	 * <li>add button right margin</li>
	 * <li>Align logo button to the left (on footer layout)</li>
	 * <li>Center logo button vertically to parent</li>
	 * <li>Load logo button state from the SDK resource dir</li>
	 * </ol>
	 */
	private void createLogoButton()
	{
		logoButton = new ImageButton(videoContext);
		// Align logo button to the left and center it vertically
		LayoutParams params = new LayoutParams(IOUtils.getDpToPix(videoContext,
			DEFAULT_BUTTON_WIDTH), IOUtils.getDpToPix(videoContext, DEFAULT_CONTROL_BAR_HEIGHT));
		params.setMargins(DEFAUL_MARGIN_0, DEFAUL_MARGIN_0, DEFAUL_MARGIN_20, DEFAUL_MARGIN_0);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		logoButton.setLayoutParams(params);
		logoButton.setBackgroundDrawable(ImageUtils.getSelector(videoContext, "activeWidespacelogo", "pressedWidespacelogo",
			"inactiveWidespacelogo"));

	}

	/**
	 * Create the play button
	 * <ol>
	 * <li>create image button with setting layout parameters</li>
	 * <li>Align the play button to center of footer layout</li>
	 * <li>Load play button state from the SDK resource dir</li>
	 * </ol>
	 */
	private void createPlayButton()
	{
		playButton = new ImageButton(videoContext);
		// center the play button in the footer

		LayoutParams params = new LayoutParams(IOUtils.getDpToPix(videoContext,
			DEFAULT_BUTTON_WIDTH), IOUtils.getDpToPix(videoContext, DEFAULT_CONTROL_BAR_HEIGHT));
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		playButton.setLayoutParams(params);
		playButton.setBackgroundDrawable(ImageUtils.getSelector(videoContext, "activePlay", "pressedPlay", "inactivePlay"));
	}

	/**
	 * Create the maximize/ minimize button
	 * <ol>
	 * <li>create image button with setting layout parameters</li>
	 * <li>Align maximize/minimize button to the right (on footer layout)</li>
	 * <li>Center maximize/minimize button vertically to parent</li>
	 * <li>Load maximize/minimize button state from the SDK resource dir</li>
	 * </ol>
	 */
	private void createMaximizeButton()
	{
		maximizeButton = new ImageButton(videoContext);
		// Align maximize button to the right and center it vertically

		LayoutParams params = new LayoutParams(IOUtils.getDpToPix(videoContext, DEFAULT_BUTTON_WIDTH), IOUtils
			.getDpToPix(videoContext, DEFAULT_CONTROL_BAR_HEIGHT));
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		maximizeButton.setLayoutParams(params);

		maximizeButton.setBackgroundDrawable(ImageUtils
			.getSelector(videoContext, "activeMaximize", "pressedMaximize", "inactiveMaximize"));
	}

	/**
	 * Create a transparent holder centered in this view that contains the
	 * progress bar, and add it to this view.
	 */
	private void creatProgressBarHolder()
	{
		RelativeLayout rlProgressbar = new RelativeLayout(videoContext);

		LayoutParams rlProgressbarParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
			LayoutParams.WRAP_CONTENT);
		rlProgressbarParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		rlProgressbar.setLayoutParams(rlProgressbarParams);

		rlProgressbar.setBackgroundColor(Color.TRANSPARENT);

		rlProgressbar.addView(createProgressBar());

		addView(rlProgressbar);
	}

	/**
	 * Create the progress bar view
	 * <ol>
	 * <li>Create the progress bar view as a regular progress bar</li>
	 * <li>Align the progress bar to center of the parent</li>
	 * <li>Make it invisible</li>
	 * </ol>
	 * 
	 * @return the created progress bar
	 */
	private ProgressBar createProgressBar()
	{
		progressBar = new ProgressBar(videoContext, null, android.R.attr.progressBarStyle);

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		progressBar.setLayoutParams(params);
		progressBar.setVisibility(View.INVISIBLE);
		return progressBar;
	}

	/**
	 * register the events for all the UI components as following:
	 * <ol>
	 * <li>Register play button click listener</li>
	 * <li>Register close button click listener</li>
	 * <li>Register maximize/minimize button click listener</li>
	 * <li>Register logo button click listener</li>
	 * </ol>
	 */
	private void registerEvents()
	{
		playButton.setOnClickListener(new OnClickListener()
		{

			public void onClick(View v)
			{
				playVideoTask();
			}
		});

		closeButton.setOnClickListener(new OnClickListener()
		{

			public void onClick(View v)
			{
				closeVideoTask();

			}
		});

		maximizeButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				maximizeVideoTask();

			}
		});

		logoButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				redirectToBelleMex();
			}
		});
	}

	/**
	 * Do pause / resume, when video get paused, we show the control bar, when it
	 * get resumed, we schedule the control bar to fade out
	 */
	private void playVideoTask()
	{
		uiHandler.post(new Runnable()
		{
			public void run()
			{
				doPauseResume();
			}

		});
	}

	/**
	 * toggle play pause.
	 */
	private void doPauseResume()
	{

		if(videoView.isPlaying())
		{
			uiHandler.removeMessages(SHOW_TIME_PROGRESS);
			uiHandler.removeMessages(FADE_OUT);

			// The position is saved before pausing so that resume can seek back to it.
			// resetPlayButton sets it to 0 after completion, so the next play starts from the
			// beginning.
			currentPosition = videoView.getCurrentPosition();
			showControlBar();
			videoView.pause();
			notifyVideoStoppedByUser(currentPosition);
			hideProgressBar();

		}
		else
		{
			// On resume, playback is sought back to the saved position before starting again.
			videoView.seekTo(currentPosition);
			videoView.start();
			// Any pending fade-out is dropped so that only one 3 s hide is queued after resuming.
			uiHandler.removeMessages(FADE_OUT);
			uiHandler.sendEmptyMessageDelayed(FADE_OUT, MESSAGE_DELAY_3000);
			// send message to show progress
			uiHandler.sendEmptyMessage(SHOW_TIME_PROGRESS);
		}

		updatePlayPauseButtonState();
	}

	/**
	 * Update play / pause button on stope / playing
	 */
	private void updatePlayPauseButtonState()
	{
		// change button label
		if(videoView.isPlaying())
		{

			playButton.setBackgroundDrawable(ImageUtils
				.getSelector(videoContext, "activePause", "pressedPause", "inactivePause"));
		}
		else
		{
			playButton.setBackgroundDrawable(ImageUtils.getSelector(videoContext, "activePlay", "pressedPlay", "inactivePlay"));
		}
	}

	/**
	 * Toggle between maximized and minimized video
	 */
	private void doMaximizeMinimize()
	{
		if(!isMaximized)
		{
			isMaximized = true;

			// When maximized, the view takes the content display size reported by deviceInfo;
			// minimizing restores the size passed to start().
			RelativeLayout.LayoutParams lt = new LayoutParams(deviceInfo.getContentDisplayWidth(), deviceInfo
				.getContentDisplayHeight());

			setLayoutParams(lt);

			requestLayout();

			// Marks the view as a modal window; the matching dismissal happens on minimize, stop
			// or completion.
			ModalWindowManager.getInstance().onModalPresenting();
		}
		else
		{
			isMaximized = false;

			RelativeLayout.LayoutParams lt = new LayoutParams(videoWidth, videoHeight);
			lt.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			lt.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

			setLayoutParams(lt);

			requestLayout();

			ModalWindowManager.getInstance().onModalDismissed();
		}
		updateMaximizeMinimizeButtonState();
	}

	/**
	 * Update the maximize button state on maximize/ minimize button click
	 * event.
	 */
	private void updateMaximizeMinimizeButtonState()
	{
		if(isMaximized)
		{
			maximizeButton
				.setBackgroundDrawable(ImageUtils.getSelector(videoContext, "activeMinimize", "pressedMinimize", "inactiveMinimize"));

		}
		else
		{
			maximizeButton
				.setBackgroundDrawable(ImageUtils.getSelector(videoContext, "activeMaximize", "pressedMaximize", "inactiveMaximize"));

		}
	}

	/**
	 * Clean and close the video
	 */
	private void closeVideoTask()
	{
		uiHandler.post(new Runnable()
		{
			public void run()
			{
				stop();
			}

		});
	}

	/**
	 * Maximize / Minimize the video
	 */
	private void maximizeVideoTask()
	{
		uiHandler.post(new Runnable()
		{
			public void run()
			{
				doMaximizeMinimize();
			}

		});
	}

	/**
	 * This method will open the vendor site in case of user click on logo
	 * button in the video view.
	 */
	private void redirectToBelleMex()
	{
		uiHandler.post(new Runnable()
		{
			public void run()
			{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.adnetwork.example"));
				videoContext.startActivity(browserIntent);
			}
		});
	}

	/**
	 * Update the remaining time view
	 */
	private void updateRemainingTime()
	{
		uiHandler.post(new Runnable()
		{
			public void run()
			{
				updateRemainingTimeTask();
			}

		});
	}

	/**
	 * Reflect the remaining time text based on the required close delay .
	 */
	private void updateRemainingTimeTask()
	{
		if(isClosable)
		{
			// Integer division truncates, so the countdown shows whole seconds left before 4 s of
			// playback. At 2500 ms this gives (4000 - 2500) / 1000 = 1, shown as "1 sec"; at 3200
			// ms it gives 0.
			int position = (MESSAGE_DELAY_4000 - videoView.getCurrentPosition()) / SECOND_TO_MILISECOND_CONVERSION_UNIT;
			txtRemainingTime.setText("Video can be closed in " + position + " sec");
			// Once the countdown drops below one second, the text is replaced in the same call, so
			// "0 sec" is never left on screen. SHOW_CLOSE is then sent on every later tick, which
			// is harmless because showing the button twice changes nothing.
			if(position < 1)
			{
				position = (videoView.getDuration() - videoView.getCurrentPosition())
					/ SECOND_TO_MILISECOND_CONVERSION_UNIT;
				SimpleDateFormat format = new SimpleDateFormat("mm:ss");
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				txtRemainingTime.setText("" + format.format(position * SECOND_TO_MILISECOND_CONVERSION_UNIT));
				uiHandler.sendEmptyMessage(SHOW_CLOSE);
			}
		}
		else
		{
			// Example: duration 30000 ms and position 12500 ms give (30000 - 12500) / 1000 = 17,
			// formatted from 17000 ms as "00:17".
			int position = (videoView.getDuration() - videoView.getCurrentPosition()) / SECOND_TO_MILISECOND_CONVERSION_UNIT;
			SimpleDateFormat format = new SimpleDateFormat("mm:ss");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			txtRemainingTime.setText("" + format.format(position * SECOND_TO_MILISECOND_CONVERSION_UNIT));
		}
	}

	// Show close button
	private void showCloseButton()
	{
		uiHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				closeButton.setVisibility(View.VISIBLE);
			}

		});

	}

	/**
	 * Show the progress bar
	 * <ol>
	 * <li>make progress bar visible</li>
	 * <li>Show it on the top of all other components</li>
	 * <li>Set the progress value to the default progress value</li>
	 * </ol>
	 */
	private void showProgressBar()
	{
		uiHandler.post(new Runnable()
		{
			public void run()
			{
				progressBar.setVisibility(View.VISIBLE);
				progressBar.bringToFront();
				progressBar.setProgress(DEFAULT_PROGRESS);

			}
		});

	}

	/**
	 * Hide the progress bar making it gone
	 */
	private void hideProgressBar()
	{
		uiHandler.post(new Runnable()
		{
			public void run()
			{
				if(progressBar != null)
				{
					progressBar.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Show the control bar, this method does'nt check the relativity of the
	 * current orientation mode, that is handled form the caller flows.
	 * <ol>
	 * <li>if the footer layout is not null and its visibility is INVISIBLE</li>
	 * <li>Enable the buttons</li>
	 * <li>Slide the footer and header back in using slideBar method</li>
	 * </ol>
	 */
	private void showControlBar()
	{
		uiHandler.post(new Runnable()
		{
			public void run()
			{
				// Acts only when the footer is INVISIBLE, which is the state slideBar leaves after
				// hiding, so repeated calls while the bars are shown do nothing.
				if(rlVideoFooter != null && rlVideoFooter.getVisibility() == View.INVISIBLE)
				{
					// enable the buttons again now that they are shown
					setButtonState(true);
					// Footer slides up from its own height to 0 and header slides down from minus
					// its height to 0; both end at their laid-out position.
					slideBar(rlVideoFooter, View.VISIBLE, rlVideoFooter.getHeight(), DEFAULT_VEDIO_HEIGHT);
					slideBar(rlVideoHeader, View.VISIBLE, -rlVideoHeader.getHeight(), DEFAULT_VEDIO_HEIGHT);
				}
			}
		});
	}

	/**
	 * Hide the control bar.
	 * <ol>
	 * <li>If the footer layout not null and the video is currently playing</li>
	 * <li>And unless we are maximized in portrait orientation with a full screen
	 * height larger than the video view height</li>
	 * <li>then disable the buttons</li>
	 * <li>Call the slideBar method to apply the vertical slide animation effect</li>
	 * <li>Else schedule another fade out attempt</li>
	 * </ol>
	 */
	private void hideControlBar()
	{
		uiHandler.post(new Runnable()
		{
			public void run()
			{
				// The bars are hidden only while playing, and never when maximized in portrait
				// with a measured full-screen height larger than the video. Otherwise the check is
				// retried every 3 s until it passes or the handler is cleared.
				if(rlVideoFooter != null
					&& isPlaying()
					&& (!isMaximized || videoOrientation != Configuration.ORIENTATION_PORTRAIT || fullScreenHeight <= videoView
						.getHeight()))
				{
					setButtonState(false);
					slideBar(rlVideoFooter, View.INVISIBLE, DEFAULT_VEDIO_HEIGHT, rlVideoFooter.getHeight());
					// The header moves up by the footer's height; both bars use the same fixed
					// height.
					slideBar(rlVideoHeader, View.INVISIBLE, DEFAULT_VEDIO_HEIGHT, -(rlVideoFooter.getHeight()));
				}
				else
				{
					uiHandler.removeMessages(FADE_OUT);
					// send message to hide control bar with 3 second delay
					uiHandler.sendEmptyMessageDelayed(FADE_OUT, MESSAGE_DELAY_3000);
				}
			}
		});
	}

	/**
	 * Records the measured height while in maximized mode, used when deciding
	 * whether the control bar may be hidden.
	 * <ol>
	 * <li>Call super onMeasure method</li>
	 * <li>Redefine the height only in maximized mode.</li>
	 * </ol>
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(isMaximized)
		{
			// The height is recorded only while maximized. After minimizing, the last maximized
			// height stays stored and is still compared in hideControlBar.
			fullScreenHeight = MeasureSpec.getSize(heightMeasureSpec);
		}
	}

	/**
	 * If notification manager is allocated, signal that video has started
	 */
	private void notifyVideoStart()
	{
		if(null != notificationManager)
		{
			notificationManager.notifyVideoStarted();
		}
	}

	/**
	 * If notification manager is allocated, signal that video completed playing
	 * 
	 * @param duration
	 */
	private void notifyVideoCompletion(int duration)
	{
		if(null != notificationManager)
		{
			notificationManager.notifyVideoPlayedToEnd(duration);
		}
	}

	/**
	 * If notification manager is allocated, signal that video stopped
	 * by the user
	 * 
	 * @param duration
	 */
	private void notifyVideoStoppedByUser(int duration)
	{
		if(null != notificationManager)
		{
			notificationManager.notifyVideoStoped(duration);
		}
	}

	/**
	 * issue error (currently does nothing)
	 */
	private void publishError()
	{

	}

	/**
	 * publish video completed to notify the listener about completion
	 */
	private void publishVideoCompleted()
	{
		// The play button reset is posted, so onComplete below runs before the button shows its
		// play state.
		uiHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				resetPlayButton();
			}
		});
		if(isMaximized)
		{
			isMaximized = false;
			ModalWindowManager.getInstance().onModalDismissed();
		}
		// Completion and error both hide the video and clear buffering, so isBuffering reads false
		// afterwards.
		videoView.setVisibility(View.INVISIBLE);
		isBuffering = false;
		if(adMediaHandler != null)
		{
			adMediaHandler.onComplete();
		}
	}

	/**
	 * Starts playing the video.
	 * <ol>
	 * <li>First set up the properties of the video (isClosable / isMaximized)</li>
	 * <li>Set up also the size of the VideoView width and height</li>
	 * <li>Reset the remaining time, resize the view, then show control bar</li>
	 * <li>If the video view isn't null</li>
	 * <li>Then try to start the media player:</li>
	 * <li>Show the remaining time view and hide close button</li>
	 * <li>Set the VideoView data source by first searching in the cache;
	 * if the video was cached before then point to it on disk otherwise use the url</li>
	 * <li>Make it visible and focused</li>
	 * <li>Show the loading progress bar</li>
	 * <li>Begin playback of the video.</li>
	 * <li>If in the maximized mode then notify
	 * <br>
	 * ModalWindowManager.getInstance().onModalPresenting();
	 * </li>
	 * <li>Notify listener that video started, telling whether it plays from cache</li>
	 * <li>If fail to start the video call stop and publish error</li>
	 * </ol>
	 *
	 * @param url the video url
	 * @param videoName the video name
	 * @param isClosable the closable property of the video
	 * @param isMaximized the maximized property of the viewable window.
	 * @param width the width of the video.
	 * @param height the height of the video.
	 */
	public void start(String url, String videoName, boolean isClosable, boolean isMaximized, int width, int height)
	{

		// These values replace any left over from an earlier play in the same view.
		this.isClosable = isClosable;
		this.isMaximized = isMaximized;
		this.videoWidth = width;
		this.videoHeight = height;
		// Buffering is reported from this point until the preparation, a BUFFERING_END info event, a
		// completion, an error or a stop clears it.
		isBuffering = true;
		txtRemainingTime.setText("");
		// Sizes this view to the requested video size; until now it had zero height from
		// initVideoView.
		setViewSize(this.videoWidth, this.videoHeight);
		showControlBar();
		if(videoView != null)
		{
			try
			{
				boolean isCached = false;
				// The close button stays hidden until the closable countdown passes 4 s.
				txtRemainingTime.setVisibility(View.VISIBLE);
				closeButton.setVisibility(View.INVISIBLE);

				// Any cached file found is played from disk; otherwise the url is streamed. The
				// choice is passed on to onStart.
				File cachedFile = IOUtils.getCachedFile(videoContext, url);

				if(cachedFile != null && cachedFile.exists())
				{

					videoView.setVideoPath(cachedFile.getAbsolutePath());
					isCached = true;
				}
				else
				{
					videoView.setVideoURI(Uri.parse(url));
					isCached = false;
				}

				videoView.setVisibility(View.VISIBLE);
				videoView.requestFocus();
				// The spinner is hidden again by onPrepared or by the end of buffering.
				showProgressBar();

				videoView.start();
				// Presenting is signalled only after playback was started, so an exception thrown
				// earlier leaves no modal to dismiss.
				if(this.isMaximized)
				{
					ModalWindowManager.getInstance().onModalPresenting();
				}
				if(adMediaHandler != null)
				{
					adMediaHandler.onStart(isCached);
				}
			}
			catch (Exception e)
			{
				// Any failure while setting up the source or starting playback stops the player
				// and clears the maximized state.
				stop();
				publishError();
			}
		}
	}

	/**
	 * pauses the video if it is playing
	 */
	public void pause()
	{
		// Does nothing when already paused, so it never toggles playback back on.
		if(isPlaying())
		{
			doPauseResume();
		}
	}

	/**
	 * resumes the video if it is not playing
	 */
	public void resume()
	{
		// Does nothing when already playing.
		if(!isPlaying())
		{
			doPauseResume();
		}

	}

	/**
	 * stops the media player
	 */
	public void stop()
	{
		// On the main thread playback stops at once; from any other thread it is posted to the UI
		// handler. The maximized flag and modal dismissal below run right away on the calling
		// thread in both cases.
		if(Looper.myLooper() == Looper.getMainLooper())
		{
			// stopPlayback releases the current media source, so a later start() has to set a new
			// source.
			videoView.stopPlayback();
			videoView.setVisibility(View.INVISIBLE);

			if(adMediaHandler != null)
			{
				adMediaHandler.onStop();
			}
		}
		else
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					videoView.stopPlayback();
					videoView.setVisibility(View.INVISIBLE);

					if(adMediaHandler != null)
					{
						adMediaHandler.onStop();
					}
				}
			});
		}

		// Each onModalPresenting is paired with one onModalDismissed. The flag is cleared first so
		// that later calls to stop or completion do not dismiss twice.
		if(isMaximized)
		{
			isMaximized = false;
			ModalWindowManager.getInstance().onModalDismissed();
		}
		isBuffering = false;

	}

	/**
	 * returns true if video is playing, false otherwise
	 *
	 * @return the playing state of the video
	 */
	public boolean isPlaying()
	{
		// Reflects the player state directly, which goes false after pause, completion or stop.
		return videoView.isPlaying();
	}

	/**
	 * returns true if video is buffering, false otherwise
	 *
	 * @return the buffering state of the video
	 */
	public boolean isBuffering()
	{
		return isBuffering;
	}

	/**
	 * set admediahandler to notify object about certain media player events
	 *
	 * @param adMediaHandler
	 *            notified object
	 */
	public void setAdMediaHandler(AdMediaPlayerListener adMediaHandler)
	{
		this.adMediaHandler = adMediaHandler;
	}

	/**
	 * Disabling the maximize button if the app required to prevent
	 * maximize/minimize actions on the media view
	 *
	 * @param buttonState true to disable the maximize button
	 */
	public void disableMaximizedButton(Boolean buttonState)
	{
		// Passing true disables the button; false enables it again.
		maximizeButton.setEnabled(!buttonState);
	}

	public void setScreenLockObject(ScreenLockListener lockObject)
	{
		this.screenLockObject = lockObject;
	}

	/**
	 * Window focus changes:
	 * notify the screen lock listener whether the screen is on
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		PowerManager powerMgr = (PowerManager) videoContext.getSystemService(Context.POWER_SERVICE);
		// The listener receives the screen-on state on every focus change, whether focus is gained
		// or lost.
		if(null != screenLockObject)
		{
			screenLockObject.onLocked(powerMgr.isScreenOn());
		}
	}

	/**
	 * this method is responsible for the clean up operations
	 */
	public void cleanUp()
	{
		// Listeners are detached before the surface is released so that no player callback reaches
		// this view during teardown.
		videoView.setOnCompletionListener(null);
		videoView.setOnErrorListener(null);
		videoView.setOnPreparedListener(null);
		videoView.getHolder().getSurface().release();
		this.removeAllViews();

		videoView = null;
		// Pending messages and runnables are dropped before the handler is nulled, because they
		// would dereference videoView. After cleanUp the view cannot be started, stopped or
		// queried again.
		uiHandler.removeCallbacksAndMessages(null);
		uiHandler = null;
		videoContext = null;
		playButton.setBackgroundDrawable(null);
		maximizeButton.setBackgroundDrawable(null);
		logoButton.setBackgroundDrawable(null);
		closeButton.setBackgroundDrawable(null);
		rlVideoFooter.setBackgroundDrawable(null);
		rlVideoHeader.setBackgroundDrawable(null);

	}

	/**
	 * inOrder to stop event propagation to the main container and to the listeners, we do this trick so that to make
	 * all the buttons disabled while they're hidden. ( setting Enabled state on button will prevent it to be clickable and thus, it stops the event to be issued.
	 * 
	 * @param state
	 */
	private void setButtonState(boolean state)
	{
		// Disabled buttons do not fire click events, so hidden bars cannot receive taps;
		// showControlBar enables them again.
		playButton.setEnabled(state);
		maximizeButton.setEnabled(state);
		closeButton.setEnabled(state);
		logoButton.setEnabled(state);
	}

	/**
	 * this is to resize the media player, called when playback starts
	 *
	 * @param width required video width
	 * @param height required video height
	 */
	private void setViewSize(int width, int height)
	{

		RelativeLayout.LayoutParams lt = new LayoutParams(width, height);
		lt.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		lt.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		setLayoutParams(lt);
		requestLayout();

		RelativeLayout.LayoutParams lts = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		lts.addRule(RelativeLayout.CENTER_IN_PARENT);

		videoView.setLayoutParams(lts);
		videoView.requestLayout();

	}

	/**
	 * Reset playButton once video completion
	 */
	private void resetPlayButton()
	{
		currentPosition = 0;
		// Called after completion, so isPlaying is false here and the play icon is shown.
		updatePlayPauseButtonState();
	}

	/**
	 * Initialize the video play state on the preparation
	 * <ol>
	 * <li>Change state to pause (means it will pause)</li>
	 * </ol>
	 */
	private void initializeAutoPlayMode()
	{
		// Playback starts automatically, so the button shows pause as soon as the video is ready.
		playButton.setBackgroundDrawable(ImageUtils.getSelector(videoContext, "activePause", "pressedPause", "inactivePause"));
	}

	/**
	 * Slide up / down a control bar
	 *
	 * @param visibility the visibility to set on the view
	 */
	private void slideBar(View view, int visibility, int startPoint, int endPoint)
	{

		Map<String, String> animationParameters = new HashMap<String, String>();
		animationParameters.put("fromYDelta", String.valueOf(startPoint));
		animationParameters.put("toYDelta", String.valueOf(endPoint));

		AdAnimationController adAnimationController = new AdAnimationController();
		// The animation is built from string parameters; the start and end offsets are in pixels
		// relative to the view's laid-out position.
		Animation animate = adAnimationController.getAnimation("verticalSlide", animationParameters);
		// Android still draws a child whose animation is running even after it is marked
		// invisible, so setting visibility right after starting the slide still lets the slide-out
		// show.
		view.startAnimation(animate);
		view.setVisibility(visibility);
	}

	/**
	 * The video prepare listener
	 */
	class AdVideoViewOnPreparedListener implements MediaPlayer.OnPreparedListener
	{
		public void onPrepared(MediaPlayer mp)
		{
			// The info listener is set on each preparation because it tracks buffering for the
			// current player.
			mp.setOnInfoListener(new AdVideoViewOnInfoListener());

			/**
			 * Notify video started playing
			 */
			notifyVideoStart();

			/**
			 *  Inorder to toggle a change in the play/pause state, the
			 *  button state should be changed by initialize ..
			 */
			initializeAutoPlayMode();

			isBuffering = false;
			hideProgressBar();

			/*
			 * When video got ready to play do the following: 
			 * 1) Start the remaining time progress displaying
			 * 2) Reset the interval timer that queue the control bar slides 
			 * 3) initialize the default video duration
			 */
			uiHandler.sendEmptyMessage(SHOW_TIME_PROGRESS);
			// The first hide after preparation waits 7 s, longer than the 3 s used after a resume.
			uiHandler.removeMessages(FADE_OUT);
			uiHandler.sendEmptyMessageDelayed(FADE_OUT, MESSAGE_DELAY_7000);
			// The duration is kept so that the completion notification can report it after the
			// player finishes.
			videoDuration = mp.getDuration();
		}
	}

	/**
	 * WHen the video completed playing. 
	 * <ol>
	 * <li>Send video Completion notification with the full video duration.</li>
	 * <li>Perform visibility and callbacks changes to reflect the stop by calling publish video Completed.</li>
	 * </ol>
	 */
	class AdVideoViewOnCompletionListener implements MediaPlayer.OnCompletionListener
	{

		public void onCompletion(MediaPlayer mediaPlayer)
		{
			notifyVideoCompletion(videoDuration);
			publishVideoCompleted();
		}

	}

	/**
	 * Handles errors of the media player by treating them as completion
	 */
	class AdVideoViewOnErrorListener implements MediaPlayer.OnErrorListener
	{
		public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
		{
			// Returning true marks the error as handled, so the media player does not also call
			// the completion listener and VideoView shows no error dialog. No completion
			// notification is sent for an error.
			publishVideoCompleted();
			return true;
		}
	}

	/**
	 * Listen to touch event on the video view.
	 * Handling the pause/resume process when touching the video.
	 */
	class AdVideoViewOnTouchListener implements OnTouchListener
	{
		public boolean onTouch(View v, MotionEvent event)
		{
			// One tap toggles once, when the finger is lifted.
			if(event.getAction() == MotionEvent.ACTION_UP)
			{
				doPauseResume();
			}
			// Returning false leaves the event unconsumed, so VideoView's own touch handling still
			// runs.
			return false;
		}
	}

	/**
	 * The media player info listener
	 * <ol>
	 * <li>Create a listener instance that will listen to the media player internal info events.</li>
	 * <li>If a BUFFERING_START message receieved, the set the boolean to buffering,
	 *  Show a loading progress bar as a vidual look.</li>
	 * <li>If a BUFFERING_END message receieved, the set the boolean to buffering off,
	 *  Hide the loading progress bar as a vidual look.</li>
	 * </ol>
	 */
	class AdVideoViewOnInfoListener implements MediaPlayer.OnInfoListener
	{
		public boolean onInfo(MediaPlayer mp, int what, int extra)
		{
			// BUFFERING_START and BUFFERING_END toggle both the flag and the spinner; other info
			// codes are ignored.
			if(what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
			{
				isBuffering = true;
				// Returning false below leaves other info handlers free to process the same event.
				showProgressBar();
			}
			else if(what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
			{
				isBuffering = false;
				hideProgressBar();
			}
			return false;
		}
	}
}

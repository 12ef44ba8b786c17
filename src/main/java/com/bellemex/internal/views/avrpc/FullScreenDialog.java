/*
 * Shows a WsVideoView full screen inside a dialog, moving it out of its parent into a black
 * RelativeLayout the first time the window gains focus. The activity's rotation stays locked while
 * the dialog is up. When system auto-rotation is on, accelerometer readings rotate and resize the
 * layout by hand through setOrientation and changeLayoutForOrientation. On stop it unregisters the
 * sensor, unlocks rotation and tells DialogCallback whether setCloseFlag asked for all players to
 * pause.
 */
package com.bellemex.internal.views.avrpc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class FullScreenDialog extends Dialog implements SensorEventListener{

	public interface DialogCallback {
		void onDialogClose(boolean shouldPauseAllPlayers);
		void onDialogCreated();
	}

	/**
	 * Set by setCloseFlag and passed to onDialogClose when the dialog stops.
	 */
	boolean shouldPauseAllPlayers = false;
	RelativeLayout mainLayout;
	private WsVideoView videoView;
	private Context context;
	private DialogCallback callback;
	/**
	 * Whether the content is shown landscape right now. It starts from the locked orientation.
	 */
	private boolean inLandscape;
	/**
	 * The activity orientation returned by lockRotation. Every rotation in setOrientation is
	 * relative to it.
	 */
	private int orientation;
	private int displayHeight;
	private int displayWidth;
	/**
	 * Guards the one-time move of the video view, because focus changes can repeat.
	 */
	private boolean intitiated = false;
	private boolean isDeviceAutoRotationEnabled = true;
	private SensorManager sensorManager = null;
	/**
	 * The context must be an Activity, because it is cast to one here and again in onStop.
	 */
	public FullScreenDialog(Context context, WsVideoView videoView, boolean playing,
			WsVideoView.VideoViewCallbacks videoCalbacks, AvController controller, 
			DialogCallback callback) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		this.videoView = videoView;
		videoView.setVideoHeight(0);
		sensorManager = (SensorManager) context.getSystemService(Activity.SENSOR_SERVICE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
				, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		orientation = OrientationHandler.lockRotation((Activity) context);
		// Auto-rotation is read only once. The sensor is registered and unregistered only if the
		// setting was on, so the two calls stay paired.
		isDeviceAutoRotationEnabled = android.provider.Settings.System.getInt(
				context.getContentResolver(),
				android.provider.Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
		inLandscape = !(orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.context = context;
		this.callback = callback;
		mainLayout = new RelativeLayout(context);
		mainLayout.setBackgroundColor(Color.GREEN);
		mainLayout.setBackgroundColor(Color.BLACK);
		setContentView(mainLayout);
	}

	/**
	 * Runs on every focus change. Each time, it measures the display again and replaces the close
	 * listener. Moving the view, initiate(), sensor registration and onDialogCreated happen only
	 * the first time.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		getDisplayMeasurment();
		isShowing();
		videoView.setDialogCloseListener(new WsVideoView.CloseDialogListener() {
			@Override
			public void onDialogClosed() {
				cancel();	
			}

			@Override
			public void onTextureCreated() {
				videoView.updateVideoSize(displayWidth, displayHeight);
			}
		});
		try {
			if (!intitiated){
				intitiated = true;
				// A view can have only one parent, so it is removed from its old one first.
				ViewGroup parent = (ViewGroup)videoView.getParent();
				if (parent!= null){
					parent.removeView(videoView);
				}
				mainLayout.addView(videoView);
				videoView.initiate();
				if (isDeviceAutoRotationEnabled) {
					sensorManager.registerListener(this,
							sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
				}
				callback.onDialogCreated();
			}
		} catch (IllegalStateException ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Rotates the layout relative to the locked activity orientation. A mismatch, such as
	 * landscape content on a portrait activity, turns it by plus or minus 90 degrees. A match uses
	 * 0 or 180. isReverse picks the direction: on a portrait activity, landscape with isReverse
	 * false gives 90.
	 */
	@SuppressLint("NewApi")
	private void setOrientation(boolean inLandscape, boolean isReverse){
		if (inLandscape) {
			if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				if (isReverse) {
					mainLayout.setRotation(-90);
				} else {
					mainLayout.setRotation(90);
				}
				changeLayoutForOrientation(false);
			} else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
					orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
				if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					if (isReverse) {
						mainLayout.setRotation(180);
					} else {
						mainLayout.setRotation(0);
					}
				} else {
					if (isReverse) {
						mainLayout.setRotation(0);
					} else {
						mainLayout.setRotation(180);
					}
				}
				changeLayoutForOrientation(true);
			}
		} else {
			if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
					orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
				if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					if (isReverse) {
						mainLayout.setRotation(-90);
					} else {
						mainLayout.setRotation(90);
					}
				} else {
					if (isReverse) {
						mainLayout.setRotation(90);
					} else {
						mainLayout.setRotation(-90);
					}
				}
				changeLayoutForOrientation(false);
			} else if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				if (isReverse) {
					mainLayout.setRotation(180);
				} else {
					mainLayout.setRotation(0);
				}
				changeLayoutForOrientation(true);
			}
		}
		mainLayout.requestLayout();
	}

	/**
	 * For a quarter turn the layout takes swapped dimensions and shifts by half their difference,
	 * so that its rotated box covers the screen. On a 1080x1920 display it becomes 1920x1080 and
	 * moves -420 in x and +420 in y, which puts its centre, the default rotation pivot, at the
	 * screen centre.
	 */
	private void changeLayoutForOrientation(boolean sameDirection) {
		if (sameDirection) {
			mainLayout.setTranslationX(0);
			mainLayout.setTranslationY(0);
			if (videoView != null) {
				videoView.updateVideoSize(displayWidth, displayHeight);
				videoView.requestLayout();
			}
			mainLayout.setLayoutParams(new FrameLayout.LayoutParams(displayWidth, displayHeight));
		} else {
			mainLayout.setTranslationX((displayWidth - displayHeight) / 2);
			mainLayout.setTranslationY((displayHeight - displayWidth) / 2);

			if (videoView != null) {
				videoView.updateVideoSize(displayHeight, displayWidth);
				videoView.requestLayout();
			}
			mainLayout.setLayoutParams(new FrameLayout.LayoutParams(displayHeight, displayWidth));
		}
	}


	/**
	 * Stores the default display size in pixels for the resize calculations.
	 */
	private void getDisplayMeasurment() {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		final Point size = new Point();
		display.getSize(size);
		displayWidth = size.x;
		displayHeight = size.y;
	}

	@Override
	public void onStart() {
		super.onStart();

		Window window = getWindow();
		window.setBackgroundDrawableResource(android.R.color.black);

	}

	/**
	 * Undoes the setup in order: the sensor is turned off if it was registered, rotation is
	 * unlocked, and then the callback receives the close flag.
	 */
	@Override
	protected void onStop() {
		if (isDeviceAutoRotationEnabled) {
			sensorManager.unregisterListener(this);
		}
		OrientationHandler.unlockOrientation((Activity) context);
		callback.onDialogClose(shouldPauseAllPlayers);
		super.onStop();
	}
	
	public void setCloseFlag() {
		shouldPauseAllPlayers = true;
	}

	/**
	 * Compares the magnitudes of gravity on x and y. A gap under 4 m/s² counts as ambiguous and is
	 * ignored, so tilted positions do not flip the layout. For example, x 9 and y 1 give a gap of
	 * 8 with x dominant, while x 5 and y 3 give 2 and are ignored. The layout turns only when the
	 * dominant axis disagrees with inLandscape, and the sign of the raw value on that axis picks
	 * the direction.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			float x = event.values[0];
			float y = event.values[1];
			if (y < 0) {
				y = y * -1;
			}
			if (x < 0) {
				x = x * -1;
			}
			float difference = x - y;
			if (difference < 0) {
				difference = difference * -1;
			}
			if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				if (difference < 4) {
					return;
				}
				if (x > y) {
					if (!inLandscape) {
						inLandscape = true;
						if (event.values[0] < 0) {
							setOrientation(true, true);
						} else {
							setOrientation(true, false);
						}
					}
				} else {
					if (inLandscape) {
						inLandscape = false;
						if (event.values[1] < 0) {
							setOrientation(false, true);
						} else {
							setOrientation(false, false);
						}
					}
				}
			} else {
				if (difference < 4) {
					return;
				}
				if (x > y) {
					if (inLandscape) {
						inLandscape = false;
						if (event.values[0] < 0) {
							setOrientation(true, true);
						} else {
							setOrientation(true, false);
						}
					}
				} else {
					if (!inLandscape) {
						inLandscape = true;
						if (event.values[1] < 0) {
							setOrientation(false, false);
						} else {
							setOrientation(false, true);
						}
					}
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

}

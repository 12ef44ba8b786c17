/*
 * Lifts the ad's parent view out of its AdSpace into a PopupWindow placed at absolute screen
 * pixels, with a transparent close button laid over one corner of the resized area. PopupBuilder
 * collects the collaborators, and build() creates the window and reads the screen metrics.
 * resizedAdInPopup first works out the popup origin from the current MRAID state plus the offsets,
 * clamped to the screen unless offscreen placement is allowed. It proceeds only if the close
 * button would lie wholly on screen; otherwise it fires an MRAID "resize" error and changes
 * nothing. dismiss, dismissFromWithOutUrlExpand and cleanUp empty the container so a later resize
 * rebuilds it.
 */
package com.bellemex.internal.mraid;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.bellemex.AdSpace;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.entity.AdDimensionObject;
import com.bellemex.internal.managers.AdManager;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.views.WSWebView;

class WSMraidResizePopupWindow {
	private Context context;
	private AdSpace adSpace;
	private WSWebView webView;
	private AdManager adManager;
	private Button  closeButton;
	private PopupWindow mraidResizedAdPopupWindow;
	private RelativeLayout mraidResizedAdPopupContainer;
	private View parentView;
	private DisplayMetrics metrics;
	private OnDismissListener onDismissListener;
	private DeviceInfo deviceInfo;
	private AdDimensionObject adDimension;
	/**
	 * Size in MRAID points; resizedAdInPopup converts it to device pixels before any layout or
	 * bounds check.
	 */
	private static final int CLOSE_BUTTON_SIZE = 50;

	/**
	 * Display metrics are read only here, so every later bounds check uses the screen size as it
	 * was when the builder built this popup.
	 */
	private WSMraidResizePopupWindow(PopupBuilder popupBuilder) {
		this.context = popupBuilder.context;
		this.adSpace = popupBuilder.adSpace;
		this.adManager = popupBuilder.adManager;
		this.webView = popupBuilder.webView;
		this.parentView = popupBuilder.parentView;
		this.adDimension = popupBuilder.adDimension;
		this.onDismissListener = popupBuilder.onDismissListener;
		if(popupBuilder.deviceInfo == null) {
			this.deviceInfo = new DeviceInfo(context);
		} else {
			this.deviceInfo = popupBuilder.deviceInfo;
		}

		metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);

		mraidResizedAdPopupContainer = new RelativeLayout(context);
		ViewGroup.LayoutParams containerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mraidResizedAdPopupContainer.setLayoutParams(containerParams);

		mraidResizedAdPopupWindow = new PopupWindow(mraidResizedAdPopupContainer, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// With clipping off, the popup may be placed partly outside the screen, which the
		// allowOffscreen path of the position calculations depends on.
		mraidResizedAdPopupWindow.setClippingEnabled(false);
	}

	/**
	 * Width, height and offsets are used directly as pixels, both for the popup size and for
	 * comparison with the screen metrics.
	 */
	public void resizedAdInPopup(int width, int height, int offsetX, int offsetY, String customClosePosition, boolean allowOffscreen) {
		int[] containerLocation = new int[] { 0, 0 };
		int adContainerX;
		int adContainerY;
		WSMraid.STATES currentAdState = webView.getMraidState();

		// In DEFAULT the offsets are relative to the AdSpace; in RESIZED they are relative to
		// where the popup now sits, so repeated resizes move from the last position. Any other
		// state leaves the base at 0,0.
		if (currentAdState == WSMraid.STATES.DEFAULT) {
			adSpace.getLocationOnScreen(containerLocation);
		} else if (currentAdState == WSMraid.STATES.RESIZED) {
			mraidResizedAdPopupContainer.getLocationOnScreen(containerLocation);
		}

		adContainerX = calculateMraidResizedAdContainerX(containerLocation[0], offsetX, width, allowOffscreen);
		adContainerY = calculateMraidResizedAdContainerY(containerLocation[1], offsetY, height, allowOffscreen);

		int closeButtonSize = IOUtils.convertMraidPointToDevicePixel( CLOSE_BUTTON_SIZE, context);
		int buttonPosition[] = calculateCloseButtonPositionInAdContainer(width, height, closeButtonSize,customClosePosition);
		// When this check fails, ad updates stay running and the popup is left untouched.
		if (isCloseButtonPositionAllowed(buttonPosition, adContainerX, adContainerY,closeButtonSize)) {
			adManager.pauseAdUpdate();
			// An empty container means this is the first resize since creation or since the last
			// dismiss, so the views are moved in once; later calls only reposition. The size set
			// here is overridden by the update call on later resizes.
			if(mraidResizedAdPopupContainer.getChildCount() == 0) {
				closeButton = createResizeCloseButtonForPopup(buttonPosition, closeButtonSize);
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
				// The parent view must leave the AdSpace before being added to the container,
				// because an Android view can have only one parent.
				adSpace.setVisibility(View.INVISIBLE);				
				adSpace.removeView(parentView);
				mraidResizedAdPopupContainer.addView(parentView);
				mraidResizedAdPopupContainer.addView(closeButton);
				// setBackground exists only from API 16; older devices use the deprecated
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					mraidResizedAdPopupContainer.setBackground(adSpace.getBackground());
				} else {
					mraidResizedAdPopupContainer.setBackgroundDrawable(adSpace.getBackground());
				}
				mraidResizedAdPopupWindow.setHeight(height);
		        mraidResizedAdPopupWindow.setWidth(width);
			} 
			// Runs on every call, so a repeated resize with a new close position moves the
			// existing button; bringToFront keeps it above the ad content.
			updateResizeCloseButtonPosition(buttonPosition);
			closeButton.bringToFront();
			// The popup is shown at the computed position the first time; later calls move and
			// resize it in place.
			if (mraidResizedAdPopupWindow.isShowing() == false) {
				// Gravity.NO_GRAVITY places the popup at absolute screen coordinates adContainerX and
				// adContainerY.
				mraidResizedAdPopupWindow.showAtLocation(adSpace, Gravity.NO_GRAVITY, adContainerX,adContainerY);
			} else {
				mraidResizedAdPopupWindow.update(adContainerX, adContainerY, width, height);
			}
		}
	}
	/**
	 * Validate that the close button position is inside the device screen.
	 * @param closeButtonPositionInAdContainer, array containing the position for close button.
	 * @param adContainerX, ad container x position.
	 * @param adContainerY, ad container y position
	 * @param buttonSize, close button size
	 */
	private boolean isCloseButtonPositionAllowed(int closeButtonPositionInAdContainer[], int adContainerX, int adContainerY, int buttonSize) {
		// Screen position is the in-container offset plus the container origin. Example: origin x
		// 900, button x 200, size 100 gives a right edge of 1200, which fails on a 1080-pixel-wide
		// screen. The vertical top limit is the status bar height, not 0.
		int closeButtonPositionXOnScreen = closeButtonPositionInAdContainer[0] + adContainerX;
		int closeButtonPositionYOnScreen = closeButtonPositionInAdContainer[1] + adContainerY;
		if (closeButtonPositionXOnScreen < 0 || 
		   (closeButtonPositionXOnScreen + buttonSize > metrics.widthPixels)) {
			webView.getWSMraid().fireErrorEvent("Close control goes out side of device screen Horizontally.",
											    "resize");
			return false;
		} else if (closeButtonPositionYOnScreen < deviceInfo.getStatusBarHeight() ||
				  (closeButtonPositionYOnScreen + buttonSize > metrics.heightPixels)) {
			webView.getWSMraid().fireErrorEvent("Close control goes out side of device screen Vertically.", 
											    "resize");
			return false;
		}
		return true;
	}
	/**
	 * Calculates the resized ad container x position.
	 * @param originalAdContainerX, original ad container x position.
	 * @param offsetX, offsetX value to modify the originalAdContainerX value.
	 * @param width, ad container width
	 * @param allowOffscreen, allow ad container to go out side of the real estate or not.
	 */
	private int calculateMraidResizedAdContainerX(int originalAdContainerX, int offsetX, int width, boolean allowOffscreen) {
		// Example: original 800, offset 100, width 400, screen 1080: 900 + 400 overshoots by 220,
		// so x becomes 680. If width alone exceeds the screen, x is clamped to 0, keeping the left
		// edge visible.
		int adContainerX = originalAdContainerX + offsetX;
		int xOffsetNeedToAdjust; 
		if (allowOffscreen == false) {
			if (adContainerX < 0) {
				adContainerX = 0;
			} else if (adContainerX + width > metrics.widthPixels) {
				xOffsetNeedToAdjust = adContainerX + width - metrics.widthPixels;
				adContainerX = (adContainerX - xOffsetNeedToAdjust) < 0 ? 0 : (adContainerX - xOffsetNeedToAdjust);
			}
		}
		return adContainerX;
	}
    /**
     * Calculates the resized ad container y position.
     * @param originalAdContainerY, original ad container y position.
     * @param offsetY, offsetY value to modify the originalAdContainerY value.
     * @param height, ad container height
     * @param allowOffscreen, allow ad container to go out side of the real estate or not.
     */
	private int calculateMraidResizedAdContainerY(int originalAdContainerY, int offsetY, int height, boolean allowOffscreen) {
		// Same scheme as X, with the status bar height as the top limit. Example: status bar 60
		// and a computed Y of 40 gives 60.
		int adContainerY = originalAdContainerY + offsetY;
		int yOffsetNeedToAdjust;
		if (allowOffscreen == false) {
			if (adContainerY < deviceInfo.getStatusBarHeight()) {
				adContainerY = deviceInfo.getStatusBarHeight();
			} else if (adContainerY + height > metrics.heightPixels) {
				yOffsetNeedToAdjust = (adContainerY + height) - metrics.heightPixels;
				adContainerY = (adContainerY - yOffsetNeedToAdjust) < deviceInfo.getStatusBarHeight() ? deviceInfo.getStatusBarHeight() : (adContainerY - yOffsetNeedToAdjust);
			}
		}
		return adContainerY;
	}
    /**
     * Calculates the close button position inside the ad container.
     * @param width, ad container width
     * @param height, ad container height
     * @param buttonSize, close button size in pixel
     * @param customClosePosition, close button location passed from Javascript. 
     */
	private int[] calculateCloseButtonPositionInAdContainer(int width, int height, int buttonSize, String customClosePosition) {
		// Integer division centres the button. Example for TOP_CENTER, width 320, size 75: 160 -
		// 37 = 123. Any unlisted value falls back to the top-right corner, as TOP_RIGHT does.
		int closeButtonPosition[] = { 0, 0 };
		switch (WSMraid.getResizeCustomClosePositionByName(customClosePosition)) {
			case TOP_LEFT:
				closeButtonPosition[0] = 0;
				closeButtonPosition[1] = 0;
				break;
			case TOP_CENTER:
				closeButtonPosition[0] = (width / 2) - (buttonSize / 2);
				closeButtonPosition[1] = 0;
				break;
			case TOP_RIGHT:
				closeButtonPosition[0] = width - buttonSize;
				closeButtonPosition[1] = 0;
				break;
			case CENTER:
				closeButtonPosition[0] = (width / 2) - (buttonSize / 2);
				closeButtonPosition[1] = (height / 2) - (buttonSize / 2);
				break;
			case BOTTOM_LEFT:
				closeButtonPosition[0] = 0;
				closeButtonPosition[1] = height - buttonSize;
				break;
			case BOTTOM_RIGHT:
				closeButtonPosition[0] = width - buttonSize;
				closeButtonPosition[1] = height - buttonSize;
				break;
			case BOTTOM_CENTER:
				closeButtonPosition[0] = (width / 2) - (buttonSize / 2);
				closeButtonPosition[1] = height - buttonSize;
				break;
			default:
				closeButtonPosition[0] = width - buttonSize;
				closeButtonPosition[1] = 0;
				break;
		}
		return closeButtonPosition;
	}
	/**
	 * Creates an invisible close button for the ad container.
	 * @param closeButtonPosition, position for the close button.
	 * @param buttonSize, button size
	 */
	private Button createResizeCloseButtonForPopup(int[] closeButtonPosition, int buttonSize) {
		// The button has no text and a transparent background, so it is invisible but still takes
		// taps over its square.
		Button resizeCloseButton = new Button(context);
		resizeCloseButton.setText("");
		resizeCloseButton.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
		closeButtonLayoutParams.leftMargin = closeButtonPosition[0];
		closeButtonLayoutParams.topMargin = closeButtonPosition[1];
		resizeCloseButton.setLayoutParams(closeButtonLayoutParams);
		return resizeCloseButton;
	}
	/**
	 * Updates the close button position, if a same resize call with different close button location has been called.
	 * @param newClosePosition, new position for the close button.
	 */	
	private void updateResizeCloseButtonPosition(int[] newClosePosition) {
		// The margins are changed in place without requesting a layout; they take effect when the
		// container is next laid out.
		RelativeLayout.LayoutParams closeButtonLayoutParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
		closeButtonLayoutParams.leftMargin = newClosePosition[0];
		closeButtonLayoutParams.topMargin = newClosePosition[1];
	}
	/**
	 * The PopupWindow's own dismiss listener is cleared, and the OnDismissListener field is not
	 * called. The nulled references mean resizedAdInPopup must not be called afterwards.
	 */
	public void cleanUp() {
		mraidResizedAdPopupWindow.setOnDismissListener(null);
		mraidResizedAdPopupContainer.removeAllViews();
		this.adSpace = null;
		this.webView = null;
		this.parentView = null;
		this.closeButton = null;
		mraidResizedAdPopupWindow.dismiss();
	}
	/**
	 * Lets callers read the popup container's current screen position.
	 */
	public void getLocationOnScreen(int[] containerLocation) {
		mraidResizedAdPopupContainer.getLocationOnScreen(containerLocation);
	}
	/**
	 * Removes the ad view and close button from the container but does not put the view back into
	 * the AdSpace or make it visible again; it only notifies the listener afterwards.
	 */
	public void dismiss() {
		mraidResizedAdPopupContainer.removeAllViews();
		closeButton = null;
		mraidResizedAdPopupWindow.dismiss();
		if(onDismissListener != null) {
			onDismissListener.onDismiss();
		}
	}

	/**
	 * Same teardown as dismiss, but the OnDismissListener is not notified.
	 */
	public void dismissFromWithOutUrlExpand() {
		mraidResizedAdPopupContainer.removeAllViews();
		closeButton = null;
		mraidResizedAdPopupWindow.dismiss();
	}

	public boolean isShowing() {
		return mraidResizedAdPopupWindow.isShowing();
	}
	interface OnDismissListener {
		void onDismiss();
	}
	
	/**
	 * Five collaborators are required by the constructor; the dismiss listener, device info and
	 * dimension object are optional and default to null, and a null DeviceInfo makes the popup
	 * create its own.
	 */
	static class PopupBuilder {
		private Context context;
		private AdSpace adSpace;
		private WSWebView webView;
		private View parentView;
		private AdManager adManager;
		private OnDismissListener onDismissListener = null;
		private DeviceInfo deviceInfo = null;
		private AdDimensionObject adDimension = null;

		public PopupBuilder(Context context, AdSpace adSpace, View parentView, WSWebView webView, AdManager adManager) {
			this.adSpace = adSpace;
			this.adManager = adManager;
			this.context = context;
			this.parentView = parentView;
			this.webView = webView;
		}

		public PopupBuilder setOnDismissListener(OnDismissListener onDismissListener) {
			this.onDismissListener = onDismissListener;
			return this;
		}

		public PopupBuilder setDeviceInfo(DeviceInfo deviceInfo) {
			this.deviceInfo = deviceInfo;
			return this;
		}

		public PopupBuilder setAdDimensionObject(AdDimensionObject adDimension) {
			this.adDimension = adDimension;
			return this;
		}

		/**
		 * Building creates the PopupWindow and reads the display metrics at once, so the context
		 * must be able to supply a WindowManager.
		 */
		public WSMraidResizePopupWindow build() {
			return new WSMraidResizePopupWindow(this);
		}
	}
}

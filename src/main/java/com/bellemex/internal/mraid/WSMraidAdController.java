/*
 * Receives MRAID bridge calls from the ad's web view script and turns them into native work:
 * expanding into a modal dialog, resizing into a popup window, closing, opening an in-app browser,
 * playing video, saving pictures, adding calendar entries, and reporting position and orientation.
 * Bridge methods run on a WebView thread, so nearly all view work is posted to a Handler. The ad's
 * MRAID state lives in the web view's WSMraid object; each call reads it to choose a branch and
 * sends change notifications back through the web view. Ad refresh is paused on expand, resize and
 * open and resumed when those views are dismissed, and cleanUp releases the windows and listeners
 * this controller owns.
 */
package com.bellemex.internal.mraid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.bellemex.AdSpace;
import com.bellemex.adspace.models.AnimationDirection;
import com.bellemex.internal.browser.NavigationEventListener;
import com.bellemex.internal.browser.StateEventListener;
import com.bellemex.internal.browser.WSInternalBrowser;
import com.bellemex.internal.browser.WSInternalBrowserException;
import com.bellemex.internal.browser.WSInternalBrowserFactory;
import com.bellemex.internal.calendar.ICalParser.ICalEvent;
import com.bellemex.internal.capability.CapabilityManager;
import com.bellemex.internal.capability.PermissionResultCallBlock;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.entity.AdDimensionObject;
import com.bellemex.internal.interfaces.ModalViewEventListener;
import com.bellemex.internal.interfaces.MraidScriptHandler;
import com.bellemex.internal.interfaces.WSMraidActionListener;
import com.bellemex.internal.managers.AdManager;
import com.bellemex.internal.managers.HttpManager;
import com.bellemex.internal.util.CalendarUtils;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.WSActivityInfo;
import com.bellemex.internal.views.AdWebView;
import com.bellemex.internal.views.ModalWebView;
import com.bellemex.internal.views.ViewReplacer;
import com.bellemex.internal.views.WSWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Handles the MRAID bridge methods.
 */
public class WSMraidAdController implements MraidScriptHandler {

    /**
     * Log tag taken from the simple class name.
     */
    private static final String       TAG                            = WSMraidAdController.class
	    .getSimpleName();
    /** Close button size */
    private static final int          CLOSE_BUTTON_SIZE              = 50;

    /**
     * Source of the device size used as the default expand size, of the width and height used to
     * judge natural orientation, and of the status bar height.
     */
    private DeviceInfo                deviceInfo;
    private WSWebView                 webView;
    /**
     * Created in the constructor, so posted runnables run on the looper of the thread that built
     * the controller.
     */
    private Handler                   mraidHandler;
    private Context                   mraidContext;
    private AdManager                 adManager;
    /**
     * Filled from the useCustomClose expand property; when true, the modal and the URL page show
     * no close control of their own.
     */
    private boolean                   isCustomClose                  = false;
    /**
     * Orientation the activity is returned to when the ad closes or the no-URL modal is dismissed.
     */
    private int                       savedOrientation               = -1;

    /**
     * View that holds the ad web view; expand and resize move it into other windows, and collapse
     * puts it back into adSpace.
     */
    private View                      parentAdViewSwitcher;
    private AdSpace                   adSpace;
    private MediaScannerConnection    mediaScannerConnection;
    private AdDimensionObject         adDimension;
    /**
     * URL from the latest mraid_open; the browser reads it only once it reports ready, so a newer
     * open call replaces it.
     */
    private String                    openUrl;
    /**
     * URL from the latest expand call, URL-decoded when loaded into the modal.
     */
    private String                    expandUrl;
    /**
     * Transparent hit area over the inline resized ad; removeResizedViewCloseButton removes it
     * from adSpace and clears this field.
     */
    private Button                    closeButton;
    /**
     * Screen size captured once in the constructor and used to keep inline resize geometry on
     * screen.
     */
    private DisplayMetrics            metrics;
    /**
     * Snapshot taken in mraid_resize and read later by the posted runnable.
     */
    private List<NameValuePair>       resizeProperties;
    private WSMraidActionListener     mraidActionListener;
    /**
     * Built once in the constructor; its dismiss listener restores the default layout.
     */
    private WSMraidResizePopupWindow  wsMraidResizePopupWindow;
    private ModalWebView              modalView;
    private ModalViewEventListener    modalViewEventListener;
    private WSInternalBrowser         wsInternalBrowser;
    /**
     * Set by the permission callback so a pending system request is not mistaken for a refusal.
     */
    private boolean                   isStoragePermissionRequested;
    /**
     * Starts true and is toggled by attachStateChangeListener; mraid_getCurrentPosition only asks
     * for an on-screen location while it is true.
     */
    private boolean                   isAdSpaceAttachedToWindow;
    private ViewAttachStateChangeListener attachStateChangeListener;

    /**
     * Wires the controller to one ad: registers the attach listener, captures screen metrics and
     * orientation, exposes itself to page script, and builds the resize popup.
     */
    public WSMraidAdController(Context context, AdSpace adSpace, DeviceInfo deviceInfo, View parentAdViewSwitcher,
	    WSWebView webView, AdDimensionObject adDimension, AdManager adManager) {
	this.mraidContext = context;
	this.webView = webView;
	this.parentAdViewSwitcher = parentAdViewSwitcher;
	this.adSpace = adSpace;
	this.isAdSpaceAttachedToWindow = true;
	this.attachStateChangeListener = new ViewAttachStateChangeListener();
	// Removed again in cleanUp.
	this.adSpace.addOnAttachStateChangeListener(attachStateChangeListener);
	this.adManager = adManager;
	this.adDimension = adDimension;
	mraidHandler = new Handler();
	metrics = new DisplayMetrics();
	this.deviceInfo = deviceInfo;

	// Fills metrics with the default display size in pixels.
	WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	w.getDefaultDisplay().getMetrics(metrics);
	savedOrientation = getScreenOrientation();

	// Page script reaches the @JavascriptInterface methods below through the global name ws_ad.
	this.webView.addJavascriptInterface(this, "ws_ad");

	// Replaces the value computed above: an Activity gives its requested orientation, any other
	// context its configuration orientation.
	if (mraidContext instanceof Activity) {
	    savedOrientation = ((Activity) mraidContext).getRequestedOrientation();
	} else {
	    savedOrientation = mraidContext.getResources().getConfiguration().orientation;
	}

	// Done last, since the popup builder takes the adSpace, switcher, web view and manager already
	// stored above.
	initMraidResizedPopupWebView();
    }

    /**
     * Removes the given layout change listener from the view.
     * 
     * @param view
     *            The view the listener is attached to.
     * @param listener
     *            The listener to be removed.
     */
    public static void removeOnLayoutChangeListener(View view, View.OnLayoutChangeListener listener) {
	// Lets the one-shot layout listeners below unregister themselves from inside their own
	// callback.
	view.removeOnLayoutChangeListener(listener);
    }

    public void setWSMraidActionListener(WSMraidActionListener mraidActionListener) {
	this.mraidActionListener = mraidActionListener;
    }

    /**
     * Handed to every modal view created later and called from the browser's shown and dismissed
     * callbacks.
     */
    public void setModalViewEventListener(ModalViewEventListener modalViewEventListener) {
	this.modalViewEventListener = modalViewEventListener;
    }

    /**
     * Log calls from the script are accepted and dropped.
     */
    @Override
    @JavascriptInterface
    public void mraid_log(String log) {
 	// Nothing to do for android Natively
    }

    @Override
    @JavascriptInterface
    public void mraid_expand(String url) {

	// Interstitials already fill the screen, so expand is ignored for them.
	if (webView.getMraidPlacementType() == WSMraid.PLACEMENT_TYPES.INTERSTITIAL) {
	    return;
	}
	expandUrl = url;
	// Runs before the state check so expanded size and isCustomClose are current for whichever
	// path runs.
	recalculateMraidExpandProperties();

	WSMraid.STATES currentAdState = webView.getMraidState();

	// Only DEFAULT and RESIZED ads expand; an ad already EXPANDED or in any other state ignores
	// the call, and the recalculated properties stay stored.
	if ((currentAdState == WSMraid.STATES.DEFAULT)
		|| (currentAdState == WSMraid.STATES.RESIZED)) {
	    // The script passes the literal text undefined when expand() was called without a URL;
	    // that case shows the ad's own view in the modal instead of loading a new page.
	    if (url.equals("undefined")) {
		openAdViewInModalViewWithOutURL();
	    } else {
		openAdViewInModalViewWithURL();
	    }
	}
    }

    /**
     * Open the {@link AdWebView} in a {@link ModalWebView}.<br>
     * This will be done if no url is passed with the mraid "expand()" call.
     */
    private void openAdViewInModalViewWithOutURL() {

	// Bound to the main looper so the dialog and view moves run on the UI thread whatever thread
	// calls the bridge.
	Handler handler = new Handler(mraidContext.getMainLooper());

	handler.post(new Runnable() {

	    public void run() {

		// Refresh stays paused until the modal's onDismiss resumes it.
		adManager.pauseAdUpdate();

		// The EXPANDED notification waits for the first layout after the view moves into the
		// modal, so the script sees it only once the ad is on screen at the new size; the listener
		// removes itself first so later layouts do not repeat it.
		webView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

		    @Override
		    public void onLayoutChange(View v, int left, int top, int right, int bottom,
			    int oldLeft, int oldTop, int oldRight, int oldBottom) {

			removeOnLayoutChangeListener(webView, this);

			webView.setMraidExpandState(WSMraid.EXPAND_STATES.WITHOUT_URL);
			webView.notifyMraidStateChange(WSMraid.STATES.EXPANDED);
			publishMraidContainerExpanded(AnimationDirection.FULLSCREEN, adDimension.getExpandedAdWidth(), adDimension.getExpandedAdHeight());
			
			Log.d("jdoe", "Left: " + left + " Top: " + top + 
				" Right: " + right + " Bottom: " + bottom + 
				" - OLD Left: " + oldLeft + " Top: " + oldTop + 
				" Right: " + oldRight + " Bottom: " + oldBottom);
			
		    }
		});

		modalView = new ModalWebView(mraidContext, true);
		modalView.setOpenedFromMraid(true);
		// The modal draws its own close control only when the ad has not asked to draw one itself.
		modalView.setClosable(!isCustomClose);

		modalView.setCustomDismissListener(new OnCustomDismissListener() {

		    @Override
		    public void onDismissing(DialogInterface dialog) {
		    }

		    // Undoes the expand: restores orientation, clears the expand state and orientation
		    // properties, reports DEFAULT and a collapse to the default size, resumes refresh and
		    // shows adSpace again.
		    @SuppressLint("WrongConstant")
		    @Override
		    public void onDismiss(DialogInterface dialog) {
			((Activity) mraidContext).setRequestedOrientation(savedOrientation);

			webView.setMraidExpandState(WSMraid.EXPAND_STATES.NONE);
			webView.resetMraidOrientationProperties();
			webView.notifyMraidStateChange(WSMraid.STATES.DEFAULT);
			publishMraidContainerCollapsed(AnimationDirection.FULLSCREEN,
				adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());
			adManager.resumeAdUpdate();
			adSpace.setVisibility(View.VISIBLE);
		    }

		    @Override
		    public void onDismissButtonClicked() {
			// Goes through closeMraidModalView so the ad view is returned to adSpace before the
			// dialog closes.
			closeMraidModalView();
		    }
		});

		// Captured right before updateOrientation may change it, so dismissal returns the activity
		// to the orientation it had at expand time.
		if (mraidContext instanceof Activity) {
		    savedOrientation = ((Activity) mraidContext).getRequestedOrientation();
		}
		modalView.setModalViewEventListener(modalViewEventListener);

		// Set before the checks below, because updateOrientation only acts when the state is
		// EXPANDED or the ad is an interstitial.
		webView.getWSMraid().setState(WSMraid.STATES.EXPANDED);
		/* Orientation set as PORTRAIT/LANDSCAPE and device is not at current orientation. */
		if (!isMraidExpandPossible()) {
		    // Only the orientation request is made here; the content is not moved into the modal,
		    // and the state set above stays EXPANDED.
		    updateOrientation();
		    return;
		}

		updateOrientation();
		// Moves the switcher into the modal at the expanded pixel size; this layout fires the
		// listener registered above.
		modalView.setMraidContent(parentAdViewSwitcher, new RelativeLayout.LayoutParams(
			adDimension.getExpandedAdWidth(), adDimension.getExpandedAdHeight()));
		webView.setModalChildViewShowing(true);
		// A resize popup still on screen is closed through its own no-URL expand variant.
		if (wsMraidResizePopupWindow.isShowing()) {
		    wsMraidResizePopupWindow.dismissFromWithOutUrlExpand();
		}
	    }
	});
    }

    /**
     * Open Ad in a {@link ModalWebView} with the url passed with the mraid "expand()" call.
     */
    private void openAdViewInModalViewWithURL() {

	// Posted to mraidHandler, not to a main-looper handler as the no-URL path does.
	mraidHandler.post(new Runnable() {

	    public void run() {

		adManager.pauseAdUpdate();
		// Any inline resize close button is dropped, because the ad now shows in a separate modal
		// page.
		removeResizedViewCloseButton();

		modalView = new ModalWebView(mraidContext, false);
		modalView.setOpenedFromMraid(true);
		webView.setModalChildViewShowing(true);

		modalView.setCustomDismissListener(new OnCustomDismissListener() {

		    public void onDismissing(DialogInterface dialog) {
		    }

		    public void onDismiss(DialogInterface dialog) {
			// Nothing to do
		    }

		    public void onDismissButtonClicked() {
			// The ad view never left adSpace on this path, so the close button only needs to
			// dismiss; restoring happens in the listener below.
			modalView.dismiss();
		    }
		});

		// Runs on every dismissal of this modal, whether from the button, closeMraidModalView or
		// the dialog itself.
		modalView.setOnDismissListener(new DialogInterface.OnDismissListener() {

		    public void onDismiss(DialogInterface dialog) {

			/*
			 * Reset the parentAdViewSwitcher to its default layout & size after the dismiss of the ModalWebView.
			 */
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {

			    parentAdViewSwitcher.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				    RelativeLayout.LayoutParams.WRAP_CONTENT));
			} else {

			    parentAdViewSwitcher.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				    RelativeLayout.LayoutParams.WRAP_CONTENT));
			}
			// Set back the default width/height to the ad webview.
			webView.setViewSize(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());
			// Forces adSpace to re-measure at the restored default size.
			adSpace.requestLayout();

			// Notify the container, Ad is collapsed
			publishMraidContainerCollapsed(AnimationDirection.FULLSCREEN, adDimension.getDefaultAdWidth(),
				adDimension.getDefaultAdHeight());
			adManager.resumeAdUpdate();
			// State notifications follow the collapse callback and refresh resume; expand state
			// and orientation properties are cleared last.
			webView.notifyMraidStateChange(WSMraid.STATES.DEFAULT);
			webView.setMraidExpandState(WSMraid.EXPAND_STATES.NONE);
			webView.resetMraidOrientationProperties();
		    }
		});
		modalView.setModalViewEventListener(modalViewEventListener);
		modalView.setControlBarVisible(false);
		/*
		 * Decode the url, as it may contain special characters.
		 */
		modalView.loadUrl(URLDecoder.decode(expandUrl), adDimension.getExpandedAdWidth(), adDimension.getExpandedAdHeight(),
			!isCustomClose);
		// A showing resize popup is dismissed, and its dismiss listener puts the inline ad back to
		// its default layout.
		closeMraidResizePopupAd();

		// Unlike the no-URL path, EXPANDED is reported right away, without waiting for a layout
		// pass.
		webView.setMraidExpandState(WSMraid.EXPAND_STATES.WITH_URL);
		webView.notifyMraidStateChange(WSMraid.STATES.EXPANDED);// Notify the
									// container,
									// Ad is
									// expanded
		publishMraidContainerExpanded(AnimationDirection.FULLSCREEN, adDimension.getExpandedAdWidth(), adDimension.getExpandedAdHeight());
	    }
	});
    }

    /**
     * Find the size at which the MRAID ad should be expanded, based on supplied expand properties.
     */
    private void recalculateMraidExpandProperties() {

	// Expand properties are read as name/value text pairs from the web view's MRAID state.
	List<NameValuePair> expandProperties = webView.getMraidExpandProperties();

	// Defaults to the whole device size when no width or height is supplied.
	int newWidth = Integer.parseInt(deviceInfo.getDeviceWidth());
	int newHeight = Integer.parseInt(deviceInfo.getDeviceHeight());

	if (expandProperties != null) {
	    for (NameValuePair nvp : expandProperties) {
		// Names match without regard to case; width and height are MRAID points converted to
		// device pixels, and any other names are skipped.
		if (nvp.getName().equalsIgnoreCase("height")) {
		    // Integer.parseInt rejects values such as 320.5, and the NumberFormatException leaves
		    // this bridge call before the expand goes on.
		    newHeight = IOUtils.convertMraidPointToDevicePixel(Integer.parseInt(nvp.getValue()),
			    mraidContext);

		} else if (nvp.getName().equalsIgnoreCase("width")) {
		    newWidth = IOUtils.convertMraidPointToDevicePixel(Integer.parseInt(nvp.getValue()),
			    mraidContext);

		} else if (nvp.getName().equalsIgnoreCase("useCustomClose")) {
		    // Boolean.parseBoolean gives true only for the text true in any case; anything else,
		    // null included, gives false.
		    isCustomClose = Boolean.parseBoolean(nvp.getValue());
		}
	    }
	}

	// Both sizes are always written back, so a call without width or height resets them to the
	// device size.
	adDimension.setExpandedAdWidth(newWidth);
	adDimension.setExpandedAdHeight(newHeight);
    }

    @Override
    @JavascriptInterface
    public void mraid_setExpandProperties(String properties) {
	// Only stored; the values take effect at the next mraid_expand.
	webView.getWSMraid().setExpandProperties(properties);
    }

    @Override
    @JavascriptInterface
    @SuppressLint("WrongConstant")
    public void mraid_close() {

	// The state is read before anything changes, and orientation is restored first for every
	// state.
	WSMraid.STATES currentAdState = webView.getMraidState();
	if (mraidContext instanceof Activity) {
	    ((Activity) mraidContext).setRequestedOrientation(savedOrientation);
	}

	// DEFAULT hides the ad, EXPANDED closes the modal, and RESIZED dismisses the popup, whose
	// listener restores the default layout; any other state only gets the orientation restore.
	if (currentAdState == WSMraid.STATES.DEFAULT) {

	    doDefaultStateCloseTask();
	} else if (currentAdState == WSMraid.STATES.EXPANDED) {

	    doExpandedStateCloseTask();
	} else if (currentAdState == WSMraid.STATES.RESIZED) {
	    mraidHandler.post(new Runnable() {

		public void run() {
		    wsMraidResizePopupWindow.dismiss();
		}
	    });
	}
    }

    /**
     * Perform All the tasks when close is called if the MRAID ad is in the DEFAULT state.
     */
    private void doDefaultStateCloseTask() {

	// Closing from DEFAULT hides the ad: HIDDEN is reported, viewability turns off, and adSpace
	// closes the ad.
	mraidHandler.post(new Runnable() {

	    public void run() {

		// Closing is the same as hiding so hide the ad container
		webView.notifyMraidStateChange(WSMraid.STATES.HIDDEN);

		webView.notifyViewableStateChanged(false);

		adSpace.closeAd();
	    }
	});
    }

    /**
     * Perform All the tasks when close is called if MRAID ad is in the RESIZED state.
     */
    @SuppressWarnings("unused")
    private void doResizedStateCloseTask() {

	// Undoes an inline resize from resize(): drops the close button, reports the default size,
	// clears margins and padding, restores the default size and scaling, then reports DEFAULT and
	// resumes refresh.
	mraidHandler.post(new Runnable() {

	    public void run() {
		removeResizedViewCloseButton();
		webView.getWSMraid().fireSizeChangeEvent(adDimension.getDefaultAdWidth(),
			adDimension.getDefaultAdHeight());

		parentAdViewSwitcher.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT));
		((RelativeLayout.LayoutParams) parentAdViewSwitcher.getLayoutParams()).setMargins(0, 0, 0, 0);
		webView.setPadding(0, 0, 0, 0);
		webView.setViewSize(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(),
			adDimension.getDefaultScalingFactor());
		adSpace.requestLayout();

		if (mraidActionListener != null) {
		    mraidActionListener.onResized(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());
		}
		webView.notifyMraidStateChange(WSMraid.STATES.DEFAULT);
		adManager.resumeAdUpdate();
	    }
	});
    }

    /**
     * Perform All the tasks when close is called if MRAID ad is in the EXPANDED state.
     */
    private void doExpandedStateCloseTask() {

	// Bound to the main looper so the overlay and modal work runs on the UI thread.
	Handler handler = new Handler(mraidContext.getMainLooper());

	handler.post(new Runnable() {

	    public void run() {
		// The web view's parent must be an AdWebView here, otherwise the cast throws
		// ClassCastException.
		AdWebView view = ((AdWebView) webView.getParent());

		/*
		 * Before closing ModalWebView, set closable state to false, as closable state is set true in native
		 * AdWebView when any request coming from server and when mraid close is called we should make sure that
		 * we dontAdd the close button again in overlay as modal view already have the close button in the overlay.
		 */
		view.setClosable(false);
		// The overlay close button is turned off before dismissing, because the modal already
		// shows its own.
		view.updateCloseButtonState();
		closeMraidModalView();
	    }
	});
    }

    @Override
    @JavascriptInterface
    public void mraid_open(String url) {

	openUrl = url;
	mraidHandler.post(new Runnable() {

	    public void run() {
		// Refresh is paused only from DEFAULT, since expand and resize have already paused it;
		// onDismissed below mirrors this check.
		if (webView.getMraidState() == WSMraid.STATES.DEFAULT) {
		    adManager.pauseAdUpdate();
		}
		webView.setModalChildViewShowing(true);
		// A new browser is made on each call; the field keeps the latest one, which cleanUp
		// destroys.
		wsInternalBrowser = WSInternalBrowserFactory.getWSInternalBrowser(mraidContext);
		wsInternalBrowser.setStateEventListener(new StateEventListener() {

		    @Override
		    public void onReady() {
			try {
			    // The URL reaches the bridge percent-encoded and is decoded as UTF-8 just before
			    // launch.
			    wsInternalBrowser.launchUrl(URLDecoder.decode(openUrl, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
			    Log.d(TAG, e.getMessage());
			}
		    }

		    @Override
		    public void onShown() {

			// Posted through mraidHandler so the listener is called on that handler's thread
			// instead of the browser's.
			mraidHandler.post(new Runnable() {

			    public void run() {
				modalViewEventListener.onModalViewShown();
			    }
			});
		    }

		    @Override
		    public void onError(WSInternalBrowserException wsInternalBrowserException) {
		    }

		    @Override
		    public void onDismissed() {
			if (webView.getMraidState() == WSMraid.STATES.DEFAULT) {
			    adManager.resumeAdUpdate();
			}
			modalViewEventListener.onModalViewDismissed();
		    }
		});
		wsInternalBrowser.setNavigationEventListener(new NavigationEventListener() {

		    @Override
		    public void onPageLoadStarted() {
		    }

		    @Override
		    public void onPageLoadFinished() {

		    }

		    @Override
		    public void onPageLoadFailed() {

		    }

		    @Override
		    public void onPageLoadAborted() {

		    }
		});
	    }
	});
    }

    @Override
    @JavascriptInterface
    public void mraid_resize() {

	// Properties come from the last mraid_setResizeProperties; missing or empty ones end the call
	// with an MRAID error.
	resizeProperties = webView.getWSMraid().getResizeProperties();
	if (resizeProperties == null || resizeProperties.isEmpty()) {
	    webView.getWSMraid().fireErrorEvent("Resize properties not set", "resize");
	    return;
	}
	
        WSMraid.STATES currentAdState = webView.getMraidState();
                
        // Interstitials ignore resize without any error event.
        if (webView.getMraidPlacementType() == WSMraid.PLACEMENT_TYPES.INTERSTITIAL) {
	    return;
	}
        
        // Only DEFAULT and RESIZED ads may resize; other states get an error event and no change.
        if ((currentAdState != WSMraid.STATES.DEFAULT)
	    && (currentAdState != WSMraid.STATES.RESIZED)) {
	    webView.getWSMraid().fireErrorEvent("Resize : cannot resize an ad that is not in default state.",
		    "resize");
	    return;
	}

	mraidHandler.post(new Runnable() {

	    public void run() {

		// Parsed on the handler thread from the snapshot in resizeProperties.
		final ResizedMraidProperties resizedProperties = parseResizeProperties(resizeProperties);

		// RESIZED state, the size change event and the listener callback wait for the first layout
		// at the new size; the listener removes itself so it runs once.
		webView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

		    @Override
		    public void onLayoutChange(View v, int left, int top, int right, int bottom,
			    int oldLeft, int oldTop, int oldRight, int oldBottom) {
			
			removeOnLayoutChangeListener(webView, this);
			/* Mraid Resized State notification */
			webView.getWSMraid().setState(WSMraid.STATES.RESIZED);
			webView.notifyMraidStateChange(WSMraid.STATES.RESIZED);
			webView.getWSMraid().fireSizeChangeEvent(resizedProperties.getWidth(), resizedProperties.getHeight());
			publishMraidContainerResized(resizedProperties.getWidth(), resizedProperties.getHeight());
			
		    }
		});

		// The popup shows the ad at the resize size and offsets, with the named close position and
		// off-screen rule.
		mraidResizedAdInPopup(resizedProperties.width, resizedProperties.height, resizedProperties.offsetX,
			resizedProperties.offsetY, resizedProperties.closePosition, resizedProperties.offScreen);

		// Set the webview dimensions to the resize size.
		webView.setViewSize(resizedProperties.getWidth(), resizedProperties.getHeight());
		webView.requestLayout();
	    }
	});
    }

    @Override
    @JavascriptInterface
    public void mraid_setOrientationProperties(String properties) {
	webView.getWSMraid().setOrientationProperties(properties);
	// Applied at once when expanded or interstitial; in other states it is only stored for the
	// next expand.
	updateOrientation();
    }

    @Override
    @JavascriptInterface
    public void mraid_setResizeProperties(String properties, String isPixel) {
	// Only stored; mraid_resize reads them back.
	webView.getWSMraid().setResizeProperties(properties);
    }

    @Override
    @JavascriptInterface
    public void mraid_playVideo(String url) {
	
	try {
	    Intent videoIntent = new Intent(Intent.ACTION_VIEW);
	    videoIntent.setDataAndType(Uri.parse(url), "video/*");
	    // NEW_TASK lets the intent start even when the context is not an Activity.
	    videoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    mraidContext.startActivity(videoIntent);
	    
	} catch (Exception e) {

	    webView.getWSMraid().fireErrorEvent(e.getMessage(), "playVideo");
	}
    }

    @Override
    @JavascriptInterface
    /**
     * WebView storePicture function.
     * @param url - String URL of the picture to be stored.
     */
    public void mraid_storePicture(final String url) {

	// The dialog must be built on a looper thread, so it is posted; only Ok continues to the save,
	// and Cancel neither saves nor fires an error.
	mraidHandler.post(new Runnable() {

	    public void run() {

		new AlertDialog.Builder(mraidContext).setCancelable(true)
			.setMessage("Do you want to save the picture?")
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			    public void onClick(DialogInterface dialog, int which) {
				storePictureIntoPhoneMemory(url);
			    }
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			    public void onClick(DialogInterface dialog, int which) {
			    }
			}).show();
	    }
	});
    }

    /**
     * Stores the given picture into phone memory.
     * 
     * @param imageUrl
     *            {@link String} Image url.
     */
    private void storePictureIntoPhoneMemory(final String imageUrl) {

	/* Calling the capability service. */
	boolean hasStoragePermission = CapabilityManager.isStorageCapabilityPermitted(mraidContext, new PermissionResultCallBlock() {

	    @Override
	    public void perform(int requestCode, String[] permissions, int[] grantResults) {

		// Cleared on any result so the next store call starts fresh.
		isStoragePermissionRequested = false;
		// Only request code 5 with a first result of PERMISSION_GRANTED starts the download; any
		// other code or result fires the denial error.
		if (requestCode == 5) {
		    if ((grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
			new StorePictureTask().execute(imageUrl);
			return;
		    }
		}
		webView.getWSMraid().fireErrorEvent("Device local storage access permission is denied.", "storePicture");
	    }

	    @Override
	    public void onPermissionRequested() {
		isStoragePermissionRequested = true;
	    }
	}, true);

	// Three outcomes: already granted downloads now; not granted with a request in flight, flagged
	// by onPermissionRequested during the check, waits for perform; not granted and not requested
	// fires the error now.
	if (hasStoragePermission) {
	    StorePictureTask storePictureTask = new StorePictureTask();
	    storePictureTask.execute(imageUrl);
	} else if (!isStoragePermissionRequested) {
	    /* Permission has been denied. So firing an error event. */
	    webView.getWSMraid().fireErrorEvent("Device local storage access permission is denied.", "storePicture");
	}
    }

    /**
     * Runs saveInFile off the UI thread for the first URL passed to execute.
     */
    private class StorePictureTask extends AsyncTask<String, Void, Void> {

	@Override
	protected Void doInBackground(String... params) {
	    saveInFile(params[0]);
	    return null;
	}
    }

    /**
     * Keeps isAdSpaceAttachedToWindow in step with adSpace so position queries skip screen lookups
     * while it is detached.
     */
    private class ViewAttachStateChangeListener implements View.OnAttachStateChangeListener {

	@Override
	public void onViewAttachedToWindow(View v) {
	    isAdSpaceAttachedToWindow = true;
	}

	@Override
	public void onViewDetachedFromWindow(View v) {
	    isAdSpaceAttachedToWindow = false;
	}
    }

    /** Save picture to the disk. */
    private void saveInFile(String url) {

	// Downloads the image, writes it under a random name in the public cache directory and asks
	// the media scanner to index it; any failure becomes a storePicture error event.
	FileOutputStream fileOutputStream = null;
	MediaScannerConnection.MediaScannerConnectionClient connectionClient;
	try {

	    // With no public cache directory the call returns with no file and no error event.
	    File storageLocation = IOUtils.getExternalStoragePublicCacheDir();
	    if (storageLocation == null) {
		/* No public cache directory is available on external storage. */

		return;
	    }
	    final HttpManager httpManager = new HttpManager();

	    /**
	     * Take the URL from html tag and build a java.net.URL. Then take java.net.URL to build
	     * java.net.URI. URI can handle the special characters and can give URI encoded URL.
	     **/
	    URL requestedUrl = new URL(url);
	    // The multi-argument URI constructor quotes characters that are illegal in each component,
	    // and toASCIIString escapes non-ASCII ones. User info, port and query are passed on; only
	    // the fragment, which a request does not carry, is left out.
	    URI uri = new URI(requestedUrl.getProtocol(), requestedUrl.getUserInfo(), requestedUrl.getHost(),
		    requestedUrl.getPort(), requestedUrl.getPath(), requestedUrl.getQuery(), null);
	    String requestUrl = uri.toASCIIString();
	    // The file suffix comes from the content type: image/png gives a name like
	    // random-uuid.png, while a type without image/ is appended whole.
	    String contentType = httpManager.getContentType(requestUrl);
	    final File toFile = new File(storageLocation, UUID.randomUUID().toString()
		    + contentType.replace("image/", "."));
	    // The canonical parent must equal the storage directory, so a content type that adds path
	    // segments cannot place the file elsewhere; such a name throws IOException and becomes an
	    // error event.
	    File targetParent = toFile.getCanonicalFile().getParentFile();
	    if (targetParent == null || !targetParent.equals(storageLocation.getCanonicalFile())) {
		throw new IOException("Invalid picture file name: " + toFile.getName());
	    }

	    // The whole response body is held in memory and written in one call.
	    byte[] response = httpManager.getResponseFromHttpRequest(requestUrl, null);
	    fileOutputStream = new FileOutputStream(toFile);
	    fileOutputStream.write(response);
	    // Connect, scan, then disconnect on completion; the callbacks read the connection through
	    // the field, so it is assigned before connect is called.
	    connectionClient = new MediaScannerConnection.MediaScannerConnectionClient() {

		public void onScanCompleted(String path, Uri uri) {

		    mediaScannerConnection.disconnect();
		}

		public void onMediaScannerConnected() {

		    mediaScannerConnection.scanFile(toFile.getAbsolutePath(), null);
		}
	    };
	    mediaScannerConnection = new MediaScannerConnection(mraidContext, connectionClient);
	    mediaScannerConnection.connect();
	} catch (Exception e) {
	    webView.getWSMraid().fireErrorEvent(e.getMessage(), "storePicture");

	} finally {
	    // Errors while flushing or closing are dropped after the error event, if any, has gone
	    // out.
	    try {

		if (fileOutputStream != null) {
		    fileOutputStream.flush();
		    fileOutputStream.close();

		}
	    } catch (Exception e) {
	    }
	}
    }

    @Override
    @JavascriptInterface
    public void mraid_createCalendarEntry(String parameters) {

	try {

	    // Parameters arrive as URL-encoded JSON and are decoded as UTF-8 before parsing.
	    JSONObject calendarEventJSONObject = new JSONObject(URLDecoder.decode(parameters, "utf-8"));
	    ICalEvent calendarEvent = CalendarUtils.buildCalendarEvent(calendarEventJSONObject);

	    Intent calIntent = new Intent(Intent.ACTION_EDIT);
	    calIntent.setType("vnd.android.cursor.item/event");
	    // The event's description becomes the title and its summary the description.
	    calIntent.putExtra("title", calendarEvent.getDescription());
	    calIntent.putExtra("eventLocation", calendarEvent.getLocation());
	    calIntent.putExtra("description", calendarEvent.getSummary());
	    // Start and end are passed as epoch milliseconds.
	    calIntent.putExtra("beginTime", calendarEvent.getStartDate().getTime());
	    calIntent.putExtra("endTime", calendarEvent.getEndDate().getTime());
	    calIntent.putExtra("eventStatus", calendarEvent.getStatus());

	    // A recurrence rule is attached only when the event has one.
	    if (calendarEvent.getRecurrnceRule() != null)
		calIntent.putExtra("rrule", calendarEvent.getRecurrnceRule());

	    mraidContext.startActivity(calIntent);

	} catch (Exception e) {
	    // Failures are only printed; the script gets no MRAID error event.
	    e.printStackTrace();
	}
    }

    @Override
    @JavascriptInterface
    public int mraid_getOrientation() {
	// Returns the Configuration orientation value, where 1 is portrait and 2 is landscape.
	return mraidContext.getResources().getConfiguration().orientation;
    }

    /** Update the screen orientation according to MRAID setOrientationProperties call. */
    private void updateOrientation() {

	// Orientation is only enforced while expanded or for interstitials; in other states the
	// properties wait for the next expand.
	WSMraid.STATES adState = webView.getWSMraid().getState();
	if ((adState == WSMraid.STATES.EXPANDED)
		|| (webView.getMraidPlacementType() == WSMraid.PLACEMENT_TYPES.INTERSTITIAL)) {
	    WSMraidOrientationProperties orientationProperties = webView.getWSMraid().getOrientationProperties();
	    setOrientation(orientationProperties.allowOrientationChange, orientationProperties.forceOrientation);
	}
    }

    /**
     * Get the screen orientation according to the configuration of the device.
     * 
     * @return the screen orientation as an {@link ActivityInfo} orientation value.
     */
    private int getScreenOrientation() {
	// Maps the current rotation to an ActivityInfo orientation, taking into account whether the
	// device's natural orientation is portrait or landscape.
	int rotation;
	if (mraidContext instanceof Activity) {
	    // For an Activity, rotation is the display's Surface rotation constant.
	    rotation = ((Activity) mraidContext).getWindowManager().getDefaultDisplay().getRotation();
	} else {
	    rotation = mraidContext.getResources().getConfiguration().orientation;
	}
	int width, height;
	width = deviceInfo.getDeviceWidthInInteger();
	height = deviceInfo.getDeviceHeightInInteger();
	int orientation;

	// if the device's natural orientation is portrait:
	if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width)
		|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height)) {
	    switch (rotation) {

	    case Surface.ROTATION_0:
		orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		break;
	    case Surface.ROTATION_90:
		orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		break;
	    case Surface.ROTATION_180:
		orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		break;
	    case Surface.ROTATION_270:
		orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		break;
	    default:
		orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		break;
	    }
	} else {
	    // if the device's natural orientation is landscape or if the device
	    // is square:
	    switch (rotation) {
	    case Surface.ROTATION_0:
		orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		break;
	    case Surface.ROTATION_90:
		orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		break;
	    case Surface.ROTATION_180:
		orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		break;
	    case Surface.ROTATION_270:
		orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		break;
	    default:
		orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		break;
	    }
	}
	return orientation;
    }

    /** Set the orientation of Ad as per the MRAID setOrientationProperties call. */
    private void setOrientation(boolean allowOrientationChange, WSMraid.FORCE_ORIENTATION_PROPERTIES orientation) {

	// Only an Activity can request an orientation, so other contexts leave it as it is.
	if (!(mraidContext instanceof Activity)) {
	    return;
	}

	int currentOrientation = getScreenOrientation();

	// A forced orientation keeps the reverse variant when the device is already in it, so forcing
	// PORTRAIT while upside down does not rotate by 180 degrees.
	switch (orientation) {
	case PORTRAIT:
	    if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
		((Activity) mraidContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
	    } else {
		((Activity) mraidContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }

	    break;
	case LANDSCAPE:
	    if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
		((Activity) mraidContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	    } else {
		((Activity) mraidContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    }
	    break;
	case NONE:
	    break;

	}
	// allowOrientationChange overrides any forced request with the sensor, so PORTRAIT with allow
	// true ends as SENSOR; with allow false and NONE the current orientation is locked.
	if (allowOrientationChange) {
	    ((Activity) mraidContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	} else if (orientation == WSMraid.FORCE_ORIENTATION_PROPERTIES.NONE) {
	    currentOrientation = getScreenOrientation();
	    ((Activity) mraidContext).setRequestedOrientation(currentOrientation);
	}
    }

    /** Parse the Resize properties passed with mraid_setResizeProperties() call. */
    private ResizedMraidProperties parseResizeProperties(
	    List<NameValuePair> resizeProperties) {
	// Fields not present in the list stay null in the result.
	Integer width = null;
	Integer height = null;
	Integer offsetX = null;
	Integer offsetY = null;
	Boolean allowOffScreen = null;
	String closePosition = null;

	int value;
	for (NameValuePair nvp : resizeProperties) {

	    String tempValue = nvp.getValue();
	    int tempStart = tempValue.indexOf(".");
	    if (tempStart != -1) {
		tempValue = tempValue.substring(0, tempStart - 1);
	    }
	    if (nvp == null || nvp.getName() == null) {
		continue;
	    }

	    // Numbers are parsed as doubles and truncated, so 250.7 becomes 250; text that does not
	    // parse counts as 0.
	    value = 0;
	    tempValue = nvp.getValue();
	    try {
		value = (int) Double.parseDouble(tempValue);
	    } catch (Exception ignored) {
	    }

	    // Names must match the WSMraid property names exactly, case included; size and offset
	    // values are MRAID points converted to device pixels.
	    if (nvp.getName().compareTo(WSMraid.getResizePropertiesName(WSMraid.RESIZE_PROPERTIES.WIDTH)) == 0) {
		width = IOUtils.convertMraidPointToDevicePixel(value, mraidContext);
	    } else if (nvp.getName().compareTo(WSMraid.getResizePropertiesName(WSMraid.RESIZE_PROPERTIES.HEIGHT)) == 0) {
		height = IOUtils.convertMraidPointToDevicePixel(value, mraidContext);
	    } else if (nvp.getName().compareTo(WSMraid.getResizePropertiesName(WSMraid.RESIZE_PROPERTIES.OFFSET_X)) == 0) {
		offsetX = IOUtils.convertMraidPointToDevicePixel(value, mraidContext);
	    } else if (nvp.getName().compareTo(WSMraid.getResizePropertiesName(WSMraid.RESIZE_PROPERTIES.OFFSET_Y)) == 0) {
		offsetY = IOUtils.convertMraidPointToDevicePixel(value, mraidContext);
	    } else if (nvp.getName().compareTo(WSMraid.getResizePropertiesName(WSMraid.RESIZE_PROPERTIES.CUSTOM_CLOSE_POSITION)) == 0) {
		String propertyValue = nvp.getValue();
		// An empty close position falls back to the top-right name.
		if (propertyValue != null && propertyValue.length() > 0) {
		    closePosition = propertyValue;
		} else {
		    closePosition = WSMraid.getResizeCustomClosePositionName(WSMraid.RESIZE_CUSTOM_CLOSE_POSITION.TOP_RIGHT);
		}
	    } else if (nvp.getName().compareTo(WSMraid.getResizePropertiesName(WSMraid.RESIZE_PROPERTIES.ALLOW_OFF_SCREEN)) == 0) {
		String propertyValue = nvp.getValue();
		// Only the text true in any case enables off-screen placement.
		allowOffScreen = Boolean.parseBoolean(propertyValue);
	    }
	}

	return new ResizedMraidProperties(width, height, closePosition, offsetX, offsetY, allowOffScreen);
    }

    @SuppressWarnings("unused")
    /**
     * Resize the webview according to the properties passed with the mraid_resize() call.
     * @param width - Resize width
     * @param height - Resize height
     * @param offX - Resize offset from the X
     * @param offY - Resize offset from the Y
     * @param customClosePosition - Use the custom close
     * @param allowOffscreen - Allow the resize view to be out of screen or not
     */
    private void resize(int width, int height, int offX, int offY,
	    String customClosePosition, boolean allowOffscreen) {

	// Offsets are taken relative to adSpace by adding the web view's screen offset inside it; with
	// both at (0, 300) the requested offsets pass through unchanged.
	int adSpaceLocation[] = { 0, 0 };
	adSpace.getLocationOnScreen(adSpaceLocation);

	int webViewLocation[] = { 0, 0 };
	webView.getLocationOnScreen(webViewLocation);
	// count a position of webview relatively a parent
	int offsetX = offX + (webViewLocation[0] - adSpaceLocation[0]);
	int offsetY = offY + (webViewLocation[1] - adSpaceLocation[1]);

	// When off-screen is not allowed, size is clamped to the screen and the offset shifted back
	// inside. Example: screen width 1080, width 400, offsetX 900 overflows by 220, so offsetX
	// becomes 680; a negative offset becomes 0.
	if (!allowOffscreen) {

	    int screenWidth = metrics.widthPixels;
	    int screenHeight = metrics.heightPixels;
	    // Corrects size and offset if they will not fit into constraints
	    int adSpaceLeft = 0;
	    int adSpaceTop = 0;
	    int adSpaceBottom = screenHeight;
	    int adSpaceRight = screenWidth;

	    if (width > screenWidth) {
		width = screenWidth;
	    }

	    if (height > screenHeight) {
		height = screenHeight;
	    }

	    if (offsetX < adSpaceLeft) {
		offsetX = adSpaceLeft;
	    } else if (offsetX + width > adSpaceRight) {
		int extraSize = offsetX + width - adSpaceRight;
		offsetX -= extraSize;
	    }

	    if (offsetY < adSpaceTop) {
		offsetY = adSpaceTop;
	    } else if (offsetY + height > adSpaceBottom) {
		int extraSize = (offsetY + height) - adSpaceBottom;
		offsetY -= extraSize;
	    }
	} else {

	    // With off-screen allowed, only the close area must stay visible: its square is placed at
	    // the named position, TOP_RIGHT by default, moved by the offsets and checked against the
	    // screen edges.
	    int closeButtonSize = IOUtils.convertMraidPointToDevicePixel(CLOSE_BUTTON_SIZE, mraidContext);

	    int xCloseButton = width - closeButtonSize;
	    int yCloseButton = 0;

	    switch (WSMraid.getResizeCustomClosePositionByName(customClosePosition)) {
	    case TOP_LEFT:
		xCloseButton = 0;
		yCloseButton = 0;
		break;
	    case TOP_CENTER:
		// Centered positions subtract half the button from half the width; with width 300 and
		// button 100 the left edge is 100.
		xCloseButton = (width) / 2 - closeButtonSize / 2;
		yCloseButton = 0;
		break;
	    case CENTER:
		xCloseButton = (width) / 2 - closeButtonSize / 2;
		yCloseButton = (height) / 2 - closeButtonSize / 2;
		break;
	    case TOP_RIGHT:
		break;
	    case BOTTOM_LEFT:
		xCloseButton = 0;
		yCloseButton = (height) - closeButtonSize;
		break;
	    case BOTTOM_RIGHT:
		xCloseButton = (width) - closeButtonSize;
		yCloseButton = (height) - closeButtonSize;
		break;
	    case BOTTOM_CENTER:
		xCloseButton = (width) / 2 - closeButtonSize / 2;
		yCloseButton = (height) - closeButtonSize;
		break;
	    default:
		break;
	    }

	    xCloseButton += offsetX;
	    yCloseButton += offsetY;

	    int screenBorderLeft = 0;
	    int screenBorderTop = 0;
	    int screenBorderRight = metrics.widthPixels;
	    int screenBorderBottom = metrics.heightPixels;

	    if (xCloseButton < screenBorderLeft || yCloseButton < screenBorderTop
		    || xCloseButton + closeButtonSize > screenBorderRight
		    || yCloseButton + closeButtonSize > screenBorderBottom) {
		// The error is reported but the resize still goes ahead below.
		webView.getWSMraid().fireErrorEvent(
			"Resize operation must contain the close control on device screen.", "resize");
	    }
	}

	// Refresh stays paused until the resized ad is closed.
	adManager.pauseAdUpdate();

	RelativeLayout.LayoutParams resizeLayoutParams = new RelativeLayout.LayoutParams(width, height);
	resizeLayoutParams.setMargins(offsetX, offsetY, Integer.MIN_VALUE, Integer.MIN_VALUE);
	/*
	 * Publish mraid onSizeChange event if AD container is in "resized state".
	 */
	webView.getWSMraid().fireSizeChangeEvent(width, height);
	webView.getWSMraid().setState(WSMraid.STATES.RESIZED);
	webView.setViewSize(width, height);
	// The transparent button closes through mraid_close, which takes the RESIZED branch.
	closeButton = createResizeCloseButton(customClosePosition);
	closeButton.setOnClickListener(new View.OnClickListener() {

	    public void onClick(View v) {
		mraid_close();
	    }
	});

	// Added to adSpace and brought to front so it sits above the resized ad.
	adSpace.addView(closeButton);
	parentAdViewSwitcher.setLayoutParams(resizeLayoutParams);

	closeButton.bringToFront();
	adSpace.requestLayout();
    }

    /**
     * Set the button with respect to the position specified in the MRAID command.
     * @param closeButton - Close button for resizable view
     * @param customClosePosition - Absolute position of the button present on the popup
     * 
     */
    private void updateCloseButtonLayout(Button closeButton, String customClosePosition) {

	// The current layout params of the switcher supply the margins for the centered positions.
	RelativeLayout.LayoutParams adSpaceLayoutParams = (RelativeLayout.LayoutParams) parentAdViewSwitcher.getLayoutParams();

	// The button is CLOSE_BUTTON_SIZE MRAID points square, converted to pixels.
	RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams(
		IOUtils.convertMraidPointToDevicePixel(CLOSE_BUTTON_SIZE, mraidContext),
		IOUtils.convertMraidPointToDevicePixel(CLOSE_BUTTON_SIZE, mraidContext));

	// Corner positions use RelativeLayout alignment rules against the switcher's id, so both views
	// must share one RelativeLayout parent; centered positions use margin plus half the switcher
	// minus half the button, e.g. 20 + 600 / 2 - 150 / 2 = 245.
	switch (WSMraid.getResizeCustomClosePositionByName(customClosePosition)) {
	    case TOP_LEFT:
		closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, parentAdViewSwitcher.getId());
		closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_TOP, parentAdViewSwitcher.getId());
		break;
	    case TOP_CENTER:
		closeButtonLayoutParams.leftMargin = adSpaceLayoutParams.leftMargin + parentAdViewSwitcher.getWidth() / 2 - closeButtonLayoutParams.width / 2;
		closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_TOP, parentAdViewSwitcher.getId());
		break;
	    case CENTER:
		closeButtonLayoutParams.leftMargin = 
			adSpaceLayoutParams.leftMargin
			+ parentAdViewSwitcher.getWidth() / 2 - closeButtonLayoutParams.width / 2;
		closeButtonLayoutParams.topMargin = adSpaceLayoutParams.topMargin
		    + parentAdViewSwitcher.getHeight() / 2 - closeButtonLayoutParams.height / 2;
		break;
	    case TOP_RIGHT:
		closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, parentAdViewSwitcher.getId());
		closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_TOP, parentAdViewSwitcher.getId());
		break;
	    case BOTTOM_LEFT:
		closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, parentAdViewSwitcher.getId());
		closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, parentAdViewSwitcher.getId());
		break;
	    case BOTTOM_RIGHT:
		closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, parentAdViewSwitcher.getId());
		closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, parentAdViewSwitcher.getId());
		break;
	    case BOTTOM_CENTER:
		closeButtonLayoutParams.leftMargin = 
			adSpaceLayoutParams.leftMargin
			+ parentAdViewSwitcher.getWidth() / 2 - closeButtonLayoutParams.width / 2;
		closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, parentAdViewSwitcher.getId());
		break;
	    // Unknown or missing names are placed top-right, the same as TOP_RIGHT.
	    default:
	    	closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, parentAdViewSwitcher.getId());
	    	closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_TOP, parentAdViewSwitcher.getId());
	}
	closeButton.setLayoutParams(closeButtonLayoutParams);
    }

    /**
     * Creates the transparent close button for the resized view.
     * @param where - Close position name
     * @return the close button
     */
    private Button createResizeCloseButton(String where) {
	// No text and a transparent background give an invisible touch area over the close graphic the
	// ad draws itself.
	Button resizeCloseButton = new Button(mraidContext);
	resizeCloseButton.setText("");
	resizeCloseButton.setBackgroundColor(Color.TRANSPARENT);
	updateCloseButtonLayout(resizeCloseButton, where);
	return resizeCloseButton;
    }

    /** Remove the close button for the resized view. */
    public void removeResizedViewCloseButton() {
	// Safe to call repeatedly; it does nothing when no button is present.
	if (closeButton != null) {
	    adSpace.removeView(closeButton);
	    closeButton = null;
	}
    }

    /**
     * Listener callbacks are optional; each publish helper does nothing while no listener is set.
     */
    private void publishMraidContainerExpanded(AnimationDirection expandDirection, int finalWidth, int finalHeight) {
	if (mraidActionListener != null) {
	    mraidActionListener.onExpanded(expandDirection, finalWidth, finalHeight);
	}
    }

    private void publishMraidContainerCollapsed(AnimationDirection collapsedDirection, int finalWidth, int finalHeight) {
	if (mraidActionListener != null) {
	    mraidActionListener.onCollapsed(collapsedDirection, finalWidth, finalHeight);
	}
    }

    private void publishMraidContainerResized(int finalWidth, int finalHeight) {
	if (mraidActionListener != null) {
	    mraidActionListener.onResized(finalWidth, finalHeight);
	}
    }

    @Override
    @JavascriptInterface
    public String mraid_getCurrentPosition() {

	// Defaults report zero size and a location of -10000 dp in both axes, far off screen, used
	// when no container exists or adSpace is detached.
	int adWidth = 0;
	int adHeight = 0;
	int containerLocation[] = { IOUtils.getDpToPix(mraidContext, -10000),
		IOUtils.getDpToPix(mraidContext, -10000) };

	WSMraid.EXPAND_STATES expandState = webView.getMraidExpandState();
	View adContainer;
	// A URL expand reports the modal's own web view; every other case reports the switcher.
	if (expandState == WSMraid.EXPAND_STATES.WITH_URL) {
	    adContainer = modalView.getModalAdWebView();
	} else {
	    adContainer = parentAdViewSwitcher;
	}

	if (adContainer != null) {
	    adWidth = adContainer.getWidth();
	    adHeight = adContainer.getHeight();
	    if (isAdSpaceAttachedToWindow) {
		adContainer.getLocationOnScreen(containerLocation);
		// Y is measured from below the status bar rather than from the top of the screen.
		containerLocation[1] = containerLocation[1] - deviceInfo.getStatusBarHeight();
	    }
	}

	JSONObject currentPosition = new JSONObject();
	// Each value is converted from pixels to MRAID points and stored as a string; a failure during
	// put leaves the fields added before it.
	try {
	    currentPosition.put(WSMraid.getCurrentPositionName(WSMraid.CURRENT_POSITION.X),
		    String.valueOf(IOUtils.convertDevicePixelToMraidPoint(containerLocation[0], mraidContext)));
	    currentPosition.put(WSMraid.getCurrentPositionName(WSMraid.CURRENT_POSITION.Y),
		    String.valueOf(IOUtils.convertDevicePixelToMraidPoint(containerLocation[1], mraidContext)));
	    currentPosition.put(WSMraid.getCurrentPositionName(WSMraid.CURRENT_POSITION.WIDTH),
		    String.valueOf(IOUtils.convertDevicePixelToMraidPoint(adWidth, mraidContext)));
	    currentPosition.put(WSMraid.getCurrentPositionName(WSMraid.CURRENT_POSITION.HEIGHT),
		    String.valueOf(IOUtils.convertDevicePixelToMraidPoint(adHeight, mraidContext)));
	} catch (Exception e) {
	}
	return currentPosition.toString();
    }

    private void initMraidResizedPopupWebView() {

	// Built once; its dismiss listener runs doPopupMraidResizedStateCloseTask, which restores the
	// default inline layout.
	WSMraidResizePopupWindow.PopupBuilder popupBuilder = new WSMraidResizePopupWindow.
	    PopupBuilder(mraidContext, adSpace, parentAdViewSwitcher, webView, adManager);

	popupBuilder
	    .setDeviceInfo(deviceInfo)
	    .setOnDismissListener(new WSMraidResizePopupWindow.OnDismissListener() {

		@Override
		public void onDismiss() {

		    doPopupMraidResizedStateCloseTask();
		}
	    });

	wsMraidResizePopupWindow = popupBuilder.build();
    }

    /**
     * Resize the ad as per the parameters specified in the MRAID command.
     * @param width - Resize width
     * @param height - Resize height
     * @param offX - Resize offset from the X
     * @param offY - Resize offset from the Y
     * @param customClosePosition - Use the custom close
     * @param allowOffscreen - Allow the resize view to be out of screen or not
     */
    private void mraidResizedAdInPopup(int width, int height, int offX, int offY, String customClosePosition, boolean allowOffscreen) {
	// The popup window applies the resize geometry and close placement itself.
	wsMraidResizePopupWindow.resizedAdInPopup(width, height, offX, offY, customClosePosition, allowOffscreen);
    }

    /** Restore the ad to its default state after the resize popup is dismissed. */
    private void doPopupMraidResizedStateCloseTask() {

	// A view may have only one parent, so the switcher is detached from the popup before it goes
	// back into adSpace; addView would otherwise throw IllegalStateException.
	ViewGroup webViewParent = (ViewGroup) parentAdViewSwitcher.getParent();
	if (webViewParent != null) {
	    webViewParent.removeView(parentAdViewSwitcher);
	}
	adSpace.addView(parentAdViewSwitcher);
	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
	    parentAdViewSwitcher.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
		    RelativeLayout.LayoutParams.WRAP_CONTENT));
	} else {
	    parentAdViewSwitcher.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
		    RelativeLayout.LayoutParams.WRAP_CONTENT));
	}
	((RelativeLayout.LayoutParams) parentAdViewSwitcher.getLayoutParams()).setMargins(0, 0, 0, 0);
	webView.setPadding(0, 0, 0, 0);

	// The size change event is fired with the default size before the view is set to it.
	webView.getWSMraid().fireSizeChangeEvent(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());
	webView.setViewSize(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());
	adSpace.requestLayout();
	// Makes adSpace visible again in case an earlier step hid it.
	adSpace.setVisibility(View.VISIBLE);

	if (mraidActionListener != null) {
	    mraidActionListener.onResized(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());
	}
	// DEFAULT is reported last, after the listener has seen the restored size.
	webView.notifyMraidStateChange(WSMraid.STATES.DEFAULT);
	adManager.resumeAdUpdate();
    }

    public void cleanUp() {

	// Releases the resize popup, the modal and the browser if present, and unregisters the attach
	// listener.
	if (wsMraidResizePopupWindow.isShowing()) {
	    wsMraidResizePopupWindow.cleanUp();
	}
	if (modalView != null) {
	    if (modalView.isShowing()) {
		modalView.cleanUp();
	    }
	}
	if (wsInternalBrowser != null) {
	    wsInternalBrowser.destroy();
	}
	if (attachStateChangeListener != null) {
	    adSpace.removeOnAttachStateChangeListener(attachStateChangeListener);
	}
	// Once cleared, later paths that touch the switcher would get null, so this should be the last
	// call on the controller.
	parentAdViewSwitcher = null;
    }

    public void resetMraidAd() {
	// The popup is closed always; the modal only for a no-URL expand, so a modal showing a URL
	// page stays open.
	closeMraidResizePopupAd();
	if (webView.getMraidExpandState() == WSMraid.EXPAND_STATES.WITHOUT_URL) {
	    closeMraidModalView();
	}
    }

    /**
     * Dismissing the popup triggers its listener, which restores the default inline layout.
     */
    private void closeMraidResizePopupAd() {
	if (wsMraidResizePopupWindow.isShowing()) {
	    wsMraidResizePopupWindow.dismiss();
	}
    }

    /**
     * Order matters: the web view is shrunk to the default size and the switcher is returned to
     * adSpace before the dialog is dismissed, so the dismiss callbacks find the ad back in place.
     */
    private void closeMraidModalView() {
	if (modalView != null) {
	    if (modalView.isShowing()) {

		RelativeLayout.LayoutParams adSpaceLayoutParameters = 
			new RelativeLayout.LayoutParams(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());

		webView.setViewSize(adSpaceLayoutParameters.width, adSpaceLayoutParameters.height);
		ViewReplacer viewReplacer = new ViewReplacer();
		viewReplacer.restore(parentAdViewSwitcher, adSpace, mraidContext, adSpaceLayoutParameters);
		modalView.dismiss();
	    }
	}
    }

    /*
     * To verify with MRAID compliance whether expand is possible. Expand will be done only if expand properties are
     * set as ForceOrientation.NONE or if device orientation is same as of set as via MRAID setOrientationProperties()
     * method call.
     */
    private boolean isMraidExpandPossible() {
	// The current screen orientation is turned into the MRAID orientation value to compare with
	// the forced one.
	WSMraid.FORCE_ORIENTATION_PROPERTIES deviceOrientationInMraid = webView.getWSMraid()
		.convertAndroidOrientationValueIntoMraidOrientation(getScreenOrientation());
	WSMraidOrientationProperties orientationProperties = webView.getWSMraid().getOrientationProperties();
	// Expand is blocked only when an orientation is forced, the activity restarts on orientation
	// changes, and the device is not already in that orientation; e.g. LANDSCAPE forced while in
	// portrait returns false, and all other cases return true.
	if ((orientationProperties.forceOrientation != WSMraid.FORCE_ORIENTATION_PROPERTIES.NONE)
		&& (!WSActivityInfo.isActivityHandleOrientationConfigChanges(mraidContext))) {
	    return orientationProperties.forceOrientation == deviceOrientationInMraid;
	}
	return true;
    }
}

/*
 * Hosts an ad's WSWebView and a close button in the top-right corner, and connects the page's
 * JavaScript to native RPC objects. The constructor builds both views, then creates a
 * RemoteObjectController whose callback pushes messages back into the web view, registers the RPC
 * classes on it and exposes it to the page as "sdk" through a JavascriptRpcBridge. While the
 * layout is attached to a window, a scroll listener tells the web view whether it is inside the
 * viewport. The close button is shown by calling setClosable and then updateCloseButtonState.
 * cleanUp tears down the web view, pending handler tasks and RPC instances.
 */
package com.bellemex.internal.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.bellemex.AdSpace;
import com.bellemex.adspace.AdSpaceController;
import com.bellemex.adspace.WSController;
import com.bellemex.adspace.handlers.AdLayoutHandler;
import com.bellemex.adspace.handlers.AdMediaSessionHandler;
import com.bellemex.internal.JavascriptRpcBridge;
import com.bellemex.internal.browser.WispInternalBrowser;
import com.bellemex.internal.calendar.RPCCalendar;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.interfaces.OnAdCloseListener;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.ImageUtils;
import com.bellemex.internal.views.avrpc.RPCAudioController;
import com.bellemex.internal.views.avrpc.RPCVideoController;
import com.bellemex.internal.views.camerarpc.RPCCameraController;
import com.bellemex.wisper.base.WisperTestObject;
import com.bellemex.wisper.controller.RemoteObjectController;

public final class AdWebView extends RelativeLayout {
	private static final int WEBVIEW_ID							= 1000034;
	/**
	 * Close button side length in dp, converted to pixels with IOUtils.getDpToPix for both width
	 * and height, so the button is square.
	 */
	private static final int DEFAULT_BUTTON_WIDTH				= 50;
	private Context adWebViewContext					= null;
	
	private ImageButton closeButton;
	
	
	private OnAdCloseListener onAdCloseListener;
	/**
	 * Created on the constructing thread; updateCloseButtonState posts its view changes here.
	 */
	private Handler adWebViewHandler;
	/**
	 * Starts false, so the button stays hidden until setClosable(true) is followed by
	 * updateCloseButtonState.
	 */
	private boolean isClosable 									= false;
	
	private DeviceInfo deviceInfo								= null;
	
	private boolean isPaused									= false;
	
	private WSWebView wsWebView			   				= null;
	private AdSpace adSpace;

    private AdSpaceController adSpaceController;

	private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener;
	
	private RemoteObjectController rpcController;
	
	
	
	/**
	 * initAdWebView must run before registerEvents, because the click listener is attached to the
	 * closeButton it creates.
	 */
	public AdWebView(AdSpace adSpace, AdSpaceController adSpaceController, Context context, DeviceInfo deviceInfo) {
		super(context);
		this.adWebViewContext = context;
		this.deviceInfo = deviceInfo;
		this.adSpace = adSpace;
        this.adSpaceController = adSpaceController;
		initAdWebView();
		registerEvents();
		
	}
	
	private void initAdWebView() {
		adWebViewHandler = new Handler();
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		setLayoutParams(rlParams);				
		
		// The button is added before the web view, so the web view draws above it until
		// updateCloseButtonState calls bringToFront.
		createCloseButton();
		createWSWebView();
		
		addView(closeButton);
		addView(wsWebView);
		
		// This only builds the listener; it is registered in onAttachedToWindow.
		setOnScrollChangedListener();
		
		
        // The callback holds the web view so that messages produced by the controller are injected
        // into the page as JavaScript.
        rpcController = new RemoteObjectController(new DefaultRPCControllerCallback(wsWebView));

        // All extras are stored under string keys before any class is registered.
        rpcController.setExtra("webview", wsWebView);

        rpcController.setExtra("adspace", adSpace);
        rpcController.setExtra("adspaceController", adSpaceController);

        // Register :: Default RPC Objects
        rpcController.registerClass(RPCVideoController.registerRpcClass());
        rpcController.registerClass(RPCAudioController.registerRpcClass());
        rpcController.registerClass(WisperTestObject.registerRpcClass());

        // Register :: Modules RPC Objects
        rpcController.registerClass(RPCCalendar.registerRpcClass());
        rpcController.registerClass(WSController.registerRpcClass());

        // Modules :: RPC Adspace Handlers
        rpcController.registerClass(AdMediaSessionHandler.registerRpcClass());
        rpcController.registerClass(RPCCameraController.registerRpcClass());
        rpcController.registerClass(AdLayoutHandler.registerRpcClass());
        rpcController.registerClass(WispInternalBrowser.registerRpcClass());
		
		JavascriptRpcBridge bridge = new JavascriptRpcBridge(rpcController);
		
		// The bridge becomes a JavaScript global named "sdk", and calls from the page go through
		// rpcController.
		wsWebView.addJavascriptInterface(bridge, "sdk");
	}

	private void setOnScrollChangedListener() {
		onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
			
			@Override
			public void onScrollChanged() {
				// cleanUp sets wsWebView to null while the listener can stay registered until
				// detach, so the check turns later scrolls into no-ops.
				if (wsWebView != null) {									
					setViewable(wsWebView);
				}
			}
		};
	}
	
	public void setOnAdCloseListener(OnAdCloseListener listener) {
		this.onAdCloseListener = listener;
	}
	
	private void createWSWebView() {
		wsWebView = new WSWebView(adWebViewContext, deviceInfo);
		wsWebView.setId(WEBVIEW_ID);
		// The web view wraps its content, centred horizontally and aligned to the top of this
		// layout, which spans the parent's full width.
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		wsWebView.setLayoutParams(rlParams);
	}
	
	private void createCloseButton() {
		closeButton = new ImageButton(adWebViewContext);
		RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(IOUtils.getDpToPix(adWebViewContext, DEFAULT_BUTTON_WIDTH), IOUtils.getDpToPix(adWebViewContext, DEFAULT_BUTTON_WIDTH));
		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		
		closeButton.setLayoutParams(closeButtonParams);
		
		closeButton.setBackgroundDrawable(new BitmapDrawable(adWebViewContext.getResources(), ImageUtils.getImageBitMapData("modalClose")));
	
		// GONE at first; after updateCloseButtonState, a non-closable state uses INVISIBLE
		// instead.
		closeButton.setVisibility(RelativeLayout.GONE);
		
	}
	
	private void registerEvents() {
		closeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clicks that arrive before a listener is set are ignored.
				if (onAdCloseListener != null) {
					onAdCloseListener.onAdClose();
				}				
			}
		});
	}
	
	public void updateCloseButtonState() {
		// The change runs on adWebViewHandler's thread, and isClosable is read when the task runs,
		// not when it is posted.
		adWebViewHandler.post(new Runnable() {
			
			@Override
			public void run() {
				
				if (isClosable) {
					closeButton.setVisibility(RelativeLayout.VISIBLE);
					// Moves the button to the end of the child order so it draws over the
					// later-added web view.
					closeButton.bringToFront();
				} else {
					closeButton.setVisibility(RelativeLayout.INVISIBLE);
				}			
			}
		});
		
	}
	
	/**
	 * Rebuilds the same square, right-aligned params as createCloseButton, replacing any params
	 * set through getCloseButton.
	 */
	public void resetCloseButtonLayoutParameter() {
		RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(IOUtils.getDpToPix(adWebViewContext, DEFAULT_BUTTON_WIDTH), IOUtils.getDpToPix(adWebViewContext, DEFAULT_BUTTON_WIDTH));
		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		
		closeButton.setLayoutParams(closeButtonParams);
	}
	
	public WSWebView getWSWebView() {
		return wsWebView;
	}
	
	public void setWebViewLayerType(int layerType, Paint paint) {
		if (wsWebView != null) {
			wsWebView.setLayerType(layerType, paint);
		}
	}
	
	public boolean isClosable() {
		return isClosable;
	}
	
	public void setClosable(boolean isClosable) {
		this.isClosable = isClosable;
	}
	
	
	public ImageButton getCloseButton() {
		return closeButton;
	}
	
	/**
	 * Only flips isPaused, and only while wsWebView exists; resumeWebView mirrors this.
	 */
	public void pauseWebView() {
		if (!isPaused) {
			if (wsWebView != null) {
				isPaused = true;
			}
		}
		
	}
	
	public void resumeWebView() {
		if (isPaused) {
			if (wsWebView != null) {
				isPaused = false;
			}
		}
	}
	
	/**
	 * The web view is cleaned up before its reference is dropped. Removing handler callbacks stops
	 * queued close-button updates from running after teardown. Afterwards getWSWebView returns
	 * null.
	 */
	public void cleanUp() {
		wsWebView.cleanUp();
		adWebViewHandler.removeCallbacksAndMessages(null);
		wsWebView = null;
		closeButton.setBackgroundDrawable(null);
		pauseWebView();
		rpcController.flushInstances();
		rpcController = null;
	}
	
	private void setViewable(WSWebView webView) {
		// getHitRect fills the rect, but getLocalVisibleRect overwrites it with the web view's
		// visible part; only its boolean is used. A web view scrolled fully off screen gives
		// false, so notifyViewableStateChanged(false) is sent.
		Rect scrollBounds = new Rect();
		this.getHitRect(scrollBounds);
		if (webView.getLocalVisibleRect(scrollBounds)) {
			//In viewport
			webView.notifyViewableStateChanged(true);
		} else {
			//Outside viewport
			webView.notifyViewableStateChanged(false);
		}
	}

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On a configuration change such as rotation, pushes the current viewport size in dip to
        // the page through rpcController.
        AdLayoutHandler.sendViewPortEvent(rpcController, deviceInfo.getViewPortSizeInDIP());
    }

	@Override
	protected void onAttachedToWindow() {
		
		super.onAttachedToWindow();
		// The same listener instance is added on attach and removed on detach, so no scroll
		// callbacks arrive while the view is detached.
		super.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		
		super.onDetachedFromWindow();
		super.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
	}


}

/*
 * Public calls such as runAd and prefetchAd pass a gate that waits for provisioning, the
 * InitializationRunner, the mandatory capabilities and a non-blank sid before the AdManager is
 * asked for an ad. The AdManager calls back from any thread, and each callback moves to the main
 * thread, where showAd stores the ad in the model and loads its HTML into the hidden web view.
 * That view's load-finished event then swaps it in through the view switcher. A splash ad goes to
 * a dialog instead. Closing, media, MRAID and modal views share the model and its AdBehaviour
 * flags, and onDetachedFromWindow releases what the constructor registered.
 */
package com.bellemex.adspace;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.bellemex.AdInfo;
import com.bellemex.AdSpace;
import com.bellemex.adspace.handlers.AdAudioMediaHandler;
import com.bellemex.adspace.handlers.AdInfoHandler;
import com.bellemex.adspace.handlers.AdMediaHandler;
import com.bellemex.adspace.handlers.AdMediaSessionHandler;
import com.bellemex.adspace.handlers.AdQueueHandler;
import com.bellemex.adspace.handlers.AdVideoMediaHandler;
import com.bellemex.adspace.handlers.BidHandler;
import com.bellemex.adspace.handlers.JSHandler;
import com.bellemex.adspace.helpers.AdLocationManager;
import com.bellemex.adspace.helpers.ScreenReceiver;
import com.bellemex.adspace.helpers.SplashDialogHelper;
import com.bellemex.adspace.listeners.ListenerDispatch;
import com.bellemex.adspace.models.AdBehaviour;
import com.bellemex.adspace.models.AdEndAction;
import com.bellemex.adspace.models.AdState;
import com.bellemex.adspace.models.AnimationDirection;
import com.bellemex.adspace.models.MediaType;
import com.bellemex.adspace.models.PrefetchStatus;
import com.bellemex.adspace.runnables.CalendarHandlerRunnable;
import com.bellemex.adspace.runnables.CloseAdRunnable;
import com.bellemex.adspace.runnables.InitializationRunner;
import com.bellemex.exception.ExceptionTypes;
import com.bellemex.exception.InsufficientPermissionException;
import com.bellemex.exception.WSException;
import com.bellemex.interfaces.AdAnimationEventListener;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.interfaces.AdEventListener;
import com.bellemex.interfaces.AdMediaEventListener;
import com.bellemex.interfaces.AdMediaSessionEventListener;
import com.bellemex.interfaces.BidRequestListener;
import com.bellemex.internal.animation.AdAnimationController;
import com.bellemex.internal.capability.CapabilityManager;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.entity.AVMediaObject;
import com.bellemex.internal.entity.AdAnimationObject;
import com.bellemex.internal.entity.AdDimensionObject;
import com.bellemex.internal.entity.AudioObject;
import com.bellemex.internal.entity.VideoObject;
import com.bellemex.internal.interfaces.AdSoundsEventListener;
import com.bellemex.internal.interfaces.AdSpaceActionHandler;
import com.bellemex.internal.interfaces.ModalViewEventListener;
import com.bellemex.internal.interfaces.OnAdCloseListener;
import com.bellemex.internal.interfaces.ProvisionCompletionListener;
import com.bellemex.internal.interfaces.ScreenLockListener;
import com.bellemex.internal.interfaces.WSAnimationListener;
import com.bellemex.internal.interfaces.WSMraidActionListener;
import com.bellemex.internal.interfaces.WSWebViewEventListener;
import com.bellemex.internal.managers.AdManager;
import com.bellemex.internal.managers.ProvisionManager;
import com.bellemex.internal.media.AudioPlayer;
import com.bellemex.internal.mraid.WSMraidAdController;
import com.bellemex.internal.util.StringUtils;
import com.bellemex.internal.views.AdVideoView;
import com.bellemex.internal.views.AdWebView;
import com.bellemex.internal.views.SplashDialog;
import com.bellemex.internal.views.avrpc.AvInstanceHandler;
import com.bellemex.internal.views.avrpc.AvPlayerStateHandler;
import com.bellemex.internal.views.avrpc.RPCAudioController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The controller behind an AdSpace: it holds the ad space's model, handlers and views, runs the ad
 * cycle through its AdManager, shows each ad in one of two web views and tells the app's listeners
 * what happens, on the main thread.
 */
public class AdSpaceController implements AdSpaceActionHandler, OnAdCloseListener, ModalViewEventListener,
		WSMraidActionListener, ScreenLockListener, ProvisionCompletionListener {

	/** Base URL of the ad HTML, as the splash dialog loads it too. */
	public static final String AD_BASE_URL = "http://adengine.example";

	/**
	 * A single video view for the controller's whole life; it is added to the ad space once and
	 * kept when the view switcher is rebuilt.
	 */
	public AdVideoView adVideoPlayer;

	private final AdSpace adSpace;
	private final Context adContext;
	private final AdSpaceModel adSpaceModel;
	/**
	 * Every posted task runs through this main-thread handler; onDetachedFromWindow drops whatever
	 * is still queued on it.
	 */
	private final Handler adUiHandler = new Handler(Looper.getMainLooper());
	private final ListenerDispatch listenerDispatch = new ListenerDispatch();
	private final AdQueueHandler queueHandler = new AdQueueHandler();
	private final AvInstanceHandler avInstanceHandler = new AvInstanceHandler();
	private final AdAnimationController animationController = new AdAnimationController();
	private final AdInfoHandler adInfoHandler;
	private final BidHandler bidHandler;
	private final JSHandler jsHandler;
	private final AdVideoMediaHandler videoMediaHandler;
	private final AdAudioMediaHandler audioMediaHandler;
	private final AdMediaSessionHandler mediaSessionHandler;
	private final CapabilityManager capabilityManager;
	private final AdLocationManager locationManager;
	private final ScreenReceiver screenReceiver;
	/**
	 * Whichever of the video or audio handler last started playing; null before any media and
	 * after terminateMediaPlayer. pause, resume and onLocked reach media only through it.
	 */
	private AdMediaHandler mediaHandler;
	private AudioPlayer audioPlayer;
	private ViewSwitcher viewSwitcher;
	/**
	 * The web view on screen; nextAdWebView is the hidden one a new banner loads into.
	 * presentNextAdWebView swaps the two references, so each view alternates roles from ad to ad.
	 */
	private AdWebView currentAdWebView;
	private AdWebView nextAdWebView;
	private SplashDialogHelper splashDialogHelper;
	/**
	 * Assigned only when a splash ad is shown and never set back to null here, so null means no
	 * splash ad has been shown yet.
	 */
	private SplashDialog splashDialog;
	private WSMraidAdController mraidController;
	/**
	 * Cleared by showAd for each new ad; set only through setAdSpaceClosed.
	 */
	private boolean adSpaceClosed;
	/** Set once the InitializationRunner has put the provisioned session key index on the requests. */
	private boolean initialized;

	/**
	 * The model is initialized with this controller before its AdManager is fetched, the handlers
	 * are built before the views, and the views exist before provisioning starts, because
	 * provisioning may complete at once and post the InitializationRunner.
	 */
	public AdSpaceController(AdSpace adSpace, AdSpaceModel model) {
		this.adSpace = adSpace;
		this.adContext = adSpace.getContext();
		this.adSpaceModel = model;
		model.initialize(adContext, this);
		model.getAdManager().setAdSpaceActionController(this);

		capabilityManager = new CapabilityManager();
		// GPS use starts as the model's AdBehaviour says; setGPSEnabled keeps the behaviour and
		// this manager in step later.
		capabilityManager.setGPSEnabledByPublisher(isGPSEnabled());
		// The static registration is matched by unregisterAdSpace in onDetachedFromWindow.
		CapabilityManager.registerAdSpace(adSpace);
		locationManager = new AdLocationManager(adContext, model);

		adInfoHandler = new AdInfoHandler(this, model.getDeviceInfo());
		bidHandler = new BidHandler(this);
		jsHandler = new JSHandler(this);
		videoMediaHandler = new AdVideoMediaHandler(this);
		audioMediaHandler = new AdAudioMediaHandler(this);
		// Made before the web views, whose RPC registration reads the handler's controller.
		mediaSessionHandler = new AdMediaSessionHandler(adSpace, this, listenerDispatch);

		// The video view starts hidden, and showVideoView shows it. It must exist before
		// configureAdSpaceComponents, which adds it to the ad space when it has no parent yet.
		adVideoPlayer = new AdVideoView(adContext, model.getDeviceInfo());
		adVideoPlayer.setScreenLockObject(this);
		adVideoPlayer.setVisibility(View.GONE);
		configureAdSpaceComponents();

		// The receiver gets this controller as its ScreenLockListener; screen-off and user-present
		// are the only broadcasts it is registered for, and onDetachedFromWindow unregisters it.
		screenReceiver = new ScreenReceiver(this);
		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_USER_PRESENT);
		adContext.registerReceiver(screenReceiver, screenFilter);

		// If the SDK is already provisioned, completion runs at once; otherwise the controller
		// waits as a listener. Either way initialized stays false until the posted runner has run
		// on the main thread.
		ProvisionManager provisionManager = provisionManager();
		if (provisionManager.isProvisioned()) {
			onProvisionComplete();
		} else {
			provisionManager.addProvisionCompleteListener(this);
			provisionManager.provision();
		}
		// Posted, so that what the app sets up right after making the ad space reaches the first run.
		if (model.getAdBehaviour().isAutoStart()) {
			adUiHandler.post(new Runnable() {
				@Override
				public void run() {
					runAd();
				}
			});
		}
	}

	/*
	 * Ad cycle
	 */

	public void runAd() {
		// Until the gate opens, runAd itself is the retry, so every retry goes through all the
		// checks again.
		whenProvisioned(new Runnable() {
			@Override
			public void run() {
				runAd();
			}
		}, new Runnable() {
			@Override
			public void run() {
				adSpaceModel.getAdManager().runAd();
			}
		});
	}

	public void prefetchAd() {
		// The same gate as runAd, with prefetchAd as its own retry.
		whenProvisioned(new Runnable() {
			@Override
			public void run() {
				prefetchAd();
			}
		}, new Runnable() {
			@Override
			public void run() {
				adSpaceModel.getAdManager().prefetchAd();
			}
		});
	}

	public void requestBids(String currency, BidRequestListener bidRequestListener) {
		// Unlike runAd and prefetchAd, this does not pass through whenProvisioned here.
		bidHandler.requestBids(currency, bidRequestListener);
	}

	/**
	 * Runs the task once the SDK is provisioned and enabled, with the permissions and sid it needs;
	 * until then retries as BidHandler does.
	 */
	private void whenProvisioned(Runnable retry, Runnable task) {
		ProvisionManager provisionManager = provisionManager();
		// Any one of the three conditions failing hands the retry to BidHandler.handleProvision,
		// and nothing runs now.
		if (!initialized || !provisionManager.isProvisioned() || !provisionManager.isSdkEnabled()) {
			bidHandler.handleProvision(provisionManager, retry);
		} else if (hasRequiredPermissions() && checkValidSid()) {
			task.run();
		}
		// Runs on every call, whether or not the gate opened, so errors kept while no error
		// listener was set come out at the next run or prefetch.
		publishExistingExceptionLog();
	}

	private ProvisionManager provisionManager() {
		return ProvisionManager.sharedInstance(adSpaceModel.getDeviceInfo());
	}

	@Override
	public void onProvisionComplete() {
		provisionManager().removeProvisionCompleteListener(this);
		// The runner is posted, not run, and initialized is set only after super.run(), so
		// whenProvisioned never sees it true before the runner's work is done on the main thread.
		adUiHandler.post(new InitializationRunner(this) {
			@Override
			public void run() {
				super.run();
				initialized = true;
			}
		});
	}

	/**
	 * On false, InsufficientPermissionException has already been published, so callers only need
	 * to stop.
	 */
	public boolean hasRequiredPermissions() {
		if (CapabilityManager.hasMandatoryCapabilities(adContext)) {
			return true;
		}
		publishErrorRaised(new InsufficientPermissionException());
		return false;
	}

	/**
	 * The error for a blank sid carries no exception, so publishErrorRaised cannot keep it in the
	 * exception log when no error listener is set; it is lost then.
	 */
	public boolean checkValidSid() {
		if (!StringUtils.isBlank(getSid())) {
			return true;
		}
		publishErrorRaised(ExceptionTypes.SDK_ERROR, "The ad space has no sid.", null);
		return false;
	}

	/**
	 * PAUSED is the state that resumeAdUpdate and onLocked check, so neither an ad's own resume
	 * nor a screen unlock restarts updates or media until resume().
	 */
	public void pause() {
		adSpaceModel.getAdBehaviour().setAdState(AdState.PAUSED);
		adSpaceModel.getAdManager().pauseAdUpdate();
		currentAdWebView.pauseWebView();
		if (mediaHandler != null) {
			mediaHandler.pause(mediaHandler.getMediaSrc());
		}
		avInstanceHandler.adSpacePaused();
	}

	/**
	 * Undoes pause() step for step; with the state back to RESUMED, resumeAdUpdate and onLocked
	 * act again.
	 */
	public void resume() {
		adSpaceModel.getAdBehaviour().setAdState(AdState.RESUMED);
		adSpaceModel.getAdManager().resumeAdUpdate();
		currentAdWebView.resumeWebView();
		if (mediaHandler != null) {
			mediaHandler.resume(mediaHandler.getMediaSrc());
		}
		avInstanceHandler.adSpaceResumed();
	}

	public boolean isPaused() {
		return getProvidedAdState() == AdState.PAUSED;
	}

	/**
	 * Pauses the update cycle for the ad's own reasons (media, calendar, browser).
	 */
	public void pauseAdUpdate() {
		adSpaceModel.getAdManager().pauseAdUpdate();
	}

	/**
	 * Resumes the update cycle after pauseAdUpdate, unless the app has paused the ad space.
	 */
	public void resumeAdUpdate() {
		if (!isPaused()) {
			adSpaceModel.getAdManager().resumeAdUpdate();
		}
	}

	public AdInfo getNextAdInfo() {
		return adSpaceModel.getAdManager().getNextAdInfo();
	}

	/*
	 * AdSpaceActionHandler: the AdManager's callbacks, from any thread
	 */

	@Override
	public void onRunAd(final AdInfo adInfo) {
		// showAd touches views, so it runs on the main thread: at once when already there,
		// otherwise posted.
		onUiThread(new Runnable() {
			@Override
			public void run() {
				showAd(adInfo);
			}
		});
	}

	@Override
	public void onNoAd() {
		onUiThread(new Runnable() {
			@Override
			public void run() {
				// The listener is read when the task runs, not when it is posted, so a listener
				// set or cleared in between is the one that counts.
				AdEventListener listener = listenerDispatch.getAdEventListener();
				if (listener != null) {
					listener.onNoAdRecieved(adSpace);
				}
			}
		});
	}

	@Override
	public void onAdLoading() {
		onUiThread(new Runnable() {
			@Override
			public void run() {
				AdEventListener listener = listenerDispatch.getAdEventListener();
				if (listener != null) {
					listener.onAdLoading(adSpace);
				}
			}
		});
	}

	@Override
	public void onAdLoaded(final AdInfo.AdType adType) {
		onUiThread(new Runnable() {
			@Override
			public void run() {
				AdEventListener listener = listenerDispatch.getAdEventListener();
				if (listener != null) {
					listener.onAdLoaded(adSpace, adType);
				}
			}
		});
	}

	@Override
	public void onPrefetchAd(final PrefetchStatus prefetchStatus) {
		onUiThread(new Runnable() {
			@Override
			public void run() {
				AdEventListener listener = listenerDispatch.getAdEventListener();
				if (listener != null) {
					listener.onPrefetchAd(adSpace, prefetchStatus);
				}
			}
		});
	}

	@Override
	public void onErrorRaised(Object source, ExceptionTypes exceptionType, String message, Exception e) {
		// The source is dropped; the app's listener always gets the ad space as sender.
		publishErrorRaised(exceptionType, message, e);
	}

	/*
	 * Showing an ad
	 */

	private void showAd(AdInfo adInfo) {
		// Cleared for each new ad, so a close of the previous ad does not carry over.
		adSpaceClosed = false;
		adSpaceModel.setCurrentAdInfo(adInfo);
		// The splash flag comes from this ad's type before anything reads isSplashAd, which picks
		// both the web view to reset and the display path below.
		adSpaceModel.getAdBehaviour().setSplashAd(adInfo.getType() == AdInfo.AdType.SPLASH);
		// MRAID is on only for an ad that asks for it (AdInfoHandler), not for what the web view showed before.
		(isSplashAd() ? currentAdWebView : nextAdWebView).getWSWebView().resetWSWebView();
		// Must follow setCurrentAdInfo and the reset, since it works from the ad now stored in the
		// model.
		adInfoHandler.handle();
		// Shows the ad space again after a close has set it GONE.
		adSpace.setVisibility(View.VISIBLE);
		if (isSplashAd()) {
			// A splash ad never loads into nextAdWebView, and onUrlFullyLoaded ignores loads while
			// the splash flag is set, so no swap happens for it.
			splashDialog = splashDialogHelper.createSplashDialog();
		} else {
			// A banner loads into the hidden view at its default size; nothing changes on screen
			// until that view reports onUrlFullyLoaded.
			AdDimensionObject adDimension = adSpaceModel.getAdDimension();
			nextAdWebView.getWSWebView().setViewSize(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(),
					adDimension.getDefaultScalingFactor());
			nextAdWebView.getWSWebView().loadDataWithBaseURL(AD_BASE_URL, adSpaceModel.getAdHtml(), "text/html", "utf-8", "about:blank");
		}
	}

	/**
	 * The next web view has loaded the ad: it is switched in, animated when animation is enabled.
	 */
	private void presentNextAdWebView() {
		AdBehaviour adBehaviour = adSpaceModel.getAdBehaviour();
		// After the swap, currentAdWebView is the view just loaded, and every later step here
		// sizes, animates and positions that view; the old one becomes the next view and takes the
		// following ad.
		AdWebView previousAdWebView = currentAdWebView;
		currentAdWebView = nextAdWebView;
		nextAdWebView = previousAdWebView;
		// Put back to WRAP_CONTENT because setAdViewSize may have fixed the height when the
		// previous ad expanded or collapsed.
		viewSwitcher.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		resizeAdLayouts(adSpaceModel.getAdDimension());
		// Presenting is published before showNext and presented after it, so the app sees the pair
		// around the actual switch.
		publishAdPresenting();

		AdAnimationObject adAnimation = null;
		// With animation off, adAnimation stays null, both switcher animations are cleared so
		// showNext swaps at once, and the model holds null, which makes expandAdView skip its
		// animation.
		if (adBehaviour.isAdAnimationEnabled()) {
			animationController.setExpandDirection(adBehaviour.getExpandDirection());
			adAnimation = animationController.calculateAdAnimations(new AdAnimationObject(), adSpaceModel.getCurrentAdInfo());
			// The publish methods take width and height first and x, y last; the frame's left and
			// top are passed as x and y.
			adAnimation.getInAnimation().setAnimationListener(new WSAnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					AdDimensionObject adDimension = adSpaceModel.getAdDimension();
					publishAnimatingIn(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(),
							adSpaceModel.getFrame().getLeft(), adSpaceModel.getFrame().getTop());
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					AdDimensionObject adDimension = adSpaceModel.getAdDimension();
					publishAnimatedIn(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(),
							adSpaceModel.getFrame().getLeft(), adSpaceModel.getFrame().getTop());
				}
			});
		}
		adSpaceModel.setAdAnimation(adAnimation);
		viewSwitcher.setInAnimation(adAnimation == null ? null : adAnimation.getInAnimation());
		// On the first load there is no old ad to animate out, so only the in-animation runs.
		viewSwitcher.setOutAnimation(adAnimation == null || adBehaviour.isFirstLoad() ? null : adAnimation.getOutAnimation());
		viewSwitcher.showNext();
		// Cleared only after showNext, so the first ad is the one whose out-animation was skipped.
		adBehaviour.setFirstLoad(false);
		publishAdPresented();
		// An MRAID ad learns where it is shown, as SplashDialogHelper tells an interstitial.
		currentAdWebView.getWSWebView().setMraidCurrentPosition(adSpace);
		currentAdWebView.getWSWebView().setMraidDefaultPosition(adSpace);
		currentAdWebView.getWSWebView().fireMraidSizeChangeEvent();
		// Auto-play media starts only once the ad is on screen.
		playAutoPlayMediaFiles();
	}

	private AdWebView createAdWebView() {
		final AdWebView adWebView = new AdWebView(adSpace, this, adContext, adSpaceModel.getDeviceInfo());
		adWebView.setOnAdCloseListener(this);
		// The same JSHandler object serves both web views under the script name "ad".
		adWebView.getWSWebView().addJavascriptInterface(jsHandler, "ad");
		adWebView.getWSWebView().setModalViewEventListener(this);
		adWebView.getWSWebView().setWSWebViewEventListener(new WSWebViewEventListener() {
			@Override
			public void onUrlFullyLoaded() {
				// Compares references, so only a load in the hidden view counts, and never during
				// a splash ad; a load finishing in the on-screen view presents nothing.
				if (adWebView == nextAdWebView && !isSplashAd()) {
					presentNextAdWebView();
				}
			}

			@Override
			public void onCalendarAdClicked(String calendarUrl, String calendarClickUrl) {
				handleCalendarAd(calendarUrl, calendarClickUrl);
			}
		});
		return adWebView;
	}

	/**
	 * (Re)builds the view switcher with its two ad web views in the ad space.
	 */
	public void configureAdSpaceComponents() {
		// On a rebuild the old switcher leaves the ad space and both old web views are cleaned up
		// before new ones are made.
		if (viewSwitcher != null) {
			adSpace.removeView(viewSwitcher);
			currentAdWebView.cleanUp();
			nextAdWebView.cleanUp();
		}
		viewSwitcher = new ViewSwitcher(adContext);
		viewSwitcher.setId(adSpaceModel.PARENT_VIEW_SWITCHER_ID);
		currentAdWebView = createAdWebView();
		nextAdWebView = createAdWebView();
		viewSwitcher.addView(currentAdWebView);
		viewSwitcher.addView(nextAdWebView);
		adSpace.addView(viewSwitcher, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		// The video view is added only when it has no parent, so a rebuild does not add it twice.
		if (adVideoPlayer.getParent() == null) {
			adSpace.addView(adVideoPlayer);
		}
		// Remade because the helper holds the switcher just replaced.
		splashDialogHelper = new SplashDialogHelper(this, viewSwitcher);
		adSpace.requestLayout();
	}

	/**
	 * Only the on-screen view is resized, then its close button is laid out again to match.
	 */
	public void resizeAdLayouts(AdDimensionObject adDimension) {
		currentAdWebView.getWSWebView().setViewSize(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(),
				adDimension.getDefaultScalingFactor());
		currentAdWebView.resetCloseButtonLayoutParameter();
	}

	public void invalidateAdLayouts() {
		viewSwitcher.requestLayout();
		adSpace.requestLayout();
		adSpace.invalidate();
	}

	public void removeViewFromAdSpace(View view) {
		adSpace.removeView(view);
	}

	/**
	 * Runs on the caller's thread, unlike expandAdView and collapseAdView; the listener hears the
	 * size after it is set.
	 */
	public void resizeAdView(int width, int height) {
		setAdViewSize(width, height);
		AdAnimationEventListener listener = listenerDispatch.getAnimationEventListener();
		if (listener != null) {
			listener.onAdResized(adSpace, width, height);
		}
	}

	/**
	 * Sets the expanded size first, then plays the expand animation prepared in
	 * presentNextAdWebView, if there is one, and reports with the behaviour's expand direction.
	 */
	public void expandAdView() {
		onUiThread(new Runnable() {
			@Override
			public void run() {
				AdDimensionObject adDimension = adSpaceModel.getAdDimension();
				setAdViewSize(adDimension.getExpandedAdWidth(), adDimension.getExpandedAdHeight());
				AdAnimationObject adAnimation = adSpaceModel.getAdAnimation();
				if (isAdAnimationEnabled() && adAnimation != null && adAnimation.getExpandAnimation() != null) {
					viewSwitcher.startAnimation(adAnimation.getExpandAnimation());
				}
				onExpanded(adSpaceModel.getAdBehaviour().getExpandDirection(), adDimension.getExpandedAdWidth(),
						adDimension.getExpandedAdHeight());
			}
		});
	}

	/**
	 * No animation plays on collapse; the size goes back to the default and listeners get the
	 * collapsed direction.
	 */
	public void collapseAdView() {
		onUiThread(new Runnable() {
			@Override
			public void run() {
				AdDimensionObject adDimension = adSpaceModel.getAdDimension();
				setAdViewSize(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());
				onCollapsed(adSpaceModel.getAdBehaviour().getCollapsedDirection(), adDimension.getDefaultAdWidth(),
						adDimension.getDefaultAdHeight());
			}
		});
	}

	/**
	 * Width goes only to the web view; the switcher gets the height as a fixed value, which
	 * presentNextAdWebView sets back to WRAP_CONTENT for the next ad.
	 */
	private void setAdViewSize(int width, int height) {
		currentAdWebView.getWSWebView().setViewSize(width, height);
		ViewGroup.LayoutParams params = viewSwitcher.getLayoutParams();
		params.height = height;
		viewSwitcher.setLayoutParams(params);
		invalidateAdLayouts();
	}

	/*
	 * Closing
	 */

	public void closeAd() {
		onUiThread(new Runnable() {
			@Override
			public void run() {
				// Stored before closing so the dismiss and close events report the closing ad even
				// if a new one becomes current meanwhile; publishAdClosed clears it.
				adSpaceModel.getAdBehaviour().setCurrentDismissingAdType(currentAdType());
				// A splash ad closes through its dialog; any other ad, or a splash ad without a
				// dialog, closes through a CloseAdRunnable that is posted even from the main
				// thread, so it runs after the current task.
				if (isSplashAd() && splashDialog != null) {
					splashDialog.forceStopSplashDialog();
				} else {
					adUiHandler.post(new CloseAdRunnable(AdSpaceController.this));
				}
			}
		});
	}

	@Override
	public void onAdClose() {
		closeAd();
	}

	public boolean isAdSpaceClosed() {
		return adSpaceClosed;
	}

	public void setAdSpaceClosed(boolean adSpaceClosed) {
		this.adSpaceClosed = adSpaceClosed;
	}

	/**
	 * Hides the closed ad. COLLAPSE keeps the update cycle, so the next ad shows the ad space again;
	 * DESTROY ends it.
	 */
	public void hideAdSpaceWhileClosing() {
		adSpace.setVisibility(View.GONE);
		// Every end action hides the ad space, but only DESTROY stops updates; the closed event
		// goes out either way and clears the stored dismissing type.
		if (retrieveAdEndAction() == AdEndAction.DESTROY) {
			adSpaceModel.getAdManager().stopAdUpdate();
		}
		publishAdClosed();
	}

	public void startAnimation(AnimationSet animation) {
		viewSwitcher.startAnimation(animation);
	}

	/**
	 * After nulling, pause, resume and onLocked skip media until playVideo or playAudio sets a
	 * handler again.
	 */
	public void terminateMediaPlayer() {
		if (mediaHandler != null) {
			mediaHandler.cleanUp();
			mediaHandler = null;
		}
	}

	/**
	 * Stops everything that could still call back into this controller and undoes the
	 * constructor's registrations.
	 */
	public void onDetachedFromWindow() {
		AdManager adManager = adSpaceModel.getAdManager();
		adManager.cleanUp();
		provisionManager().removeProvisionCompleteListener(this);
		CapabilityManager.unregisterAdSpace(adSpace);
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, as on a second detach; that case is ignored.
		try {
			adContext.unregisterReceiver(screenReceiver);
		} catch (IllegalArgumentException ignored) {
		}
		terminateMediaPlayer();
		avInstanceHandler.destroyAllControllers();
		avInstanceHandler.clearAllControllers();
		if (splashDialog != null) {
			splashDialog.cleanUp();
		}
		if (mraidController != null) {
			mraidController.cleanUp();
		}
		currentAdWebView.cleanUp();
		nextAdWebView.cleanUp();
		listenerDispatch.resetListeners();
		// Done last, so posted runs, closes and publish tasks are dropped and none of them touches
		// the cleaned-up views.
		adUiHandler.removeCallbacksAndMessages(null);
	}

	/*
	 * Media
	 */

	public void playVideo(final String src, final String videoName, final boolean isClosable, final boolean isMaximized,
			final int width, final int height) {
		onUiThread(new Runnable() {
			@Override
			public void run() {
				// Switched before play, so pause, resume and onLocked act on the video just
				// started.
				mediaHandler = videoMediaHandler;
				videoMediaHandler.play(src, videoName, isClosable, isMaximized, width, height);
			}
		});
	}

	public void playAudio(final String src) {
		onUiThread(new Runnable() {
			@Override
			public void run() {
				mediaHandler = audioMediaHandler;
				audioMediaHandler.play(src);
			}
		});
	}

	/**
	 * The ad's own pause goes to the player, not through the handler, whose resume() takes back
	 * only the ad space's pause.
	 */
	public void pauseAudio(final String src) {
		onUiThread(new Runnable() {
			@Override
			public void run() {
				// audioPlayer is set only through setAudioPlayer; until then the call does
				// nothing.
				if (audioPlayer != null) {
					audioPlayer.pause(src);
				}
			}
		});
	}

	/**
	 * Plays the ad's auto-play media, the first one AdInfoHandler found, if any.
	 */
	public void playAutoPlayMediaFiles() {
		// Null or any media that is neither AudioObject nor VideoObject plays nothing; a video
		// gets the default ad size.
		AVMediaObject media = adSpaceModel.getAutoPlayMedia();
		if (media instanceof AudioObject) {
			playAudio(media.getSrc());
		} else if (media instanceof VideoObject) {
			VideoObject video = (VideoObject) media;
			AdDimensionObject adDimension = adSpaceModel.getAdDimension();
			playVideo(video.getSrc(), video.getName(), video.isClosable(), video.isFullScreen(),
					adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());
		}
	}

	public void showVideoView(boolean show) {
		adVideoPlayer.setVisibility(show ? View.VISIBLE : View.GONE);
		// bringToFront raises the video view above the view switcher within the ad space.
		if (show) {
			adVideoPlayer.bringToFront();
		}
	}

	/**
	 * Makes a shown splash dialog start closing on its own after a media error; with no dialog it
	 * does nothing.
	 */
	public void notifyMediaErrorToSplashDialog() {
		if (splashDialog != null) {
			splashDialog.startAutoDialogClosing();
		}
	}

	@Override
	public void onLocked(boolean isScreenOn) {
		// Media that the app's pause() stopped waits for its resume().
		if (mediaHandler == null || isPaused()) {
			return;
		}
		// Screen on resumes and screen off pauses the current media, addressed by its source.
		if (isScreenOn) {
			mediaHandler.resume(mediaHandler.getMediaSrc());
		} else {
			mediaHandler.pause(mediaHandler.getMediaSrc());
		}
	}

	/**
	 * Each call adds the RPC controller to avInstanceHandler, where pause, resume and detach reach
	 * it, and returns a new state handler that reports through the same listener dispatch.
	 */
	public AvPlayerStateHandler getAvListenerInstance(RPCAudioController audioController, int mediaEventListenerId) {
		avInstanceHandler.addController(audioController);
		return new AvPlayerStateHandler(adSpace, listenerDispatch);
	}

	public void onAdsoundsActivityPaused() {
		avInstanceHandler.activityPaused();
	}

	public void onAdsoundsActivityResumed() {
		avInstanceHandler.activityResumed();
	}

	public void startMediaSession() {
		mediaSessionHandler.startMediaSession();
	}

	public void finishMediaSession() {
		mediaSessionHandler.finishMediaSession();
	}

	/*
	 * Calendar, MRAID, modal views
	 */

	public void handleCalendarAd(String calendarUrl, String calendarClickUrl) {
		// Posted even from the main thread, so the web view callback returns before the calendar
		// is handled.
		adUiHandler.post(new CalendarHandlerRunnable(this, calendarUrl, calendarClickUrl));
	}

	/**
	 * Sets up MRAID for the web view that the current ad loads into.
	 */
	public void initializeMraidAdController() {
		// Chooses the view the ad loads into, the current one for a splash and the hidden one
		// otherwise, matching the reset in showAd.
		AdWebView adWebView = isSplashAd() ? currentAdWebView : nextAdWebView;
		// An older MRAID controller is cleaned up first, so at most one is live.
		if (mraidController != null) {
			mraidController.cleanUp();
		}
		adWebView.getWSWebView().setMraidCompliancy(true);
		mraidController = new WSMraidAdController(adContext, adSpace, adSpaceModel.getDeviceInfo(), viewSwitcher,
				adWebView.getWSWebView(), adSpaceModel.getAdDimension(), adSpaceModel.getAdManager());
		mraidController.setWSMraidActionListener(this);
		mraidController.setModalViewEventListener(this);
	}

	@Override
	public void onModalViewShown() {
		// Updates stop while a modal view is shown; onModalViewDismissed resumes them unless the
		// app paused the ad space.
		pauseAdUpdate();
	}

	@Override
	public void onModalViewDismissed() {
		currentAdWebView.getWSWebView().setModalChildViewShowing(false);
		resumeAdUpdate();
	}

	@Override
	public void onResized(int width, int height) {
		// Only reports the size to the animation listener, unlike resizeAdView, which also sets
		// it.
		AdAnimationEventListener listener = listenerDispatch.getAnimationEventListener();
		if (listener != null) {
			listener.onAdResized(adSpace, width, height);
		}
	}

	@Override
	public void onExpanded(AnimationDirection direction, int width, int height) {
		AdAnimationEventListener listener = listenerDispatch.getAnimationEventListener();
		if (listener != null) {
			listener.onAdExpanded(adSpace, direction, width, height);
		}
	}

	@Override
	public void onCollapsed(AnimationDirection direction, int width, int height) {
		AdAnimationEventListener listener = listenerDispatch.getAnimationEventListener();
		if (listener != null) {
			listener.onAdCollapsed(adSpace, direction, width, height);
		}
	}

	/*
	 * View callbacks from the AdSpace
	 */

	public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		// Pixels become DIP by dividing by the device scaling factor and truncating: 1080 px at
		// 3.0 gives 360, and 1081 px gives 360 as well.
		adSpaceModel.getAdManager().setAdSpaceWidthInDIP(
				(int) (width / adSpaceModel.getDeviceInfo().getDeviceScalingFactorForDIP()));
	}

	public void onWindowVisibilityChanged(int visibility) {
		// Any other value, INVISIBLE or GONE alike, pauses the on-screen web view.
		if (visibility == View.VISIBLE) {
			currentAdWebView.resumeWebView();
		} else {
			currentAdWebView.pauseWebView();
		}
	}

	public void clearAdSpaceFocus() {
		currentAdWebView.getWSWebView().clearFocus();
		adSpace.clearFocus();
	}

	/**
	 * Both views get the setting, so the hidden one already has it when it is swapped in.
	 */
	public void disableParentTouchTheft(boolean disableTouchIntercept) {
		currentAdWebView.getWSWebView().disableParentTouchTheft(disableTouchIntercept);
		nextAdWebView.getWSWebView().disableParentTouchTheft(disableTouchIntercept);
	}

	/*
	 * Publishing to the app's listeners, always on the main thread
	 */

	private void onUiThread(Runnable runnable) {
		// On the main thread the task runs before this call returns; from any other thread it is
		// posted and runs later, in posting order.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			adUiHandler.post(runnable);
		}
	}

	/**
	 * Null before the first ad.
	 */
	private AdInfo.AdType currentAdType() {
		AdInfo adInfo = adSpaceModel.getCurrentAdInfo();
		return adInfo == null ? null : adInfo.getType();
	}

	/**
	 * Prefers the type stored by closeAd and falls back to the current ad's type when no close is
	 * in progress.
	 */
	private AdInfo.AdType dismissingAdType() {
		AdInfo.AdType type = adSpaceModel.getAdBehaviour().getCurrentDismissingAdType();
		return type == null ? currentAdType() : type;
	}

	public void publishErrorRaised(WSException exception) {
		publishErrorRaised(exception.getExceptionType(), exception.getMessage(), exception);
	}

	/**
	 * With no error listener yet, an SDK error is kept and published once a listener is there.
	 */
	public void publishErrorRaised(final ExceptionTypes errorType, final String message, final Exception exception) {
		// Only a WSException can be kept; an error with any other exception, or none, is lost
		// while no listener is set.
		onUiThread(new Runnable() {
			@Override
			public void run() {
				AdErrorEventListener listener = listenerDispatch.getErrorEventListener();
				if (listener != null) {
					listener.onFailedWithError(adSpace, errorType, message, exception);
				} else if (exception instanceof WSException) {
					adSpaceModel.addExceptionLog((WSException) exception);
				}
			}
		});
	}

	public void publishExistingExceptionLog() {
		onUiThread(new Runnable() {
			@Override
			public void run() {
				List<WSException> log = adSpaceModel.getExceptionLogHolder();
				// Nothing is taken out while no error listener is set, so kept errors wait for
				// setAdErrorEventListener.
				if (listenerDispatch.getErrorEventListener() == null || log.isEmpty()) {
					return;
				}
				// Copied and cleared before publishing, because publishErrorRaised adds to the
				// same list again if the listener is removed meanwhile; on the main thread each
				// error is delivered at once.
				List<WSException> exceptions = new ArrayList<WSException>(log);
				log.clear();
				for (WSException exception : exceptions) {
					publishErrorRaised(exception);
				}
			}
		});
	}

	/**
	 * The ad and animation publish methods run on the caller's thread; presentNextAdWebView calls
	 * them on the main thread.
	 */
	public void publishAdPresenting() {
		AdEventListener listener = listenerDispatch.getAdEventListener();
		if (listener != null) {
			listener.onAdPresenting(adSpace, isSplashAd(), currentAdType());
		}
	}

	public void publishAdPresented() {
		AdEventListener listener = listenerDispatch.getAdEventListener();
		if (listener != null) {
			listener.onAdPresented(adSpace, isSplashAd(), currentAdType());
		}
	}

	public void publishAdDismissing() {
		AdEventListener listener = listenerDispatch.getAdEventListener();
		if (listener != null) {
			listener.onAdDismissing(adSpace, isSplashAd(), dismissingAdType());
		}
	}

	public void publishAdDismissed() {
		AdEventListener listener = listenerDispatch.getAdEventListener();
		if (listener != null) {
			listener.onAdDismissed(adSpace, isSplashAd(), dismissingAdType());
		}
	}

	public void publishAdClosing() {
		AdEventListener listener = listenerDispatch.getAdEventListener();
		if (listener != null) {
			listener.onAdClosing(adSpace, dismissingAdType());
		}
	}

	public void publishAdClosed() {
		AdEventListener listener = listenerDispatch.getAdEventListener();
		if (listener != null) {
			listener.onAdClosed(adSpace, dismissingAdType());
		}
		// Once cleared, the next dismiss falls back to the current ad's type.
		adSpaceModel.getAdBehaviour().setCurrentDismissingAdType(null);
	}

	/**
	 * Takes width and height first but hands x and y first to the listener.
	 */
	public void publishAnimatingIn(int width, int height, int x, int y) {
		AdAnimationEventListener listener = listenerDispatch.getAnimationEventListener();
		if (listener != null) {
			listener.onAnimatingIn(adSpace, x, y, width, height);
		}
	}

	public void publishAnimatedIn(int width, int height, int x, int y) {
		AdAnimationEventListener listener = listenerDispatch.getAnimationEventListener();
		if (listener != null) {
			listener.onAnimatedIn(adSpace, x, y, width, height);
		}
	}

	public void publishAnimatingOut(int width, int height, int x, int y) {
		AdAnimationEventListener listener = listenerDispatch.getAnimationEventListener();
		if (listener != null) {
			listener.onAnimatingOut(adSpace, x, y, width, height);
		}
	}

	public void publishAnimatedOut(int width, int height, int x, int y) {
		AdAnimationEventListener listener = listenerDispatch.getAnimationEventListener();
		if (listener != null) {
			listener.onAnimatedOut(adSpace, x, y, width, height);
		}
	}

	/**
	 * The three media publish methods switch to the main thread themselves.
	 */
	public void publishMediaStarting(final MediaType mediaType) {
		onUiThread(new Runnable() {
			@Override
			public void run() {
				AdMediaEventListener listener = listenerDispatch.getMediaEventListener();
				if (listener != null) {
					listener.onMediaStarting(adSpace, mediaType);
				}
			}
		});
	}

	public void publishMediaStopped(final MediaType mediaType) {
		onUiThread(new Runnable() {
			@Override
			public void run() {
				AdMediaEventListener listener = listenerDispatch.getMediaEventListener();
				if (listener != null) {
					listener.onMediaStopped(adSpace, mediaType);
				}
			}
		});
	}

	public void publishMediaCompleted(final MediaType mediaType) {
		onUiThread(new Runnable() {
			@Override
			public void run() {
				AdMediaEventListener listener = listenerDispatch.getMediaEventListener();
				if (listener != null) {
					listener.onMediaCompleted(adSpace, mediaType);
				}
			}
		});
	}

	/*
	 * Listeners and settings
	 */

	public void setAdEventListener(AdEventListener adEventListener) {
		listenerDispatch.setAdEventListener(adEventListener);
	}

	public void setAdAnimationEventListener(AdAnimationEventListener adAnimationEventListener) {
		listenerDispatch.setAnimationEventListener(adAnimationEventListener);
	}

	public void setAdErrorEventListener(AdErrorEventListener adErrorEventListener) {
		listenerDispatch.setErrorEventListener(adErrorEventListener);
		// Setting a listener delivers errors kept while none was set; setting null leaves them
		// kept.
		publishExistingExceptionLog();
	}

	public void setAdMediaSessionEventListener(AdMediaSessionEventListener adMediaSessionEventListener) {
		listenerDispatch.setMediaSessionEventListener(adMediaSessionEventListener);
	}

	public void setAdMediaEventListener(AdMediaEventListener adMediaEventListener) {
		listenerDispatch.setMediaEventListener(adMediaEventListener);
	}

	public void setAdSoundsEventListener(AdSoundsEventListener listener) {
		listenerDispatch.setAdSoundsEventListener(listener);
	}

	public boolean setExtraParameter(String urlParameterKey, String urlParameterValue) {
		return adSpaceModel.getAdManager().setExtraURLParameter(urlParameterKey, urlParameterValue);
	}

	public Map<String, String> getExtraParameters() {
		return adSpaceModel.getAdManager().getExtraURLParameters();
	}

	public void setAutoStart(boolean autoStart) {
		adSpaceModel.getAdBehaviour().setAutoStart(autoStart);
	}

	public void setAutoUpdate(boolean autoUpdate) {
		adSpaceModel.getAdBehaviour().setAutoUpdate(autoUpdate);
	}

	public String getSid() {
		return adSpaceModel.getSid();
	}

	public void setSID(String sid) {
		// The AdManager is reset with the new sid and the last stored location, so later requests
		// use this sid.
		adSpaceModel.getSidHelper().setSid(sid);
		adSpaceModel.getAdManager().reset(sid, adSpaceModel.getUserCurrentLocation());
	}

	public boolean getRegulatedMode() {
		return adSpaceModel.getAdBehaviour().isRegulatedModeEnabled();
	}

	public void setRegulatedMode(boolean regulatedMode) {
		// The mode goes to both the behaviour and the AdManager, and the AdManager is then reset
		// with the current sid and location.
		adSpaceModel.getAdBehaviour().setRegulatedModeEnabled(regulatedMode);
		adSpaceModel.getAdManager().setRegulatedMode(regulatedMode);
		adSpaceModel.getAdManager().reset(getSid(), adSpaceModel.getUserCurrentLocation());
	}

	public boolean isGPSEnabled() {
		return adSpaceModel.getAdBehaviour().isGpsEnabled();
	}

	/**
	 * Turning GPS off drops the stored location from both the model and the AdManager; turning it
	 * on asks the location manager for a new update instead of restoring an old location.
	 */
	public void setGPSEnabled(boolean isGPSEnabled) {
		adSpaceModel.getAdBehaviour().setGpsEnabled(isGPSEnabled);
		capabilityManager.setGPSEnabledByPublisher(isGPSEnabled);
		if (!isGPSEnabled) {
			adSpaceModel.setUserCurrentLocation(null);
			adSpaceModel.getAdManager().setCurrentUserLocation(null);
		} else {
			getLocationManager().requestLocationUpdate();
		}
	}

	public boolean getAnimationEnabled() {
		return isAdAnimationEnabled();
	}

	public boolean isAdAnimationEnabled() {
		return adSpaceModel.getAdBehaviour().isAdAnimationEnabled();
	}

	public void setAnimationEnabled(boolean isAdAnimationEnabled) {
		adSpaceModel.getAdBehaviour().setAdAnimationEnabled(isAdAnimationEnabled);
	}

	public AdState getProvidedAdState() {
		return adSpaceModel.getAdBehaviour().getAdState();
	}

	public AdEndAction retrieveAdEndAction() {
		return adSpaceModel.getDefaultAdEndAction();
	}

	public void setAdEndAction(AdEndAction adEndAction) {
		adSpaceModel.setDefaultAdEndAction(adEndAction);
	}

	public boolean isSplashAd() {
		return adSpaceModel.getAdBehaviour().isSplashAd();
	}

	/*
	 * What the handlers, helpers and runnables reach
	 */

	public AdSpaceModel model() {
		return adSpaceModel;
	}

	public DeviceInfo getDeviceInfo() {
		return adSpaceModel.getDeviceInfo();
	}

	public AdSpace getAdSpace() {
		return adSpace;
	}

	public Context getAdContext() {
		return adContext;
	}

	public Handler getAdUiHandler() {
		return adUiHandler;
	}

	public AdQueueHandler getQueueHandler() {
		return queueHandler;
	}

	public AdLocationManager getLocationManager() {
		return locationManager;
	}

	public AdWebView getCurrentAdWebView() {
		return currentAdWebView;
	}

	public AdWebView getNextAdWebView() {
		return nextAdWebView;
	}

	public AvInstanceHandler getAvInstanceHandler() {
		return avInstanceHandler;
	}

	public SplashDialog getSplashDialog() {
		return splashDialog;
	}

	public WSMraidAdController getMraidController() {
		return mraidController;
	}

	public ModalViewEventListener getModalViewEventListener() {
		return this;
	}

	public AdMediaHandler getMediaHandler() {
		return mediaHandler;
	}

	/**
	 * Replacing the handler does not clean up the previous one; terminateMediaPlayer does that.
	 */
	public void setMediaHandler(AdMediaHandler mediaHandler) {
		this.mediaHandler = mediaHandler;
	}

	public AudioPlayer getAudioPlayer() {
		return audioPlayer;
	}

	public void setAudioPlayer(AudioPlayer audioPlayer) {
		this.audioPlayer = audioPlayer;
	}
}

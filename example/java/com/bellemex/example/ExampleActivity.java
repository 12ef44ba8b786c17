/*
 * Hosts an ad space from its layout, makes itself the receiver of that space's ad, error and
 * animation events, and starts one ad run. Each callback only writes one info line to the log,
 * naming the event and, where given, the ad type, prefetch status, error text or size. No state is
 * kept between callbacks.
 */
package com.bellemex.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.bellemex.AdInfo;
import com.bellemex.AdSpace;
import com.bellemex.adspace.models.AnimationDirection;
import com.bellemex.adspace.models.PrefetchStatus;
import com.bellemex.exception.ExceptionTypes;
import com.bellemex.interfaces.AdAnimationEventListener;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.interfaces.AdEventListener;

/**
 * The app's part: an AdSpace for the "banner" sid in the layout, its listeners set, each callback
 * logged under the tag "ExampleActivity".
 */
public class ExampleActivity extends Activity implements AdEventListener, AdErrorEventListener, AdAnimationEventListener {

	private static final String TAG = "ExampleActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.example_activity);
		// Relies on the layout holding an AdSpace under ad_space; if it does not, adSpace is null
		// and the next line fails.
		AdSpace adSpace = findViewById(R.id.ad_space);
		// All three listeners are set before runAd, so the first run's events already reach this
		// activity; on the main thread the controller can publish some of them, such as a
		// missing-sid error, before runAd returns.
		adSpace.setAdEventListener(this);
		adSpace.setAdErrorEventListener(this);
		adSpace.setAdAnimationEventListener(this);
		adSpace.runAd();
	}

	@Override
	public void onAdLoading(AdSpace adSpace) {
		Log.i(TAG, "onAdLoading " + adSpace.getSID());
	}

	@Override
	public void onAdLoaded(AdSpace adSpace, AdInfo.AdType adType) {
		Log.i(TAG, "onAdLoaded " + adType);
	}

	@Override
	public void onNoAdRecieved(AdSpace adSpace) {
		Log.i(TAG, "onNoAdRecieved");
	}

	@Override
	public void onPrefetchAd(AdSpace adSpace, PrefetchStatus prefetchStatus) {
		Log.i(TAG, "onPrefetchAd " + prefetchStatus);
	}

	/**
	 * interstitial is true for a splash ad, since the controller passes isSplashAd() as this flag;
	 * the same holds for the dismissing and dismissed calls below.
	 */
	@Override
	public void onAdPresenting(AdSpace adSpace, boolean interstitial, AdInfo.AdType adType) {
		Log.i(TAG, "onAdPresenting " + adType);
	}

	@Override
	public void onAdPresented(AdSpace adSpace, boolean interstitial, AdInfo.AdType adType) {
		Log.i(TAG, "onAdPresented " + adType);
	}

	@Override
	public void onAdDismissing(AdSpace adSpace, boolean interstitial, AdInfo.AdType adType) {
		Log.i(TAG, "onAdDismissing " + adType);
	}

	@Override
	public void onAdDismissed(AdSpace adSpace, boolean interstitial, AdInfo.AdType adType) {
		Log.i(TAG, "onAdDismissed " + adType);
	}

	@Override
	public void onAdClosing(AdSpace adSpace, AdInfo.AdType adType) {
		Log.i(TAG, "onAdClosing " + adType);
	}

	@Override
	public void onAdClosed(AdSpace adSpace, AdInfo.AdType adType) {
		Log.i(TAG, "onAdClosed " + adType);
	}

	/**
	 * exception may be null, as for the missing-sid error, and is not logged; only the type and
	 * message are written.
	 */
	@Override
	public void onFailedWithError(Object sender, ExceptionTypes errorType, String message, Exception exception) {
		Log.i(TAG, "onFailedWithError " + errorType + " " + message);
	}

	@Override
	public void onAdExpanded(AdSpace adSpace, AnimationDirection direction, int width, int height) {
		Log.i(TAG, "onAdExpanded " + direction + " " + width + "x" + height);
	}

	@Override
	public void onAdCollapsed(AdSpace adSpace, AnimationDirection direction, int width, int height) {
		Log.i(TAG, "onAdCollapsed " + direction + " " + width + "x" + height);
	}

	/**
	 * x and y carry the ad frame's left and top, but only the size is written to the log line.
	 */
	@Override
	public void onAnimatingIn(AdSpace adSpace, int x, int y, int width, int height) {
		Log.i(TAG, "onAnimatingIn " + width + "x" + height);
	}

	@Override
	public void onAnimatedIn(AdSpace adSpace, int x, int y, int width, int height) {
		Log.i(TAG, "onAnimatedIn " + width + "x" + height);
	}

	@Override
	public void onAnimatingOut(AdSpace adSpace, int x, int y, int width, int height) {
		Log.i(TAG, "onAnimatingOut " + width + "x" + height);
	}

	@Override
	public void onAnimatedOut(AdSpace adSpace, int x, int y, int width, int height) {
		Log.i(TAG, "onAnimatedOut " + width + "x" + height);
	}

	@Override
	public void onAdResized(AdSpace adSpace, int width, int height) {
		Log.i(TAG, "onAdResized " + width + "x" + height);
	}
}

/*
 * Provides an ad banner view that can be built in code or inflated from XML. Every constructor
 * ends in initializeAdSpace, which starts the shared FrameworkController, builds an
 * AdSpaceController through AdSpaceControllerFactory, wraps this view in a WisperAdSpace and
 * starts an AdvertisingIdTask whose result links the user when an id is found. Almost every public
 * method, and the view's size and window-visibility callbacks, forward to the AdSpaceController.
 * destroy detaches and then drops the controller, clears the static permission listener shared by
 * all instances and cleans up the advertising-id task, so it is meant to be the last call on an
 * instance.
 */
package com.bellemex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.bellemex.adframework.FrameworkController;
import com.bellemex.adframework.WisperAdSpace;
import com.bellemex.adspace.AdSpaceController;
import com.bellemex.adspace.AdSpaceControllerFactory;
import com.bellemex.adspace.handlers.AdQueueHandler;
import com.bellemex.adspace.models.AdEndAction;
import com.bellemex.adspace.models.AdState;
import com.bellemex.adspace.models.Constants;
import com.bellemex.interfaces.AdAnimationEventListener;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.interfaces.AdEventListener;
import com.bellemex.interfaces.AdMediaEventListener;
import com.bellemex.interfaces.AdMediaSessionEventListener;
import com.bellemex.interfaces.BidRequestListener;
import com.bellemex.internal.capability.PermissionResultListener;
import com.bellemex.internal.interfaces.AdSoundsEventListener;
import com.bellemex.internal.linking.AdvertisingIdStatusListener;
import com.bellemex.internal.linking.AdvertisingIdTask;
import com.bellemex.internal.linking.WSUserLinking;
import com.bellemex.internal.views.avrpc.AvPlayerStateHandler;
import com.bellemex.internal.views.avrpc.RPCAudioController;
import com.bellemex.wisper.controller.RemoteObjectController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * This class is the implementation of the SDK Ad banner.
 * The AdSpace class is implemented as a RelativeLayout and can be initialised directly or by an xml layout.
 */
public final class AdSpace extends RelativeLayout implements ActivityLifecycle {
    /**
     * Set once in initializeAdSpace and set to null by cleanUp. Only onSizeChanged,
     * onWindowVisibilityChanged and getProvidedAdState check it for null; every other method
     * requires that destroy has not yet been called.
     */
    private AdSpaceController adSpaceController;
    private RemoteObjectController remoteObjectController;
    /**
     * Stays null if its constructor throws JSONException, because that exception is only printed.
     */
    private WisperAdSpace wisperAdSpace;
    private AdvertisingIdStatusListenerImpl advertisingIdStatusListener;
    /**
     * Kept as a field so cleanUp can release the task when the view is destroyed.
     */
    private AdvertisingIdTask advertisingIdTask;
    /**
     * Static, so one listener is shared by every AdSpace: the latest setRequestListener call
     * replaces any earlier one, and destroying any single AdSpace clears it for all of them.
     */
    private static PermissionResultListener listener;

    /**
     * Creates an AdSpace with an empty sid and with autoStart and autoUpdate disabled.
     *
     * @param context Android view context.
     */
    public AdSpace(Context context) {
        // An empty sid with autoStart and autoUpdate off means ads are only requested once a sid
        // is set and runAd is called.
        this(context, "", false, false);
    }

    /**
     * Use this constructor method to initialize and display an AD space.
     *
     * @param context Android view context.
     * @param sid     Identifier provided for an ad space.
     */
    public AdSpace(Context context, String sid) {
        // Giving a sid alone turns on both autoStart and autoUpdate.
        this(context, sid, true, true);
    }

    /**
     * Autoupdate is set to true.
     *
     * @param context   Android view context.
     * @param sid       Identifier provided for an ad space.
     * @param autoStart Enables or disables the autoStart functionality of the AdSpace.
     */
    public AdSpace(Context context, String sid, boolean autoStart) {
        this(context, sid, autoStart, true);
    }

    /**
     * @param context    Android view context.
     * @param sid        Identifier provided for an ad space.
     * @param autoStart  Enables or disables the autoStart functionality of the AdSpace.
     * @param autoUpdate Enables or disables the autoUpdate functionality of the AdSpace.
     */
    public AdSpace(Context context, String sid, boolean autoStart, boolean autoUpdate) {
        // Public constructors always pass isGpsEnabled as true; setGPSEnabled is the way to change
        // it afterwards.
        this(context, sid, autoStart, autoUpdate, true);
    }

    /**
     * @param context    Android view context.
     * @param sid        Identifier provided for an ad space.
     * @param autoStart  Enables or disables the autoStart functionality of the AdSpace.
     * @param autoUpdate Enables or disables the autoUpdate functionality of the AdSpace.
     */
    private AdSpace(Context context, String sid, boolean autoStart, boolean autoUpdate, boolean isGpsEnabled) {
        super(context);
        // A null AttributeSet makes initializeAdSpace take the initFromCode path with the values
        // given here.
        initializeAdSpace(null, sid, autoStart, autoUpdate, isGpsEnabled);
    }

    /**
     * Constructor used when the AdSpace is instantiated from an XML layout.
     *
     * @param context Android view context.
     * @param attrs   XML configuration proprieties.
     */
    public AdSpace(Context context, AttributeSet attrs) {
        // The XML path uses Constants.DEFAULT_DEF_STYLE as the default style.
        this(context, attrs, Constants.DEFAULT_DEF_STYLE);
    }

    /**
     * Constructor used when the AdSpace is instantiated from an XML layout with a default style.
     *
     * @param context  View context.
     * @param attrs    XML parameters.
     * @param defStyle Style default.
     */
    public AdSpace(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A non-null attrs selects initFromXml, so the null sid and false flags passed here are
        // never read; the settings come from the XML attributes instead.
        initializeAdSpace(attrs, null, false, false, true);
    }

    /**
     * Order matters: the framework is initialized before the controller is built, and the
     * controller exists before WisperAdSpace wraps this view. The advertising-id lookup runs
     * asynchronously and is independent of ad loading.
     */
    private void initializeAdSpace(AttributeSet attrs, String sid, boolean autoStart, boolean autoUpdate, boolean isGpsEnabled) {
        // Repeated calls are cheap once the handshake is done, because
        // FrameworkController.initialize then returns at once.
        FrameworkController.sharedInstance().initialize(getContext());
        if (attrs != null) {
            adSpaceController = new AdSpaceControllerFactory().initFromXml(this, attrs);
        } else {
            adSpaceController = new AdSpaceControllerFactory().initFromCode(this, sid, autoStart, autoUpdate, isGpsEnabled);
        }
        try {
            wisperAdSpace = new WisperAdSpace(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        advertisingIdStatusListener  = new AdvertisingIdStatusListenerImpl();
        advertisingIdTask = new AdvertisingIdTask(getContext(),advertisingIdStatusListener);
        // Runs asynchronously; the result arrives later through
        // AdvertisingIdStatusListenerImpl.onIdRetrieved.
        advertisingIdTask.execute();

    }
    /**
     * Not static, so it can call the enclosing view's getContext when building the WSUserLinking.
     */
    class AdvertisingIdStatusListenerImpl implements AdvertisingIdStatusListener{

        /**
         * The exception argument is ignored; only a non-null id triggers linking, and a null id
         * means nothing is linked.
         */
        @Override public void onIdRetrieved(String adId, Exception e) {
            if(adId != null) {
                WSUserLinking wsUserLinking = new WSUserLinking(getContext(), adId);
                wsUserLinking.link();
            }
        }
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Guarded because the controller is null after destroy, while the view may still get
        // layout callbacks.
        if (adSpaceController!=null){
            adSpaceController.onSizeChanged(w, h, oldw, oldh);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Same guard as onSizeChanged, since visibility changes can arrive after destroy.
        if (adSpaceController!=null){
            adSpaceController.onWindowVisibilityChanged(visibility);
        }
    }

    /*
     * Public methods
     */

    /**
     * You can set a listener on {@link com.bellemex.interfaces.AdEventListener} for the ad space, in this way you can
     * handle the responses upon ad start, loaded or error in your project.
     *
     * @param adEventListener The Ad listener.
     */
    public void setAdEventListener(AdEventListener adEventListener) {
        adSpaceController.setAdEventListener(adEventListener);
    }


    /**
     * Static so it can be called from an Activity's permission callback without an AdSpace
     * reference. With no listener set, the result is silently dropped.
     */
    public static void onRequestPermissionsResult(int requestCode, final String[] permissions,
                                                  final int[] grantResults){
        if(listener != null){
            listener.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }
    }
    /**
     * Replaces the single listener shared by all AdSpace instances; cleanUp on any instance sets
     * it back to null.
     */
    public static void setRequestListener(PermissionResultListener permResultListener){
       AdSpace.listener = permResultListener;
    }

    /**
     * You can set a listener on {@link com.bellemex.interfaces.AdAnimationEventListener} for the ad space, in this
     * way you can handle the responses upon ad changing animations in your project.
     *
     * @param adAnimationEventListener The Ad Animation Event Listener.
     */
    public void setAdAnimationEventListener(AdAnimationEventListener adAnimationEventListener) {
        adSpaceController.setAdAnimationEventListener(adAnimationEventListener);
    }

    /**
     * You can set a listener on {@link com.bellemex.interfaces.AdErrorEventListener} for the ad space, in this way
     * you can handle ad errors in your project.
     *
     * @param adErrorEventListener The Ad Error Event Listener.
     */
    public void setAdErrorEventListener(AdErrorEventListener adErrorEventListener) {
        adSpaceController.setAdErrorEventListener(adErrorEventListener);
    }

    /**
     * You can set a listener on {@link com.bellemex.interfaces.AdMediaSessionEventListener} for the ad space, in
     * this way you can handle media session events in your project.
     *
     * @param adMediaSessionEventListener The Ad Media Session Event Listener.
     */
    public void setAdMediaSessionEventListener(AdMediaSessionEventListener adMediaSessionEventListener) {
        adSpaceController.setAdMediaSessionEventListener(adMediaSessionEventListener);
    }

    /**
     * You can set a listener on {@link com.bellemex.interfaces.AdMediaEventListener} for the ad space, in this way
     * you can handle media events in your project.
     *
     * @param adMediaEventListener The Ad Media Event Listener.
     */
    public void setAdMediaEventListener(AdMediaEventListener adMediaEventListener) {
        adSpaceController.setAdMediaEventListener(adMediaEventListener);
    }

    /**
     * Starts the cycle of requesting new ads. If autoStart is set to false in initialisation, this method must be
     * called manually.
     */
    public void runAd() {
        // Needed only when autoStart is off; with autoStart on, the controller starts requesting
        // on its own.
        adSpaceController.runAd();
    }

    /**
     * Prefetching an advertisement.
     */
    public void prefetchAd() {
        adSpaceController.prefetchAd();
    }

    /**
     * Closing the advertisement by user action.
     */
    public void closeAd() {
        adSpaceController.closeAd();
    }

    /**
     * Pauses the cycle of requesting new ads.
     */
    public void pause() {
        adSpaceController.pause();
    }

    /**
     * Resumes the cycle of requesting new ads.
     */
    public void resume() {
        adSpaceController.resume();
    }

    /**
     * Destroys the AdSpace and releases its controller.
     */
    public void destroy() {
        // The controller must be told about the detach before cleanUp sets it to null. After this
        // call, only getProvidedAdState and the view callbacks are safe to use.
        adSpaceController.onDetachedFromWindow();
        cleanUp();
    }

    /**
     * Called by AdSounds when it is resuming from a fullscreen activity.
     */
    public void onAdsoundsActivityResumed() {
        adSpaceController.onAdsoundsActivityResumed();
    }

    /**
     * Called by AdSounds when it is closed in order to be brought in the background.
     */
    public void onAdsoundsActivityPaused(){
        adSpaceController.onAdsoundsActivityPaused();
    }

    /**
     * This method is used by AdSounds to get the AV-RPC listener.
     *
     * @param audioController - does processing of the core commands
     * @param mediaEventListenerId - each media has an id
     */
    public AvPlayerStateHandler getAvListenerInstance(RPCAudioController audioController, int mediaEventListenerId) {
        return adSpaceController.getAvListenerInstance(audioController, mediaEventListenerId);
    }

    /*
     * Getters & setters
     */

    /**
     * Gets the state of the view.
     *
     * @return A Boolean indicating whether the adspace is paused.
     */
    public boolean isPaused() {
        return adSpaceController.isPaused();
    }

    /**
     * Gets the AdInfo of the next ad.
     *
     * @return AdInfo object or null if no ad returned.
     */
    public AdInfo getNextAdInfo() {
        return adSpaceController.getNextAdInfo();
    }

    /**
     * Gets the AdInfo of the ad currently being shown.
     *
     * @return AdInfo object or null if no ad returned.
     */
    public AdInfo getCurrentAdInfo() {
        // Reads through the controller's model rather than directly from the controller, unlike
        // getNextAdInfo.
        return adSpaceController.model().getCurrentAdInfo();
    }

    /**
     * In order to send more parameters with each request you can add them using the AdSpace object method
     * setExtraParameter(). The parameter(s) sent must be in a pair in the form of parameter-value.
     *
     * @param urlParameterKey   The key for the additional parameter.
     * @param urlParameterValue The value for the additional parameter.
     * @return Whether the parameter was set.
     */
    public boolean setExtraParameter(String urlParameterKey, String urlParameterValue) {
        // The boolean result comes directly from the controller, which decides whether the pair is
        // accepted.
        return adSpaceController.setExtraParameter(urlParameterKey, urlParameterValue);
    }

    /**
     * @return The map with the extra parameters.
     */
    public Map<String, String> getExtraParameters() {
        return adSpaceController.getExtraParameters();
    }

    /**
     * @param autoStart If set to false, the SDK won’t automatically request ads, so the runAd() method must be
     *                  called manually.
     */
    public void setAutoStart(boolean autoStart) {
        adSpaceController.setAutoStart(autoStart);
    }

    /**
     * @param autoUpdate If set to false, the SDK won’t automatically refresh ads.
     */
    public void setAutoUpdate(boolean autoUpdate) {
        adSpaceController.setAutoUpdate(autoUpdate);
    }

    /**
     * @return The placement id that the SDK is currently using to display ads.
     */
    public String getSID() {
        return adSpaceController.getSid();
    }

    /**
     * @param sID Identifier provided for an ad space.
     */
    public void setSID(String sID) {
        // The controller is updated first, so if the WisperAdSpace update throws JSONException the
        // two hold different sids; the exception is only printed.
        adSpaceController.setSID(sID);
        try {
            wisperAdSpace.setSid(sID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Getter for the regulatedMode flag. More info about the regulatedMode flag: {@link #setRegulatedMode(boolean)}
     *
     * @return The current value of the regulatedMode flag.
     */
    public boolean getRegulatedMode() {
        return adSpaceController.getRegulatedMode();
    }

    public void disableParentTouchTheft(boolean disableTouchIntercept){
        adSpaceController.disableParentTouchTheft(disableTouchIntercept);
    }

    /**
     * Sets the regulatedMode flag, which indicates whether cookie storage is allowed for this placement.
     *
     * @param regulatedMode The new value of the regulatedMode flag.
     */
    public void setRegulatedMode(boolean regulatedMode) {
        adSpaceController.setRegulatedMode(regulatedMode);
    }

    public boolean isGPSEnabled() {
        return adSpaceController.isGPSEnabled();
    }

    public void setGPSEnabled(boolean isGPSEnabled) {
        adSpaceController.setGPSEnabled(isGPSEnabled);
    }

    public AdQueueHandler getQueueHandler() {
        return adSpaceController.getQueueHandler();
    }

    /**
     * Getter for the isAdAnimationEnabled flag. if enabled, every animation will be executed
     * if disabled, every animation will be avoided!
     *
     * @return The current value of the isAdAnimationEnabled flag.
     */
    public boolean getAnimationEnabled() {
        return adSpaceController.getAnimationEnabled();
    }

    /**
     * Sets a flag called isAdAnimationEnabled. This flag is used to indicate whether animation will be done or not on an ad request response.
     *
     * @param isAdAnimationEnabled If set to true, some animations will take place, otherwise all animations will be avoided!
     */
    public void setAnimationEnabled(boolean isAdAnimationEnabled) {
        adSpaceController.setAnimationEnabled(isAdAnimationEnabled);
    }

    /**
     * The only getter that works after destroy: with no controller it returns AdState.UNDEFINED
     * instead of dereferencing null.
     */
    public AdState getProvidedAdState() {
        if (adSpaceController != null){
          return adSpaceController.getProvidedAdState();
        }
        return  AdState.UNDEFINED;
    }

    /**
     * Convenience method call. AdSpace needs to clear focus from any input Event that is happening.
     */
    public void clearAdSpaceFocus(){
        adSpaceController.clearAdSpaceFocus();
    }

    public AdEndAction retrieveAdEndAction() {
        return adSpaceController.retrieveAdEndAction();
    }

    public void setAdEndAction(AdEndAction adEndAction) {
        adSpaceController.setAdEndAction(adEndAction);
    }

    public void setAdSoundsEvenetListener(AdSoundsEventListener listener) {
        adSpaceController.setAdSoundsEventListener(listener);
    }

    /**
     * Requests bids for this ad space.
     * @param currency - the currency of the bids
     * @param bidRequestListener - receives the result of the bid request
     */
    public void requestBids(String currency, BidRequestListener bidRequestListener) {
        adSpaceController.requestBids(currency, bidRequestListener);
    }
    /**
     *
     * Use this method externally to warm-up internal sdk components,
     * preferably in the onCreate() of the first Activity.
     *
     * @param context - is needed for the SDK's sandbox creation
     */
    static public void warmUp(Context context) {
        // Does the same framework setup as the first step of initializeAdSpace, so the WebView and
        // RPC classes are ready before the first AdSpace is built.
        FrameworkController.sharedInstance().initialize(context);
    }

    /**
     * Also clears the static permission listener, which affects every other AdSpace that shares
     * it.
     */
    private void cleanUp(){
        adSpaceController = null;
        listener = null ;
        advertisingIdTask.cleanUp();
    }

    public   HashMap<String, Number> getFrameDictionary() {
        // Builds a fresh HashMap from the current model's frame on each call.
        return adSpaceController.model().getFrame().asHashMap();
    }
}

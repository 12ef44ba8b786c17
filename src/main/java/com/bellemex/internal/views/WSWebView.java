/*
 * Hosts ad markup in a WebView and routes what the page does to the rest of the SDK. Link taps go
 * through AdWebViewClient in a fixed order: calendar comment, internal navigation, native app
 * intents, external browser, then an internal browser shown as a modal. MRAID support is a flag
 * that must be set before a page loads: each non-blank page start then creates a fresh WSMraid.
 * Each finish sends it device features, screen size and max size, then the ready event. All
 * JavaScript reaches the page through injectJavaScript, which posts to a Handler bound at
 * construction, and cleanUp releases everything and leaves the view unusable.
 */
package com.bellemex.internal.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bellemex.AdSpace;
import com.bellemex.internal.browser.NavigationEventListener;
import com.bellemex.internal.browser.StateEventListener;
import com.bellemex.internal.browser.WSInternalBrowser;
import com.bellemex.internal.browser.WSInternalBrowserException;
import com.bellemex.internal.browser.WSInternalBrowserFactory;
import com.bellemex.internal.capability.CapabilityManager;
import com.bellemex.internal.capability.PermissionResultCallBlock;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.interfaces.ModalViewEventListener;
import com.bellemex.internal.interfaces.WSWebViewEventListener;
import com.bellemex.internal.mraid.WSMraid;
import com.bellemex.internal.util.IOUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * CustomWebView subclass of WebView
 */
public final class WSWebView extends WebView {

    /**
     * Compared case-insensitively with the openInBrowser query parameter, so values such as true
     * or True also open the external browser.
     */
    private static final String PARAMETER_VALUE_TRUE = "TRUE";
    private static final String PARAMETER_VALUE_YES = "YES";
    /**
     * Passed as defStyle to the WebView constructor, where 0 means no default style attribute is
     * applied.
     */
    private static final int DEFAULT_STYLE = 0;
    /**
     * If the number of URLs in the calendar comment equals to REQUIRED_CALENDAR_URL_COUNT
     * we assume it is a valid add to calendar request. Otherwise it is ignored.
     */
    private static final int REQUIRED_CALENDAR_URL_COUNT = 2;
    /**
     * width and height are pixel sizes written into the layout params and reused as fallbacks by
     * getAdDefaultSize and the MRAID size change event. scale is the setInitialScale percentage
     * and stays 0 until the three-argument setViewSize is called.
     */
    private int width, height, scale;
    private Context context;
    /**
     * Gates MRAID work: with it false, no WSMraid is created on page start and the position and
     * size-change methods do nothing.
     */
    private boolean isMRAIDSupported = false;
    /**
     * Set to true just before the internal browser is created for a tapped link.
     */
    private boolean isModalChildViewShowing = false;
    private WSWebViewEventListener wsWebViewEventListener;
    /**
     * Created in initAdWebView on the constructing thread, so its Looper decides where injected
     * scripts and modal callbacks run.
     */
    private Handler webViewUIHandler;
    private ModalViewEventListener modalViewEventListener;
    private DeviceInfo deviceInfo;
    /**
     * URL from the latest onPageStarted; onPageFinished rereads it so about:blank loads skip MRAID
     * setup and the loaded event.
     */
    private String mWebViewUrl = null;
    private WSInternalBrowser wsInternalBrowser;
    /**
     * Set by onPermissionRequested and cleared in perform; the geolocation prompt reads it to
     * decide whether to answer now or wait.
     */
    private boolean isLocationPermissionRequested;
    /**
     * Replaced on every non-blank page start while MRAID is enabled, null before the first such
     * page and after cleanUp, hence the null checks in the accessors.
     */
    private WSMraid wsMraid;

    /**
     * Applied on the next ACTION_MOVE event through requestDisallowInterceptTouchEvent, not at the
     * moment it is set.
     */
    private boolean disableTouchTheftFlag;

    /**
     * Delegates to the four-argument constructor with no attributes and the default style.
     */
    public WSWebView(Context context, DeviceInfo deviceInfo) {
        this(context, null, DEFAULT_STYLE, deviceInfo);
    }

    public WSWebView(Context context, AttributeSet attrs, DeviceInfo deviceInfo) {
        this(context, attrs, DEFAULT_STYLE, deviceInfo);
    }

    /**
     * Stores context and deviceInfo before initAdWebView, because later MRAID calculations read
     * both fields.
     */
    public WSWebView(Context context, AttributeSet attrs, int defStyle, DeviceInfo device) {
        super(context, attrs, defStyle);
        this.context = context;
        deviceInfo = device;
        initAdWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void initAdWebView() {
        // Handler() binds to the current thread's Looper, so the view must be constructed on a
        // thread that has one, normally the UI thread.
        webViewUIHandler = new Handler();
        setBackgroundColor(Color.TRANSPARENT);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setFocusable(true);
        setFocusableInTouchMode(true);
        getSettings().setLoadWithOverviewMode(true);

        // caching is disabled
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // File-scheme pages may not read content from other origins; the setter exists only
            // from Jelly Bean.
            getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        enableDebuggingOnWebView();

        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // JavaScript must be on, since every MRAID update is a javascript: URL loaded into this
        // view.
        getSettings().setJavaScriptEnabled(true);

        // activate geolocation on webview
        getSettings().setGeolocationEnabled(true);
        // Lets ad media start playing without a user tap.
        getSettings().setMediaPlaybackRequiresUserGesture(false);

        setWebViewClient(new AdWebViewClient());
        setWebChromeClient(new AdWebChromeClient());
        // resumeTimers applies to all WebViews in the process, not just this one.
        resumeTimers();

        // The handler consumes every long press, so the page never shows a text selection or
        // context menu.
        setOnLongClickListener(new WSWebViewLongClickHandler());

        // on lollipop a secure page loads plain-http media but no plain-http script, as a browser does
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // Rendering is forced into a software layer on Lollipop and later, together with the
            // mixed content mode.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void enableDebuggingOnWebView() {
    }

    /**
     * Disables/Enables parent touch-theft
     * To disable parent touch-theft,WebView will not pass the current touch event stream
     * to the parent.
     *
     * @param flag - If set to true disable parent touch-theft.
     *             By default it is set to false.
     */
    public void disableParentTouchTheft(boolean flag) {
        disableTouchTheftFlag = flag;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Only move events pass the flag, so taps and releases reach the parent as usual.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Set request of disabling parent view touch-theft only for move events
            if (getParent() != null) {
                // With true the ancestors stop intercepting this gesture, so a scrolling parent
                // cannot take it; with false they may take it again.
                getParent().requestDisallowInterceptTouchEvent(disableTouchTheftFlag);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Requires layout params to be present already, since getLayoutParams is dereferenced without
     * a check.
     */
    public void setViewSize(int width, int height, int scale) {
        this.width = width;
        this.height = height;
        this.scale = scale;

        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = this.width;
        params.height = this.height;

        setLayoutParams(params);
        // setInitialScale takes a percentage; 0 lets the WebView choose its default zoom.
        setInitialScale(this.scale);
    }

    /**
     * Setups a width and height for the wsWebView.
     *
     * @param width  - new width for the ad container
     * @param height - new height for the ad container
     */
    public void setViewSize(int width, int height) {
        this.width = width;
        this.height = height;

        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = this.width;
        params.height = this.height;
        setLayoutParams(params);
        // Keeps whatever scale was last given to the three-argument overload, 0 if none was.
        setInitialScale(scale);
    }


    /**
     * Reports the ad's on-screen rectangle to the page in MRAID points; location and size come
     * from the helpers below, each number is sent as a string, and any failure is swallowed, so
     * nothing is injected.
     */
    public void setMraidCurrentPosition(AdSpace adSpace) {
        if (isMRAIDSupported) {
            try {
                JSONObject currentPosition = new JSONObject();
                int[] location = {0, 0};
                int[] size = {0, 0};
                // The placeholder arrays above are replaced here; only the helper results are
                // used.
                location = getAdDefaultLocation(adSpace);
                size = getAdDefaultSize(adSpace);
                currentPosition.put(WSMraid.getCurrentPositionName(WSMraid.CURRENT_POSITION.X), String.valueOf(IOUtils.convertDevicePixelToMraidPoint(location[0], context)));
                currentPosition.put(WSMraid.getCurrentPositionName(WSMraid.CURRENT_POSITION.Y), String.valueOf(IOUtils.convertDevicePixelToMraidPoint(location[1], context)));
                currentPosition.put(WSMraid.getCurrentPositionName(WSMraid.CURRENT_POSITION.WIDTH), String.valueOf(IOUtils.convertDevicePixelToMraidPoint(size[0], context)));
                currentPosition.put(WSMraid.getCurrentPositionName(WSMraid.CURRENT_POSITION.HEIGHT), String.valueOf(IOUtils.convertDevicePixelToMraidPoint(size[1], context)));
                // The JSON text is wrapped in single quotes, so the page receives it as a string
                // argument to parse.
                injectJavaScript("mraid.setCurrentPosition('" + currentPosition.toString() + "');");
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Computes the same rectangle as setMraidCurrentPosition but writes default-position keys and
     * calls setDefaultPosition.
     */
    public void setMraidDefaultPosition(AdSpace adSpace) {
        if (isMRAIDSupported) {
            try {
                JSONObject defaultPosition = new JSONObject();
                int[] location = {0, 0};
                int[] size = {0, 0};
                location = getAdDefaultLocation(adSpace);
                size = getAdDefaultSize(adSpace);
                defaultPosition.put(WSMraid.getDefaultPositionName(WSMraid.DEFAULT_POSITION.X), String.valueOf(IOUtils.convertDevicePixelToMraidPoint(location[0], context)));
                defaultPosition.put(WSMraid.getDefaultPositionName(WSMraid.DEFAULT_POSITION.Y), String.valueOf(IOUtils.convertDevicePixelToMraidPoint(location[1], context)));
                defaultPosition.put(WSMraid.getDefaultPositionName(WSMraid.DEFAULT_POSITION.WIDTH), String.valueOf(IOUtils.convertDevicePixelToMraidPoint(size[0], context)));
                defaultPosition.put(WSMraid.getDefaultPositionName(WSMraid.DEFAULT_POSITION.HEIGHT), String.valueOf(IOUtils.convertDevicePixelToMraidPoint(size[1], context)));
                injectJavaScript("mraid.setDefaultPosition('" + defaultPosition.toString() + "');");
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Not gated by isMRAIDSupported; callers check it. Example: device height "1920" and a 72 px
     * status bar give a max height of 1848 px before point conversion.
     */
    public void setMraidMaxSize() {
        try {
            JSONObject maxSize = new JSONObject();
            int width = deviceInfo.getContentDisplayWidth();
            // getDeviceHeight returns a string; a non-numeric value throws here and the catch
            // drops the whole update.
            int height = Integer.parseInt(deviceInfo.getDeviceHeight()) - deviceInfo.getStatusBarHeight();
            maxSize.put(WSMraid.getMaxSizeName(WSMraid.MAX_SIZE.WIDTH), String.valueOf(IOUtils.convertDevicePixelToMraidPoint(width, context)));
            maxSize.put(WSMraid.getMaxSizeName(WSMraid.MAX_SIZE.HEIGHT), String.valueOf(IOUtils.convertDevicePixelToMraidPoint(height, context)));
            injectJavaScript("mraid.setMaxSize('" + maxSize.toString() + "');");
        } catch (Exception ignored) {
        }
    }

    public void fireMraidSizeChangeEvent() {
        if (isMRAIDSupported) {
            // Uses the stored pixel width and height from setViewSize, not the measured size of
            // the view.
            wsMraid.fireSizeChangeEvent(width, height);
        }
    }

    /**
     * Scripts run later on the handler's thread in the order posted, so back-to-back calls keep
     * their order; cleanUp drops any not yet run.
     */
    public synchronized void injectJavaScript(final String javaScriptToInject) {
        // Make javascript calls on the UI thread
        webViewUIHandler.post(new Runnable() {
            @Override
            public void run() {
                loadUrl("javascript:" + javaScriptToInject);
            }
        });

    }

    public boolean isModalChildViewShowing() {
        return isModalChildViewShowing;
    }

    public void setModalChildViewShowing(boolean isModalChildViewShowing) {
        this.isModalChildViewShowing = isModalChildViewShowing;
    }

    /**
     * Must be set before the page loads, because WSMraid is only created in onPageStarted.
     */
    public void setMraidCompliancy(boolean mraidCompliancyFlag) {
        isMRAIDSupported = mraidCompliancyFlag;
    }

    /**
     * Needs a WSMraid from a page started with MRAID enabled; wsMraid is dereferenced without a
     * null check here and in the setter below.
     */
    public List<NameValuePair> getMraidExpandProperties() {
        return wsMraid.getExpandProperties();
    }

    public void setMraidExpandProperties(String expandProperties) {
        wsMraid.setExpandProperties(expandProperties);
    }

    /**
     * Resets wsWebView parameters and sets them to default values.
     */
    public void resetWSWebView() {
        // Clears only the two flags; an existing WSMraid and its state stay in place.
        isMRAIDSupported = false;
        isModalChildViewShowing = false;
    }

    public WSMraid getWSMraid() {
        return wsMraid;
    }

    public void notifyMraidStateChange(WSMraid.STATES state) {
        // Notify MRAID environment about current state
        if (wsMraid != null) {
            wsMraid.setState(state);
        }
    }

    public WSMraid.STATES getMraidState() {
        // LOADING is what callers see until a page has started with MRAID enabled.
        WSMraid.STATES currentMraidState = WSMraid.STATES.LOADING;
        // Returns the MRAID environment current state
        if (wsMraid != null) {
            currentMraidState = wsMraid.getState();
        }
        return currentMraidState;
    }

    public WSMraid.EXPAND_STATES getMraidExpandState() {
        // Without a WSMraid the expand state reads as NONE.
        WSMraid.EXPAND_STATES currentMraidExpandState = WSMraid.EXPAND_STATES.NONE;
        // Returns the MRAID environment current expand state
        if (wsMraid != null) {
            currentMraidExpandState = wsMraid.getExpandState();
        }
        return currentMraidExpandState;
    }

    public void setMraidExpandState(WSMraid.EXPAND_STATES state) {
        // Notify MRAID environment about current expand state
        if (wsMraid != null) {
            wsMraid.setExpandState(state);
        }
    }

    public void onMraidError(String message, String action) {
        // Notify MRAID environment about an error
        if (wsMraid != null) {
            wsMraid.fireErrorEvent(message, action);
        }
    }

    public String getSupportedMraidVersion() {
        // An empty string means no WSMraid exists yet.
        String mraidVersion = "";
        if (wsMraid != null) {
            mraidVersion = wsMraid.getVersion();
        }
        return mraidVersion;
    }

    public void notifyViewableStateChanged(boolean viewable) {
        if (wsMraid != null) {
            wsMraid.setViewable(viewable);
        }
    }

    public WSMraid.PLACEMENT_TYPES getMraidPlacementType() {
        // Callers get INLINE when no WSMraid exists.
        WSMraid.PLACEMENT_TYPES placementType = WSMraid.PLACEMENT_TYPES.INLINE;
        if (wsMraid != null) {
            placementType = wsMraid.getPlacementType();
        }
        return placementType;
    }

    public void setMraidPlacementType(WSMraid.PLACEMENT_TYPES placementType) {
        if (wsMraid != null) {
            wsMraid.setPlacementType(placementType);
        }
    }

    public void resetMraidOrientationProperties() {
        if (wsMraid != null) {
            // Set the default values for OrientationProperties
            wsMraid.resetOrientationProperties();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // update device max size on orientation change
        if (isMRAIDSupported) {
            // Max size depends on orientation, so it is resent after each configuration change.
            setMraidMaxSize();
        }
    }

    /**
     * interface used by the {@link com.bellemex.internal.views.WSWebView} to
     * expose events like calendar
     *
     * @param wsWebViewEventListener
     */
    public void setWSWebViewEventListener(WSWebViewEventListener wsWebViewEventListener) {
        this.wsWebViewEventListener = wsWebViewEventListener;
    }

    /**
     * interface used by the {@link com.bellemex.internal.views.WSWebView} to
     * expose modal view events
     *
     * @param modalViewEventListener
     */
    public void setModalViewEventListener(ModalViewEventListener modalViewEventListener) {
        this.modalViewEventListener = modalViewEventListener;
    }

    /**
     * Runs at most once per started load, from onPageFinished, and never for about:blank.
     */
    private void publishUrlLoaded() {
        if (wsWebViewEventListener != null) {
            wsWebViewEventListener.onUrlFullyLoaded();
        }
    }

    private void publishCalendarAdClicked(final String calendarUrlStart, final String calendarUrlEnd) {
        if (wsWebViewEventListener != null) {
            wsWebViewEventListener.onCalendarAdClicked(calendarUrlStart, calendarUrlEnd);
        }
    }

    /**
     * cleaning up wsWebView resources
     */
    public void cleanUp() {
        // Destroys the internal browser first, then stops loading and drops any queued scripts
        // before the clients are detached.
        if (wsInternalBrowser != null) {
            wsInternalBrowser.destroy();
        }

        // freeing up webview resources
        stopLoading();
        // A null token removes every pending runnable and message on this handler, including
        // queued JavaScript.
        webViewUIHandler.removeCallbacksAndMessages(null);
        // Clients are detached before about:blank loads, so that load triggers neither
        // onPageStarted nor onPageFinished.
        setWebViewClient(null);
        setWebChromeClient(null);
        wsWebViewEventListener = null;
        modalViewEventListener = null;
        loadUrl("about:blank");
        // After these fields are nulled, MRAID and position methods have nothing to work with, so
        // the view must not be reused.
        context = null;
        deviceInfo = null;
        wsMraid = null;
    }

    /**
     * Screen coordinates of the ad, made relative to the area below the status bar. Example: ad
     * top at 300 px with a 72 px status bar gives y = 228.
     */
    private int[] getAdDefaultLocation(AdSpace adSpace) {
        int[] location = {0, 0};
        adSpace.getLocationOnScreen(location);
        location[1] -= deviceInfo.getStatusBarHeight();
        return location;
    }

    /**
     * A zero width or height, as before layout, falls back to the size last given to setViewSize.
     */
    private int[] getAdDefaultSize(AdSpace adSpace) {
        int[] size = {0, 0};
        size[0] = adSpace.getWidth();
        size[1] = adSpace.getHeight();
        if (size[0] == 0) {
            size[0] = width;
        }
        if (size[1] == 0) {
            size[1] = height;
        }
        return size;
    }

    private class WSWebViewLongClickHandler implements OnLongClickListener {

        @Override
        public boolean onLongClick(final View view) {
            // Returning true marks the long press as handled, so nothing else reacts to it.
            return true;
        }
    }

    private class AdWebViewClient extends WebViewClient {

        /**
         * Set in onPageStarted and cleared in onPageFinished, so the finish work runs once per
         * started load even if the WebView reports finish more than once.
         */
        boolean hasPageLoadingStarted;

        @Override
        public void onLoadResource(WebView view, String url) {
            // Every resource URL is checked for the calendar marker; the boolean result is ignored
            // here, and loading always continues.
            handleCalendarComment(url);
            super.onLoadResource(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, String urlToLoad) {
            if (urlToLoad == null) {
                return false;
            }

            //Handle Unicode Encoding Special Characters
            String decodedUrl;
            try {
                // Decoding turns percent escapes and plus signs into plain characters so the
                // marker and parameter checks below match either form.
                decodedUrl = URLDecoder.decode(urlToLoad, "utf-8");
            } catch (UnsupportedEncodingException e) {
                return false;
            }
            // Read from the decoded URL; a match lets the WebView navigate itself after the
            // calendar check has had its chance.
            boolean isInternalNavigationEnabled = decodedUrl.contains("internalNavigation=true");
            if (handleCalendarComment(decodedUrl))
                return true;

            if (isInternalNavigationEnabled)
                return false;

            if (handleOpenNativeApp(decodedUrl))
                return true;

            // Gets the raw URL so Uri parsing sees the original query encoding.
            if(handleExternalBrowser(urlToLoad))
                return true;

            // Without a modal listener the tap falls through to a normal in-view load.
            if (modalViewEventListener != null) {
                setModalChildViewShowing(true);
                wsInternalBrowser = WSInternalBrowserFactory.getWSInternalBrowser(context);
                // The raw URL is launched only once the browser reports ready, through
                // WsInternalBrowserStateEventListener.
                wsInternalBrowser.setStateEventListener(new WsInternalBrowserStateEventListener(urlToLoad));
                wsInternalBrowser.setNavigationEventListener(new WSInternalBrowserNavigationEventListener());
                return true;
            } else {
                return false;
            }
        }

        private boolean handleExternalBrowser(String urlToLoad) {
            Uri uri = Uri.parse(urlToLoad);
            // isHierarchical is checked first because getQueryParameter throws on opaque URIs such
            // as mailto: ones.
            if(uri.isHierarchical() && uri.getQueryParameter("openInBrowser")!= null &&
                    uri.getQueryParameter("openInBrowser").equalsIgnoreCase(PARAMETER_VALUE_TRUE)){
                Intent externalBrowserIntent = new Intent(Intent.ACTION_VIEW, uri);
                // No ActivityNotFoundException is caught here, unlike handleOpenNativeApp.
                getContext().startActivity(externalBrowserIntent);
                return true;
            }
            return false;
        }

        /**
         * Method, which processes the add to calendar comment in the html page
         */
        private boolean handleCalendarComment(String sourceUrl) {
            // The marker includes a trailing space; a URL without it is not treated as a calendar
            // request.
            if (!sourceUrl.contains("/*SDK Calendar ")) {
                return false;
            }

            String commentedJsonString = sourceUrl.substring(sourceUrl.lastIndexOf("/*SDK Calendar"));
            String removedPrefix = commentedJsonString.replace("/*SDK Calendar ", "");
            String replaceLast = removedPrefix.replace("*/", "");

            String[] splitResult = replaceLast.split(" ");

            if (splitResult.length == REQUIRED_CALENDAR_URL_COUNT) {
                publishCalendarAdClicked(splitResult[0], splitResult[1]);
            }
            // Returns true whenever the marker is present, even when the token count is wrong, so
            // the tap is consumed either way.
            return true;
        }

        /**
         * Later checks overwrite the intent built by earlier ones, so tel, sms and mailto URLs
         * replace the generic VIEW intent. The result is true only when an intent was built and
         * started.
         */
        private boolean handleOpenNativeApp(String urlToLoad) {
            Intent intent = null;
            Uri uri = Uri.parse(urlToLoad);

            // Extract intent if the scheme is not http or https
            if (!uri.getScheme().startsWith("http") && !uri.getScheme().equals("https")) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
            }

            // Extract intent if it is from phone
            if (urlToLoad.startsWith("tel:") || urlToLoad.startsWith("telprompt:")) {
                // telprompt: URLs also open the dialer with the number filled in, without calling.
                intent = new Intent(Intent.ACTION_DIAL, uri);
            }

            // Extracts intent if it is from SMS
            if (urlToLoad.startsWith("sms:")) {
                intent = new Intent(Intent.ACTION_SENDTO, uri);
            }

            // Extract intent if it is from mailto:
            if (urlToLoad.startsWith("mailto:")) {
                // Recipient, subject and body come from the mailto URL; the recipient is added
                // only when present, while subject and body may be null extras.
                MailTo mailTo = MailTo.parse(urlToLoad);
                String body = mailTo.getBody();
                String address = mailTo.getTo();
                intent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type narrows the chooser to apps that handle email.
                intent.setType("message/rfc822");
                if (address != null) {
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
                }
                intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
                intent.putExtra(Intent.EXTRA_TEXT, body);
            }

            try {
                // Open external app
                if (intent != null) {
                    getContext().startActivity(intent);
                }
            } catch (ActivityNotFoundException anf) {
                // With no app to handle the intent, false lets shouldOverrideUrlLoading try the
                // external and internal browsers.
                return false;
            }
            return intent != null;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mWebViewUrl = url;
            hasPageLoadingStarted = true;
            // about:blank, which cleanUp loads, never creates a WSMraid.
            if (mWebViewUrl != null && mWebViewUrl.equalsIgnoreCase("about:blank")) {
                return;
            }
            if (isMRAIDSupported) {
                // A new WSMraid per page means state from the previous page is not carried over.
                wsMraid = new WSMraid(context, WSWebView.this);
            }
        }

        @Override
        public void onPageFinished(WebView webview, String urlFinished) {
            // A finish without a matching start is ignored.
            if (hasPageLoadingStarted) {
                hasPageLoadingStarted = false;
                if (mWebViewUrl != null && mWebViewUrl.equalsIgnoreCase("about:blank")) {
                    return;
                }
                if (isMRAIDSupported) {
                    try {
                        wsMraid.setDeviceFeatures();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject screenSize = new JSONObject();
                        // Screen size uses the full device dimensions, while max size subtracts
                        // the status bar height.
                        int width = Integer.parseInt(deviceInfo.getDeviceWidth());
                        int height = Integer.parseInt(deviceInfo.getDeviceHeight());
                        screenSize.put(WSMraid.getScreenSizeName(WSMraid.SCREEN_SIZE.WIDTH), String.valueOf(IOUtils.convertDevicePixelToMraidPoint(width, context)));
                        screenSize.put(WSMraid.getScreenSizeName(WSMraid.SCREEN_SIZE.HEIGHT), String.valueOf(IOUtils.convertDevicePixelToMraidPoint(height, context)));
                        injectJavaScript("mraid.setScreenSize('" + screenSize.toString() + "');");
                    } catch (Exception ignored) {
                    }
                    // Max size is queued after screen size, and the ready event fires only after
                    // the device features and both size scripts.
                    setMraidMaxSize();
                    wsMraid.fireReadyEvent();
                }
                // Sent for every non-blank page, with or without MRAID.
                publishUrlLoaded();
            }
        }
    }

    private class AdWebChromeClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(final String permissionOrigin, final GeolocationPermissions.Callback geoCallback) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // On Android 6.0+ the location permission has to be granted at runtime
                boolean permissionState = CapabilityManager.isFineLocationCapabilityPermitted(context, new PermissionResultCallBlock() {

                    @Override
                    public void perform(int requestCode, final String[] permissions, final int[] grantResults) {

                        isLocationPermissionRequested = false;
                        // Only a result for request code 2 with at least one entry can grant
                        // access; anything else falls through to a denial.
                        if (requestCode == 2 && grantResults.length > 0){
                            // PERMISSION_GRANTED is a static PackageManager constant, reached here
                            // through an instance.
                            if (grantResults[0] == context.getPackageManager().PERMISSION_GRANTED) {
                                geoCallback.invoke(permissionOrigin, true, false);
                                return;
                            }
                        }

                        // The permission has not been granted
                        geoCallback.invoke(permissionOrigin, false, false);
                    }

                    @Override
                    public void onPermissionRequested() {
                        isLocationPermissionRequested = true;
                    }
                }, true);

                // Available or not
                if (permissionState) {
                    // The permission is available
                    geoCallback.invoke(permissionOrigin, true, false);
                } else if (!isLocationPermissionRequested) {
                    // The permission is not available and will not be requested from the OS
                    geoCallback.invoke(permissionOrigin, false, false);
                }
            } else {
                // if the device is running lower than Android M, use default behavior
                geoCallback.invoke(permissionOrigin,CapabilityManager.isFineLocationCapabilityPermitted(context), false);
            }
        }
    }

    private class WSInternalBrowserNavigationEventListener implements NavigationEventListener {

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
    }

    /**
     * Holds the tapped URL until the internal browser reports ready, then forwards shown and
     * dismissed events to the modal listener.
     */
    private class WsInternalBrowserStateEventListener implements StateEventListener {

        private String urlToLoad;

        WsInternalBrowserStateEventListener(String urlToLoad) {
            this.urlToLoad = urlToLoad;
        }

        @Override
        public void onReady() {
            // Opens the raw, undecoded URL that shouldOverrideUrlLoading intercepted.
            wsInternalBrowser.launchUrl(urlToLoad);
        }

        @Override
        public void onShown() {
            // Posting moves the modal callback onto the handler's thread whatever thread the
            // browser reports from.
            webViewUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    modalViewEventListener.onModalViewShown();
                }
            });

        }

        @Override
        public void onDismissed() {
            // Only the dismissal is forwarded here; isModalChildViewShowing is left as it was.
            webViewUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    modalViewEventListener.onModalViewDismissed();
                }
            });
        }

        @Override
        public void onError(WSInternalBrowserException exception) {

        }
    }

    /**
     * Returns the stored pixel width from setViewSize, not the measured width.
     */
    public int getWSWebViewWidth() {
        return width;
    }

    public int getWSWebViewHeight() {
        return height;
    }
}

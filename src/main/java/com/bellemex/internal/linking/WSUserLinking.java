/*
 * Decides whether this device should be linked, asks the link service for a URL, records a
 * successful link in private shared preferences, and prefetches the returned URL in a custom tab.
 * link checks shouldTryToLink, builds a RequestObject from package, device and user-agent data,
 * and runs a LinkWeb task. The reply arrives in ServiceResponseImpl on the main thread. A reply
 * with status ok and a url stores the link flag, the current advertising ID and a timestamp, then
 * creates a WSChromeCustomTab whose ready callback calls mayLaunchUrl. cleanUp destroys that tab
 * if one exists.
 */
package com.bellemex.internal.linking;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebSettings;

import com.bellemex.internal.browser.NavigationEventListener;
import com.bellemex.internal.browser.Prefetchable;
import com.bellemex.internal.browser.StateEventListener;
import com.bellemex.internal.browser.WSChromeCustomTab;
import com.bellemex.internal.browser.WSInternalBrowser;
import com.bellemex.internal.browser.WSInternalBrowserException;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @hide
 */
public class WSUserLinking {
    /**
     * Preference keys; writeIntoSharedPreferences writes all three values together, and
     * shouldTryToLink reads them back through the getters below.
     */
    private static final String KEY_PREF_TIMESTAMP = "TIMESTAMP";
    private static final String KEY_PREF_IDFA = "ANDROID_IDFA";
    private static final String KEY_PREF_LINK_FLAG = "HAS_LINKED";

    private Context mContext;
    private SharedPreferences mSharedPreferences;
    /**
     * Advertising ID supplied by the caller; null sends shouldTryToLink down the time-based path
     * and is stored as null on success.
     */
    private String androidIdfa = null;

    private AdvertisingIdTask advertisingIdTask;

    /**
     * Assigned only when a successful reply arrives and stays null otherwise, which cleanUp
     * checks.
     */
    private WSInternalBrowser wsInternalBrowser;

    public WSUserLinking(Context context, String androidIdfa) {
        this.mContext = context;
        this.androidIdfa = androidIdfa;

        // MODE_PRIVATE keeps the stored link state readable only by this app.
        this.mSharedPreferences = context.getSharedPreferences("WS_ANDROID_LINKING_PREFS", Context.MODE_PRIVATE);
    }

    public void link() {
        attemptLinking();
    }

    private void attemptLinking() {
        // When no link is needed, link returns without any network work.
        if (shouldTryToLink()) {

            PackageManager packageManager = mContext.getPackageManager();
            PackageInfo packageInfo = null;
            try {
                // Looks up this app's own package; on NameNotFoundException no request is sent.
                packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
                RequestObject requestObject = new RequestObject();
                requestObject.setAppId(packageInfo.packageName);
                requestObject.setAppVersion(packageInfo.versionName);
                // Fixed client identifier and version, sent with every request.
                requestObject.setClientId("linker_android");
                requestObject.setClientVersion("1.0.0");
                requestObject.setAndroidIdfa(androidIdfa);
                // Null build fields are sent as empty strings.
                requestObject.setDeviceManufacturer(Build.MANUFACTURER != null ? Build.MANUFACTURER : "");
                requestObject.setDeviceModel(Build.MODEL != null ? Build.MODEL : "");
                requestObject.setDeviceOSPlatform("Android");
                requestObject.setDeviceOSVersion(Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "");
                // WebSettings.getDefaultUserAgent needs API 17, hence the wrapper class annotated
                // with TargetApi.
                requestObject.setUserAgent(NewApiWrapper.getDefaultUserAgent(mContext));

                LinkWeb linkWeb = new LinkWeb();
                linkWeb.setResponseListener(new ServiceResponseImpl());
                // Runs asynchronously, so link returns before any reply; nothing is written to
                // preferences until onResponse sees status ok.
                linkWeb.execute(requestObject);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    static class NewApiWrapper {
        static String getDefaultUserAgent(Context context) {
            return WebSettings.getDefaultUserAgent(context);
        }
    }

    /**
     * A device that has never linked always tries. Once linked, it tries again for an advertising
     * ID other than the stored one, or, with no advertising ID, on the timer path below.
     */
    private boolean shouldTryToLink() {
        if (!hasLinked()) {
            return true;
        }

        if (androidIdfa != null) {
            // A stored null never equals a non-null current ID, so a device first linked without
            // an ID links again once it has one.
            if (androidIdfa.equals(getLastAndroidIdfa())) {
                // linked with current Id, do not link.
                return false;
            }
            // linked with an Id the user has since reset, link the current one.
            return true;
        } else {
            // Fallback to Timer tactic if IdfA is missing.
            long currentTimestamp = System.currentTimeMillis();
            long lastTimestamp = getLastTimestamp();

            // A stored timestamp of 0 means none was written, and this path then returns false
            // instead of relinking.
            if (lastTimestamp != 0) {
                // The stored value is the reply time plus any ttl, so with a ttl the 7 days count
                // from that later moment; a timestamp still in the future gives a negative
                // difference and no relink.
                long timeDiff = currentTimestamp - lastTimestamp;
                long seconds = timeDiff / 1000;
                long minutes = seconds / 60;
                long hours = minutes / 60;
                long days = hours / 24;

                // Example: stored 1,000,000,000 ms and now 1,691,200,000 ms give 691,200,000 ms,
                // which is 691,200 s, 11,520 min, 192 h and 8 days, so linking runs again; exactly
                // 604,800,000 ms gives 7 days and does not. Each division truncates.
                if (days > 7) {
                    // There is no valid Android Id, and it has been more than 7 days since the stored timestamp, link again.
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * False when the flag was never written, which makes shouldTryToLink return true.
     */
    private boolean hasLinked() {
        boolean linked = false;

        if (mSharedPreferences != null) {
            linked = mSharedPreferences.getBoolean(KEY_PREF_LINK_FLAG, false);
        }

        return linked;
    }

    private String getLastAndroidIdfa() {
        String id = null;

        if (mSharedPreferences != null) {
            id = mSharedPreferences.getString(KEY_PREF_IDFA, null);
        }

        return id;
    }

    private long getLastTimestamp() {
        // default to 0, if we get called before actually write anything then we can correctly determine that it's never linked.
        long time = 0;

        if (mSharedPreferences != null) {
            time = mSharedPreferences.getLong(KEY_PREF_TIMESTAMP, 0);
        }

        return time;
    }

    /**
     * Overwrites all three values in one edit; apply writes to disk asynchronously, but later
     * reads in this process see the new values at once.
     */
    private void writeIntoSharedPreferences(String androidIdfa, boolean hasLinked, long timeStamp) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();

        editor.putBoolean(KEY_PREF_LINK_FLAG, hasLinked);
        editor.putString(KEY_PREF_IDFA, androidIdfa);
        editor.putLong(KEY_PREF_TIMESTAMP, timeStamp);
        editor.apply();
    }

    /**
     * Runs on the main thread from LinkWeb.onPostExecute. A null reply from network failure, a
     * non-200 status or bad JSON changes nothing, so a device that never linked tries again on the
     * next link call.
     */
    class ServiceResponseImpl implements ServiceResponseListener {
        @Override
        public void onResponse(JSONObject jsonObject) {
            if (jsonObject != null) {
                try {
                    String status = null;
                    String urlToLoad = null;
                    String error = null;
                    String ttl = null;
                    long currentTimePlusTTL = 0;

                    // getString throws JSONException when status is absent, which skips everything
                    // below; url and ttl are optional.
                    status = jsonObject.getString("status");

                    if (jsonObject.has("url")) {
                        urlToLoad = jsonObject.getString("url");
                    }

                    if (jsonObject.has("error")) {
                        error = jsonObject.getString("error");
                    }

                    if (jsonObject.has("ttl")) {
                        ttl = jsonObject.getString("ttl");
                    }

                    // Only status ok together with a url counts as linked; any other reply leaves
                    // preferences untouched.
                    if (status.equals("ok") && urlToLoad != null) {
                        if (ttl != null) {
                            // ttl is a whole number of hours given as a string: a ttl of "24" adds
                            // 86,400,000 ms to the current time.
                            currentTimePlusTTL = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(Integer.parseInt(ttl), TimeUnit.HOURS);
                        } else {
                            currentTimePlusTTL = System.currentTimeMillis();
                        }

                        // If status ok, then save data into shared preferences
                        writeIntoSharedPreferences(androidIdfa, true, currentTimePlusTTL);

                        // If a url has been returned, prepare a custom tab which prefetches that url once ready
                        wsInternalBrowser = new WSChromeCustomTab(WSUserLinking.this.mContext);
                        // The state listener holds the URL until the tab reports ready; the
                        // navigation listener's callbacks are empty.
                        wsInternalBrowser.setStateEventListener(new WsInternalBrowserStateEventListener(urlToLoad));
                        wsInternalBrowser.setNavigationEventListener(new WSInternalBrowserNavigationEventListener());
                    }

                } catch (JSONException e) {
                    // Nothing to do if status is not returned as part of the response object.
                }
            }
        }
    }

    /**
     * Does nothing when no successful reply has created a tab.
     */
    public void cleanUp() {
        if (wsInternalBrowser != null)
        wsInternalBrowser.destroy();
    }

    /**
     * Keeps the URL from the reply so it can be prefetched once the tab is ready.
     */
    class WsInternalBrowserStateEventListener implements StateEventListener {

        private String url;

        WsInternalBrowserStateEventListener(String url) {
            this.url = url;
        }

        /**
         * WSChromeCustomTab is the only browser assigned here, and this cast requires it to
         * implement Prefetchable; mayLaunchUrl hints the URL for loading before any launch.
         */
        @Override
        public void onReady() {
            // When the custom tab is ready, we can prefetch url
            ((Prefetchable) wsInternalBrowser).mayLaunchUrl(Uri.parse(this.url), null, null);
        }

        /**
         * Shown, dismissed and error events are ignored.
         */
        @Override
        public void onShown() {

        }

        @Override
        public void onDismissed() {

        }

        @Override
        public void onError(WSInternalBrowserException wsInternalBrowserException) {

        }
    }

    /**
     * All four page-load callbacks are empty.
     */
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
}

/*
 * Fetches the SDK's provisioning settings from a server and keeps them in memory. provision builds
 * a GET URL from device data and runs it on an AsyncTask; parseJson stores whether the SDK is
 * enabled plus a session key and key index in a map that the getters read. The state moves from
 * UNPROVISIONED or FAILED to IN_PROGRESS, then to DONE or FAILED, and only DONE notifies the
 * registered listeners, on the UI thread. Attempts are counted so callers can stop after ten with
 * isMaxProvisionerTryReached.
 */
package com.bellemex.internal.managers;

import android.net.Uri;
import android.os.AsyncTask;

import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.interfaces.ProvisionCompletionListener;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.WSURLEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ProvisionManager {

    public enum ProvisionState {

        UNPROVISIONED, IN_PROGRESS, DONE, FAILED
    }

    /**
     * These three constants are keys in the local map; the server's JSON field names differ
     * ("sdkEnabled", "key", "keyIndex").
     */
    private final static String SDK_ENABLED = "isSDKEnabled";

    private final static String SESSION_CRYPTO_KEY = "sessionCryptoKey";

    private final static String SESSION_KEY_INDEX = "sessionKeyIndex";

    private final static String BASE_URL = "https://engine.bellemex.com/map/provisioning";

    private final static String URL_PARAMETER_APP_ID = "appId";

    private final static String URL_PARAMETER_APP_VERSION = "appVersion";

    private final static String URL_PARAMETER_SDK_VERSION = "sdkVer";

    private final static String URL_PARAMETER_OS_PLATFORM = "platform";

    private static final int MAX_PROVISION_COUNT = 10;

    /* Singleton instance */
    private static ProvisionManager self = null;

    /**
     * Created on the first storeKey, so the getters return null until a response has been parsed.
     */
    private HashMap<String, Object> provisionDataContainer;

    private List<ProvisionCompletionListener> completeListenerList;

    private ProvisionState provisionState = ProvisionState.UNPROVISIONED;

    private DeviceInfo deviceInfo = null;

    private HttpManager httpManager = null;

    private int provisionTryCount = 0;

    private ProvisionManager(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        this.httpManager = new HttpManager();
        this.completeListenerList = new ArrayList<ProvisionCompletionListener>();
        this.provisionState = ProvisionState.UNPROVISIONED;
        provisionTryCount = 0;
    }

    /**
     * Lazily creates the single instance; the DeviceInfo of the first call is used and later
     * arguments are ignored.
     */
    public static ProvisionManager sharedInstance(DeviceInfo deviceInfo) {
        if (self == null) {
            self = new ProvisionManager(deviceInfo);
        }

        return self;
    }

    public String getSessionCryptoKey() {
        return (String) readKey(SESSION_CRYPTO_KEY);
    }

    public boolean isSdkEnabled() {
        Object o = readKey(SDK_ENABLED);
        // True only when the stored value reads as "true", ignoring case; a missing value or any
        // other text gives false.
        return o != null && Boolean.valueOf(String.valueOf(o));
    }

    public String getSessionKeyIndex() {
        return (String) readKey(SESSION_KEY_INDEX);
    }

    public boolean isProvisioned() {
        return this.provisionState == ProvisionState.DONE;
    }

    public Object readKey(String key) {
        if (this.provisionDataContainer != null) {
            return this.provisionDataContainer.get(key);
        }
        return null;
    }

    public synchronized void addProvisionCompleteListener(ProvisionCompletionListener provisionCompletionListener) {
        if (this.completeListenerList != null) {
            completeListenerList.add(provisionCompletionListener);
        }
    }

    public synchronized void removeProvisionCompleteListener(ProvisionCompletionListener provisionCompletionListener) {
        if (this.completeListenerList != null && !this.completeListenerList.isEmpty()) {
            completeListenerList.remove(provisionCompletionListener);
        }
    }

    public void provision() {
        // Calls while IN_PROGRESS or DONE do nothing, so one request runs at a time and a finished
        // provision is not repeated.
        if (this.provisionState == ProvisionState.UNPROVISIONED || this.provisionState == ProvisionState.FAILED) {
            this.provisionState = ProvisionState.IN_PROGRESS;
            new ProvisionSDKTask().execute(new String[] { encodeRFC3986ExtraCharaters(createProvisionUrl()) });
            provisionTryCount++;
        }
    }

    public boolean isMaxProvisionerTryReached() {
        // Reaching the limit resets the count to zero, so after returning true once, ten more
        // attempts are allowed.
        if (provisionTryCount >= MAX_PROVISION_COUNT) {
            provisionTryCount = 0;
            return true;
        }
        return false;
    }

    public ProvisionState getProvisionState() {
        return provisionState;
    }

    private String createProvisionUrl() {
        // Adds appId, appVersion, platform and a fixed sdkVer to the base URL as query parameters,
        // each encoded by Uri.Builder.
        return Uri.parse(BASE_URL).buildUpon().appendQueryParameter(ProvisionManager.URL_PARAMETER_APP_ID, deviceInfo.getDeviceAppId())
                .appendQueryParameter(ProvisionManager.URL_PARAMETER_APP_VERSION, deviceInfo.getDeviceAppVersion()).appendQueryParameter(
                        ProvisionManager.URL_PARAMETER_OS_PLATFORM, deviceInfo.getDeviceOSPlatfrom()).appendQueryParameter(ProvisionManager.URL_PARAMETER_SDK_VERSION, "4.9.1").build().toString();
    }

    private String encodeRFC3986ExtraCharaters(String url) {

        // The built URL always has a query, so the split yields the part before '?' and the query
        // after it, and only the query gets the extra RFC 3986 encoding.
        String[] urlParts = url.split("[?]");
        return urlParts[0] + "?" + WSURLEncoder.encodeRFC3986ExtraCharacters(urlParts[1]);
    }

    private void parseJson(String jsonResponse) {
        try {

            JSONObject rawProvisionObject = new JSONObject(jsonResponse);

            // optString returns an empty string, not null, for a missing field, so an empty value
            // is stored then and isSdkEnabled reports false.
            String rawSDKEnabled = rawProvisionObject.optString("sdkEnabled");
            if (rawSDKEnabled != null) {
                this.storeKey(SDK_ENABLED, rawSDKEnabled);
            }

            JSONObject rawSessionInfo = rawProvisionObject.optJSONObject("sessionInfo");
            if (rawSessionInfo != null) {
                String rawSessionCryptoKey = rawSessionInfo.optString("key");
                if (rawSessionCryptoKey != null) {
                    this.storeKey(SESSION_CRYPTO_KEY, rawSessionCryptoKey);
                }

                String rawSessionKeyIndex = rawSessionInfo.optString("keyIndex");
                if (rawSessionKeyIndex != null) {
                    this.storeKey(SESSION_KEY_INDEX, rawSessionKeyIndex);
                }
            }

            // Any parseable JSON object sets DONE, whether or not it held the expected fields;
            // malformed JSON sets FAILED.
            this.provisionState = ProvisionState.DONE;
        } catch (Exception ex) {
            this.provisionState = ProvisionState.FAILED;
        }

    }

    private void storeKey(String key, Object value) {
        if (this.provisionDataContainer == null) {
            this.provisionDataContainer = new HashMap<String, Object>();
        }

        this.provisionDataContainer.put(key, value);
    }

    private void provisionCompleted() {
        // Iterates over a copy so a listener may add or remove listeners during its callback; the
        // iterator's remove only empties the copy, so registered listeners stay and are called
        // again on a later completion.
        List<ProvisionCompletionListener> completeListenerListForIterate = new ArrayList<ProvisionCompletionListener>();
        completeListenerListForIterate.addAll(completeListenerList);
        Iterator<ProvisionCompletionListener> completeListenerIterator = completeListenerListForIterate.iterator();
        while (completeListenerIterator.hasNext()) {

            ProvisionCompletionListener completeListener = completeListenerIterator.next();
            completeListener.onProvisionComplete();
            completeListenerIterator.remove();
        }
    }

    private class ProvisionSDKTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            try {

                // No user agent is sent. Any exception, including a NetworkException from the
                // status check, leaves the state FAILED, and listeners are not told.
                byte[] responses = httpManager.getResponseFromHttpRequest(params[0], null);

                if (responses != null) {

                    String response = IOUtils.convertByteArraytoString(responses);
                    parseJson(response);
                }
            } catch (Exception e) {
                provisionState = ProvisionState.FAILED;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // Runs on the UI thread after doInBackground finishes, so listeners are called there.
            if (provisionState == ProvisionState.DONE) {
                provisionCompleted();
            }
        }
    }
}

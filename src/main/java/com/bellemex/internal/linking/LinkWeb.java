/*
 * Sends one GET request that carries app, client, advertising-ID and device details as query
 * parameters, and hands the parsed JSON reply to a listener. doInBackground builds the URL from
 * the first RequestObject, reads the body only on HTTP 200 and parses it. Any other status, a body
 * that does not parse, or an IOException leaves the result null. onPostExecute delivers that
 * result, null included, on the main thread to the listener registered beforehand through
 * setResponseListener.
 */
package com.bellemex.internal.linking;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkWeb extends AsyncTask<RequestObject, Void, JSONObject> {

    private static final String TAG = "TagApp";

    private static final String LINK_ENDPOINT = "https://lid.adlinker.example/lid/v1/getLinkUrl?";

    private static final String APP_ID = "app.id";
    private  static final String APP_VERSION = "app.version";
    private static final String CLIENT_ID = "client.id";
    private static final String CLIENT_VERSION = "client.version";
    private static final String ANDROID_IDFA = "id.androidIdfa";
    private static final String DEVICE_MANUFACTURER = "device.manufacturer";
    private static final String DEVICE_MODEL = "device.model";
    private static final String DEVICE_OS_PLATFORM = "os.platform";
    private static final String DEVICE_OS_VERSION = "os.version";


    private ServiceResponseListener responseListener;

    public void setResponseListener(ServiceResponseListener listener) {
        responseListener = listener;
    }

    @Override
    protected JSONObject doInBackground(RequestObject... params) {
        JSONObject responseJson = null;
        try {
            // Only the first request object is read; execute must be given at least one, and any
            // extra ones are ignored.
            RequestObject requestObject = params[0];
            // appendQueryParameter percent-encodes each value, so spaces or ampersands in a device
            // model or version cannot break the query string.
            Uri builtUri = Uri.parse(LINK_ENDPOINT).buildUpon()
                    .appendQueryParameter(APP_ID, requestObject.getAppId())
                    .appendQueryParameter(APP_VERSION, requestObject.getAppVersion())
                    .appendQueryParameter(CLIENT_ID, requestObject.getClientId())
                    .appendQueryParameter(CLIENT_VERSION, requestObject.getClientVersion())
                    .appendQueryParameter(ANDROID_IDFA, requestObject.getAndroidIdfa())
                    .appendQueryParameter(DEVICE_MANUFACTURER, requestObject.getDeviceManufacturer())
                    .appendQueryParameter(DEVICE_MODEL, requestObject.getDeviceModel())
                    .appendQueryParameter(DEVICE_OS_PLATFORM, requestObject.getDeviceOSPlatform())
                    .appendQueryParameter(DEVICE_OS_VERSION, requestObject.getDeviceOSVersion())
                    .build();

            URL url = new URL(builtUri.toString());

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            // The user agent comes from the caller; WSUserLinking supplies the platform's default
            // WebView user agent.
            connection.setRequestProperty("User-Agent", requestObject.getUserAgent());

            // getResponseCode performs the network exchange, so an unreachable host surfaces here
            // as an IOException.
            int responseCode = connection.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        // readLine strips line endings, so each line gets a newline back; the
                        // extra whitespace does not affect JSON parsing.
                        sb.append(line+"\n");
                    }
                    br.close();
                    try {
                        // A body that is not a JSON object, such as an array or an HTML page,
                        // leaves responseJson null.
                        responseJson = new JSONObject(sb.toString());
                    } catch (JSONException e) {
                        // Response is not a JSON.
                    }
                    break;
                default:
                    break;
            }
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return responseJson;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);

        if (responseListener != null) {
            // Called even when jsonObject is null, so the listener has to handle a missing reply.
            responseListener.onResponse(jsonObject);
        }
    }
}

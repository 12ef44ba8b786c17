/*
 * Looks up the device's advertising ID off the main thread and hands an identifier to a listener
 * on the main thread. doInBackground asks Google Play services for the ID info and turns each
 * caught failure into a null result. onPostExecute then takes the ID and the limit-ad-tracking
 * flag, or, when the result is null and a context is still held, falls back to the ANDROID_ID
 * setting. cleanUp drops the context and listener, so a result that arrives later reaches no one.
 */
package com.bellemex.internal.linking;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdTask extends AsyncTask<Void, Void, AdvertisingIdClient.Info> {

    private String androidId;
    private String advertisingId;
    private boolean dnt;

    /**
     * Static, so once any instance has produced an identifier the flag stays true for every
     * instance in the process.
     */
    private static boolean isAndroidIDAlreadyRetrieved = false;

    private AdvertisingIdStatusListener adIdListener;
    private Context mContext;

    public AdvertisingIdTask(Context context, AdvertisingIdStatusListener listener) {
        mContext = context;
        adIdListener = listener;
    }

    public void cleanUp() {
        adIdListener = null;
        mContext = null;
    }
    @Override
    protected AdvertisingIdClient.Info doInBackground(Void... params) {
        AdvertisingIdClient.Info idInfo = null;
        try {
            if (mContext != null) {
                // Blocking call, which is why it runs in doInBackground; after cleanUp the context
                // is null, the call is skipped and the result is null.
                idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
            }
        } catch (IOException e) {
            // Unrecoverable error connecting to Google Play services.
        } catch (GooglePlayServicesNotAvailableException e) {
            // Google Play services is not available entirely.
        } catch (GooglePlayServicesRepairableException e) {
            // Google Play services is not available in a usable state.
        } catch (IllegalStateException | IllegalArgumentException e) {
        }

        return idInfo;
    }

    @Override
    protected void onPostExecute(AdvertisingIdClient.Info idInfo) {
        String id = null;
        if (idInfo != null) {
            advertisingId = idInfo.getId();
            id = advertisingId;
            dnt = idInfo.isLimitAdTrackingEnabled();
            isAndroidIDAlreadyRetrieved = true;
        } else if (mContext != null) {
            // Fallback to Android_ID if AdId is not available.
            androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            id = androidId;
            isAndroidIDAlreadyRetrieved = true;
        }

        if (adIdListener != null) {
            // id is null when the lookup failed and cleanUp had already cleared the context; the
            // second argument is always null here.
            adIdListener.onIdRetrieved(id, null);
        }
    }
}

/*
 * Fetches the device's advertising ID from Google Play services inside an AsyncTask. It reports
 * through the callback either the ID with a null exception, or a null ID with an exception. The
 * caller supplies the callback and a Context, and starts the task with execute.
 */
package com.bellemex.adframework.device;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisementIdFetchTask extends AsyncTask<Void, Void, String> {
	
	interface AdvertisementIdFetcherCallback {
		
		void didReceiveAdvertisementId(String advertisementID, Exception exception);
		
	}
	
	private Context context;
	
	AdvertisementIdFetcherCallback callback;
	
	public AdvertisementIdFetchTask(AdvertisementIdFetcherCallback callback, Context context) {
		this.callback = callback;
		this.context = context;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		try {
			// getAdvertisingIdInfo is queried once to test for null and again to read the ID.
			if (AdvertisingIdClient.getAdvertisingIdInfo(context) == null) {
				return null;
			} else {
				return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
			}
		} catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | IOException e) {
			// Play services being missing or repairable, or an I/O failure, is passed to the
			// callback here, and the task result becomes null.
			returnError(e);
			return null;
		}
	}
	
	@Override
	protected void onPostExecute(String advertisementId) {
		super.onPostExecute(advertisementId);
		// Any null result is reported as an IllegalStateException, whether it came from missing ID
		// info or from a caught failure.
		if (advertisementId != null) {
			callback.didReceiveAdvertisementId(advertisementId, null);
		} else {
			returnError(new IllegalStateException("Illegal state, Advertising ID returned null"));
		}
	}
	
	private void returnError(Exception exception) {
		callback.didReceiveAdvertisementId(null, exception);
	}
	
}

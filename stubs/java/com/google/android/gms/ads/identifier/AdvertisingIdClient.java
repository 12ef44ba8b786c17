// Stand-in for the ad service's client (Google Play services' advertising id), not the real
// library: it answers one random id per process, with limit-ad-tracking off, so that the SDK's
// code runs. Compiled with the SDK, kept out of its jar.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

	private static final String PROCESS_ID = UUID.randomUUID().toString();

	/**
	 * Ignores the context and the calling thread; the library throws IllegalStateException on the
	 * main thread and reads the device's own id.
	 */
	public static Info getAdvertisingIdInfo(Context context)
			throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		return new Info(PROCESS_ID, false);
	}

	public static final class Info {

		private final String id;
		private final boolean limitAdTrackingEnabled;

		Info(String id, boolean limitAdTrackingEnabled) {
			this.id = id;
			this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTrackingEnabled;
		}
	}
}

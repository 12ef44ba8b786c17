/*
 * Each getter reads straight from Android APIs on demand, except four values kept in fields: the
 * user agent, the cell and wifi lists (reset by their clear methods) and the advertising id info.
 * Failures become null or empty results instead of exceptions. A missing package, permission or
 * service gives null, and a failed scan gives an empty string. Content sizes prefer the laid-out
 * Activity view and fall back to display figures.
 */
package com.bellemex.internal.device;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.bellemex.adframework.device.ConnectionType;
import com.bellemex.internal.util.OpenUDIDUtil;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Device, app, screen, network and id values of the device the SDK runs on, read from Android.
 * Screen sizes are read on every call, so they follow rotation. The advertising id is fetched
 * once, on first use, through Google Play services; that call blocks, so it must not be made on
 * the main thread first. In regulated mode the device uuid is given as its SHA-1 hash; the
 * platform id is always given as it is, and AdUrlHelper hashes it itself.
 */
public class DeviceInfo {

	private static final String OS_PLATFORM = "Android";

	/**
	 * Every lookup goes through this context. Only an Activity context gives content view sizes;
	 * any other context falls back to display sizes.
	 */
	private final Context context;
	/**
	 * Read on each getDeviceUUID call, so switching the mode takes effect on the next uuid read.
	 */
	private boolean isRegulatedModeEnabled = false;
	private String userAgent;
	private String availableCellInfo;
	private String availableWifiInfo;
	private AdvertisingIdClient.Info advertisingIdInfo;
	/**
	 * Records that a fetch was tried, apart from advertisingIdInfo, so a failed fetch that leaves
	 * the info null is not repeated.
	 */
	private boolean isAdvertisingIdFetched = false;

	public DeviceInfo(Context context) {
		this.context = context;
	}

	public void setRegulatedMode(boolean regulatedMode) {
		this.isRegulatedModeEnabled = regulatedMode;
	}

	/*
	 * App and device
	 */

	public String getDeviceAppId() {
		return context.getPackageName();
	}

	public String getDeviceAppVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public String getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}

	public String getDeviceModel() {
		return Build.MODEL;
	}

	public String getDeviceVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getDeviceOSPlatfrom() {
		return OS_PLATFORM;
	}

	public String getDeviceLocale() {
		return Locale.getDefault().toString();
	}

	/**
	 * The WebView's default user agent, read once; without a WebView the VM's http agent.
	 */
	public String getDeviceUserAgent() {
		// Computed only while the field is null. If both sources give null, the field stays null
		// and the lookup runs again on the next call.
		if (userAgent == null) {
			try {
				userAgent = WebSettings.getDefaultUserAgent(context);
			} catch (RuntimeException e) {
				userAgent = System.getProperty("http.agent");
			}
		}
		return userAgent;
	}

	/*
	 * Screen
	 */

	public String getDeviceWidth() {
		return String.valueOf(getDeviceWidthInInteger());
	}

	public String getDeviceHeight() {
		return String.valueOf(getDeviceHeightInInteger());
	}

	public int getDeviceWidthInInteger() {
		return getDisplaySize().x;
	}

	public int getDeviceHeightInInteger() {
		return getDisplaySize().y;
	}

	private Point getDisplaySize() {
		Point size = new Point();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
		return size;
	}

	public int getStatusBarHeight() {
		// An identifier of 0 means the platform defines no such dimension, and the height is then
		// reported as 0.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
	}

	/**
	 * The laid-out content view of an Activity; before layout, or for another context, the display
	 * less the status bar.
	 */
	public int getContentDisplayWidth() {
		View content = getContentView();
		// A width of 0 means layout has not run yet, so the display width is used. No status bar
		// is subtracted for width.
		return content != null && content.getWidth() > 0 ? content.getWidth() : getDeviceWidthInInteger();
	}

	public int getContentDisplayHeight() {
		View content = getContentView();
		// Example: a 1920 px tall display with a 72 px status bar gives 1848 before the content
		// view is laid out.
		return content != null && content.getHeight() > 0 ? content.getHeight()
				: getDeviceHeightInInteger() - getStatusBarHeight();
	}

	private View getContentView() {
		// getWindow can be null for an Activity that is not yet attached, so it is checked before
		// findViewById.
		if (context instanceof Activity && ((Activity) context).getWindow() != null) {
			return ((Activity) context).getWindow().findViewById(Window.ID_ANDROID_CONTENT);
		}
		return null;
	}

	public float getDeviceScalingFactorForDIP() {
		// Pixels per dp; for example, 2.0 on a 320 dpi screen, where 100 dp spans 200 px.
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * The screen space of the current configuration (already the new one while a configuration
	 * change is dispatched, before the new layout) in density independent pixels, under "width" and "height".
	 */
	public HashMap<String, Integer> getViewPortSizeInDIP() {
		Configuration configuration = context.getResources().getConfiguration();
		HashMap<String, Integer> viewport = new HashMap<String, Integer>();
		viewport.put("width", configuration.screenWidthDp);
		viewport.put("height", configuration.screenHeightDp);
		return viewport;
	}

	/*
	 * Network and operator
	 */

	public String getDeviceConnectionType() {
		try {
			// A missing network state permission surfaces as a SecurityException and yields null.
			return ConnectionType.getConnectionTypeName(context);
		} catch (SecurityException e) {
			return null;
		}
	}

	private TelephonyManager getTelephonyManager() {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public String getDeviceOperator() {
		TelephonyManager telephonyManager = getTelephonyManager();
		return telephonyManager != null ? telephonyManager.getNetworkOperatorName() : null;
	}

	/**
	 * The ISO country code of the network, or of the SIM when the network gives none.
	 */
	public String getDeviceCountryCode() {
		TelephonyManager telephonyManager = getTelephonyManager();
		if (telephonyManager == null) {
			return null;
		}
		String countryCode = telephonyManager.getNetworkCountryIso();
		return TextUtils.isEmpty(countryCode) ? telephonyManager.getSimCountryIso() : countryCode;
	}

	/**
	 * Ids of the cells the device sees, comma separated; read once and kept until cleared. Empty
	 * without the location permission.
	 */
	public String getAvailableCellInfo() {
		// Built once. An empty string is a cached result too, so a failed read is not retried
		// until clearAvailableCellInfo runs.
		if (availableCellInfo == null) {
			StringBuilder cells = new StringBuilder();
			try {
				// A null TelephonyManager throws a NullPointerException here, which the catch
				// below also absorbs.
				List<CellInfo> cellInfos = getTelephonyManager().getAllCellInfo();
				if (cellInfos != null) {
					for (CellInfo cellInfo : cellInfos) {
						long cellId = getCellId(cellInfo);
						// Drops ids of 0 or less and Integer.MAX_VALUE, which Android reports for
						// an unknown cell id.
						if (cellId > 0 && cellId != Integer.MAX_VALUE) {
							// Example: cells 1234 and 5678 give "1234,5678". A comma is added only
							// after an earlier entry.
							cells.append(cells.length() > 0 ? "," : "").append(cellId);
						}
					}
				}
			} catch (RuntimeException e) {
				// No permission or no telephony: no cells.
			}
			availableCellInfo = cells.toString();
		}
		return availableCellInfo;
	}

	/**
	 * GSM and WCDMA use getCid and LTE uses getCi. Any other radio type returns -1, which the
	 * caller drops.
	 */
	private long getCellId(CellInfo cellInfo) {
		if (cellInfo instanceof CellInfoGsm) {
			CellIdentityGsm identity = ((CellInfoGsm) cellInfo).getCellIdentity();
			return identity.getCid();
		} else if (cellInfo instanceof CellInfoWcdma) {
			CellIdentityWcdma identity = ((CellInfoWcdma) cellInfo).getCellIdentity();
			return identity.getCid();
		} else if (cellInfo instanceof CellInfoLte) {
			CellIdentityLte identity = ((CellInfoLte) cellInfo).getCellIdentity();
			return identity.getCi();
		}
		return -1;
	}

	/**
	 * BSSIDs of the wifis of the last scan, comma separated; read once and kept until cleared.
	 * Empty without the wifi or location permission.
	 */
	public String getAvailableWifiInfo() {
		// As with the cell list, an empty result is kept until it is cleared.
		if (availableWifiInfo == null) {
			StringBuilder wifis = new StringBuilder();
			try {
				WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				List<ScanResult> scanResults = wifiManager.getScanResults();
				if (scanResults != null) {
					for (ScanResult scanResult : scanResults) {
						// Entries without a BSSID are skipped, so no empty items appear between
						// commas.
						if (!TextUtils.isEmpty(scanResult.BSSID)) {
							wifis.append(wifis.length() > 0 ? "," : "").append(scanResult.BSSID);
						}
					}
				}
			} catch (RuntimeException e) {
				// No permission or no wifi: no wifis.
			}
			availableWifiInfo = wifis.toString();
		}
		return availableWifiInfo;
	}

	public void clearAvailableCellInfo() {
		availableCellInfo = null;
	}

	public void clearAvailableWifiInfo() {
		availableWifiInfo = null;
	}

	/*
	 * Ids
	 */

	/**
	 * The open udid of this device, as its SHA-1 hash in regulated mode.
	 */
	public String getDeviceUUID() {
		// A new OpenUDIDUtil is built on each call, so the current regulated mode applies every
		// time.
		return new OpenUDIDUtil(context, isRegulatedModeEnabled).getOpenUDIDInContext();
	}

	/**
	 * The platform's device id (ANDROID_ID), never hashed here.
	 */
	public String getDevicePlatformID() {
		// Settings.Secure.getString gives null when the setting is absent, and that null is passed
		// on.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public boolean isGooglePlayAvailable() {
		// An info object with an empty id counts as unavailable, so getAdvertisingId also returns
		// null in that case.
		return getAdvertisingIdInfo() != null && !TextUtils.isEmpty(getAdvertisingIdInfo().getId());
	}

	public String getAdvertisingId() {
		return isGooglePlayAvailable() ? getAdvertisingIdInfo().getId() : null;
	}

	public boolean isLimitAdTrackingEnabled() {
		return getAdvertisingIdInfo() != null && getAdvertisingIdInfo().isLimitAdTrackingEnabled();
	}

	/**
	 * Synchronized so that concurrent first calls make only one fetch. Later calls return the
	 * cached object, null included, without fetching again.
	 */
	private synchronized AdvertisingIdClient.Info getAdvertisingIdInfo() {
		if (!isAdvertisingIdFetched) {
			// Set before the call so that a call ending in an exception still counts as the one
			// attempt.
			isAdvertisingIdFetched = true;
			try {
				advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			} catch (Exception e) {
				// Google Play services missing, unusable or unreachable: no advertising id.
			}
		}
		return advertisingIdInfo;
	}
}

/*
 * Central entry point for permission checks. Each is...Permitted call builds a fresh capability.
 * The variants with a callback block also store it statically, suppress the dialog while a request
 * is outstanding, and attach a callback that sets isPermissionRequested and pauses every
 * registered AdSpace. When onRequestPermissionsResult arrives, the flag is cleared, the ad spaces
 * resume and the stored block runs. getDisabledDeviceCapabilities reports the ids of unusable
 * optional capabilities as a comma-separated string.
 */
package com.bellemex.internal.capability;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.bellemex.AdSpace;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CapabilityManager implements PermissionResultListener {

	public enum MandatoryCapability {
		ACCESS_NETWORK_STATE, INTERNET
	}

	public enum OptionalCapability {
		READ_PHONE_STATE, WRITE_CALENDAR, WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_WIFI_STATE, RECORD_AUDIO, CAMERA
	}

	/**
	 * Fixed list scanned by getDisabledDeviceCapabilities; its order sets the order of ids in that
	 * result.
	 */
	private static ArrayList<Capability>		mCapabilities				= null;
	/**
	 * Fine location counts only when this is true, set through setGPSEnabledByPublisher; false by
	 * default.
	 */
	private static boolean						isGPSEnabledByPublisher = false;
	/**
	 * True from the moment a request is launched through a configured capability until
	 * onRequestPermissionsResult; while true, the callback variants force the dialog flag to
	 * false.
	 */
	private static boolean						isPermissionRequested;
	/**
	 * Only one block is kept: the last caller of a callback variant replaces earlier ones, and
	 * that block runs when any result arrives.
	 */
	private static PermissionResultCallBlock	resultCallBlock				= null;
	/**
	 * Weak references, so registration alone does not keep an AdSpace reachable; the list is
	 * created on first registration, and entries whose referent is gone stay in it.
	 */
	private static List<WeakReference<AdSpace>>	registeredWeakAdSpaceReference;

	static {
		mCapabilities = new ArrayList<Capability>();

		mCapabilities.add(new PhoneStateCapability());
		mCapabilities.add(new CalendarCapability());
		mCapabilities.add(new StorageCapability());
		mCapabilities.add(new FineLocationCapability());
		mCapabilities.add(new CoarseLocationCapability());
		mCapabilities.add(new WifiCapability());
		mCapabilities.add(new RecordAudioCapability());
		mCapabilities.add(new CameraCapability());
	}

	public CapabilityManager() {
		AdSpace.setRequestListener(this);
	}

	public static void registerAdSpace(final AdSpace adSpace) {
		if (registeredWeakAdSpaceReference == null)
			registeredWeakAdSpaceReference = new ArrayList<WeakReference<AdSpace>>();

		// Duplicates are not checked: registering the same AdSpace twice stores two references.
		registeredWeakAdSpaceReference.add(new WeakReference<AdSpace>(adSpace));
	}

	/**
	 * Removes by identity; if the same AdSpace was registered more than once, only the last
	 * matching reference is removed per call.
	 */
	public static void unregisterAdSpace(final AdSpace adSpace) {
		WeakReference<AdSpace> adSpaceWeakReferenceToRemove = null;
		if (registeredWeakAdSpaceReference != null && registeredWeakAdSpaceReference.size() > 0) {
			for (WeakReference<AdSpace> weakReference : registeredWeakAdSpaceReference) {
				AdSpace adSpaceObject = weakReference.get();

				if (adSpaceObject != null && adSpaceObject == adSpace)
					adSpaceWeakReferenceToRemove = weakReference;
			}
		}

		if (adSpaceWeakReferenceToRemove != null)
			registeredWeakAdSpaceReference.remove(adSpaceWeakReferenceToRemove);
	}
	/**
	 * Both the network-state and the internet capabilities must pass; no dialog is requested here.
	 */
	public static boolean hasMandatoryCapabilities(Context permissionContext) {
		boolean result = false;

		Capability networkCapability = new NetworkCapability();
		Capability internetCapability = new InternetCapability();

		result = networkCapability.isPermitted(permissionContext, false) && internetCapability.isPermitted(permissionContext, false);

		// Release objects
		networkCapability = null;
		internetCapability = null;

		return result;
	}

	public static boolean isPhoneStateCapabilityPermitted(Context permissionContext) {
		boolean result 			= false;
		Capability phoneStateCapability 	= new PhoneStateCapability();
		result = phoneStateCapability.isPermitted(permissionContext);
		phoneStateCapability = null;
		return result;

	}

	/**
	 * A dialog is requested only if the caller asks and no request is pending, e.g. true with a
	 * pending request becomes false.
	 */
	public static boolean isPhoneStateCapabilityPermitted(Context permissionContext, PermissionResultCallBlock resultCallBlock, boolean isMustShowPermissionDialog) {
		boolean result 			= false;

		CapabilityManager.resultCallBlock = resultCallBlock;
		Capability phoneStateCapability	= new PhoneStateCapability();
		isMustShowPermissionDialog 	&= !isPermissionRequested;

		configureCapability(phoneStateCapability);
		result 						= phoneStateCapability.isPermitted(permissionContext, isMustShowPermissionDialog);
		phoneStateCapability 		= null;

		return result;

	}

	public static boolean isCalendarCapabilityPermitted(Context permissionContext) {
		boolean result = false;

		Capability calendarCapability = new CalendarCapability();
		result = calendarCapability.isPermitted(permissionContext);
		calendarCapability = null;

		return result;

	}

	public static boolean isCalendarCapabilityPermitted(Context permissionContext, PermissionResultCallBlock resultCallBlock, boolean isMustShowPermissionDialog) {
		boolean result = false;

		CapabilityManager.resultCallBlock = resultCallBlock;
		Capability calendarCapability = new CalendarCapability();
		isMustShowPermissionDialog = isMustShowPermissionDialog && !isPermissionRequested;

		configureCapability(calendarCapability);

		result = calendarCapability.isPermitted(permissionContext, isMustShowPermissionDialog);
		calendarCapability = null;

		return result;

	}

	public static boolean isStorageCapabilityPermitted(Context permissionContext) {
		boolean result = false;

		Capability storageCapability = new StorageCapability();
		result = storageCapability.isPermitted(permissionContext);
		storageCapability = null;

		return result;
	}

	public static boolean isStorageCapabilityPermitted(Context permissionContext, PermissionResultCallBlock resultCallBlock, boolean isMustShowPermissionDialog) {
		boolean result = false;

		CapabilityManager.resultCallBlock = resultCallBlock;
		Capability storageCapability = new StorageCapability();
		isMustShowPermissionDialog = isMustShowPermissionDialog && !isPermissionRequested;

		configureCapability(storageCapability);

		result = storageCapability.isPermitted(permissionContext, isMustShowPermissionDialog);
		storageCapability = null;

		return result;
	}

	public static boolean isFineLocationCapabilityPermitted(Context permissionContext) {
		boolean result = false;

		Capability fineLocationCapability = new FineLocationCapability();
		result = fineLocationCapability.isPermitted(permissionContext);
		fineLocationCapability = null;

		// Even with the permission held, fine location reports false until the publisher enables
		// GPS.
		return result && isGPSEnabledByPublisher;
	}

	public static boolean isFineLocationCapabilityPermitted(Context permissionContext, PermissionResultCallBlock resultCallBlock, boolean isMustShowPermissionDialog) {
		boolean result = false;

		CapabilityManager.resultCallBlock = resultCallBlock;
		Capability fineLocationCapability = new FineLocationCapability();
		isMustShowPermissionDialog = isMustShowPermissionDialog && !isPermissionRequested;

		configureCapability(fineLocationCapability);

		result = fineLocationCapability.isPermitted(permissionContext, isMustShowPermissionDialog);
		fineLocationCapability = null;

		return result && isGPSEnabledByPublisher;
	}

	public static boolean isCoarseLocationCapabilityPermitted(Context permissionContext) {

		Capability coarseLocationCapability = new CoarseLocationCapability();
		return coarseLocationCapability.isPermitted(permissionContext);
	}

	public static boolean isCoarseLocationCapabilityPermitted(Context permissionContext, PermissionResultCallBlock resultCallBlock, boolean isMustShowPermissionDialog) {

		CapabilityManager.resultCallBlock = resultCallBlock;
		Capability coarseLocationCapability = new CoarseLocationCapability();
		isMustShowPermissionDialog = isMustShowPermissionDialog && !isPermissionRequested;

		configureCapability(coarseLocationCapability);

		return coarseLocationCapability.isPermitted(permissionContext, isMustShowPermissionDialog);
	}

	public static boolean isWifiCapabilityPermitted(Context permissionContext) {
		boolean result = false;

		Capability wifiCapability = new WifiCapability();
		result = wifiCapability.isPermitted(permissionContext);
		wifiCapability = null;

		return result;
	}

	/**
	 * Unlike the other callback variants, the block is not stored and no request callback is
	 * attached, so a request made here neither marks a pending request nor pauses ad spaces.
	 */
	public static boolean isWifiCapabilityPermitted(Context permissionContext, PermissionResultCallBlock resultCallBlock, boolean isMustShowPermissionDialog) {
		boolean result = false;

		Capability wifiCapability = new WifiCapability();

		result = wifiCapability.isPermitted(permissionContext, isMustShowPermissionDialog);
		wifiCapability = null;

		return result;
	}

	public static boolean isRecordAudioCapabilityPermitted(Context permissionContext) {
		boolean result = false;

		Capability audioCapability = new RecordAudioCapability();

		result = audioCapability.isPermitted(permissionContext);
		audioCapability = null;
		return result;
	}

	public static boolean isRecordAudioCapabilityPermitted(Context permissionContext, PermissionResultCallBlock resultCallBlock, boolean isMustShowPermissionDialog) {
		boolean result = false;

		CapabilityManager.resultCallBlock = resultCallBlock;
		Capability audioCapability = new RecordAudioCapability();
		isMustShowPermissionDialog = isMustShowPermissionDialog && !isPermissionRequested;
		configureCapability(audioCapability);
		result = audioCapability.isPermitted(permissionContext, isMustShowPermissionDialog);
		audioCapability = null;
		return result;
	}

	public static boolean isCameraCapabilityPermitted(Context permissionContext) {
		boolean result = false;

		Capability cameraCapability = new CameraCapability();

		result = cameraCapability.isPermitted(permissionContext);
		cameraCapability = null;
		return result;
	}

	public static boolean isCameraCapabilityPermitted(Context permissionContext, PermissionResultCallBlock resultCallBlock, boolean isMustShowPermissionDialog) {
		boolean result = false;

		CapabilityManager.resultCallBlock = resultCallBlock;
		Capability cameraCapability = new CameraCapability();
		isMustShowPermissionDialog = isMustShowPermissionDialog && !isPermissionRequested;
		configureCapability(cameraCapability);
		result = cameraCapability.isPermitted(permissionContext, isMustShowPermissionDialog);
		cameraCapability = null;
		return result;
	}

	public static String getDisabledDeviceCapabilities(Context permissionContext) {
		StringBuilder ddc = new StringBuilder();

		for (Capability capability : mCapabilities) {
			boolean isCapabilityPermitted = capability.isPermitted(permissionContext);

			// From API 23 a capability also counts as disabled when the system would show a
			// rationale; a context that is not an Activity marks every capability disabled.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				try
				{final Activity activity = (Activity) permissionContext;
					isCapabilityPermitted = isCapabilityPermitted
									&& !ActivityCompat.shouldShowRequestPermissionRationale(activity, capability.getMapName());
				} catch (ClassCastException exp) {
					isCapabilityPermitted = false;
				}
			}

			if (capability instanceof FineLocationCapability)
				isCapabilityPermitted = isGPSEnabledByPublisher && isCapabilityPermitted;

			// Ids are joined with commas, e.g. only calendar (3) and camera (9) disabled gives
			// "3,9".
			if (!isCapabilityPermitted) {
				if (ddc.length() == 0)
					ddc.append("" + capability.getId());
				else
					ddc.append("," + capability.getId());
			}
		}

		return ddc.toString();

	}

	/**
	 * When a request is already pending, no callback is attached; the dialog flag is false in that
	 * case anyway.
	 */
	private static void configureCapability(Capability capability) {
		if (!isPermissionRequested) {

			capability.setPermissionRequestCallback(new PermissionRequestCallback() {

				@Override
				public void onRequestPermission(boolean isRequested) {
					// The flag is set before the block and the pause run, so any check they
					// trigger already sees the request as pending.
					isPermissionRequested = isRequested;
					if (resultCallBlock != null)
						resultCallBlock.onPermissionRequested();

					pauseAdSpace();
				}
			});
		}
	}

	/**
	 * Pauses only ad spaces not already paused; cleared references are skipped.
	 */
	private static void pauseAdSpace() {
		if (registeredWeakAdSpaceReference != null && registeredWeakAdSpaceReference.size() > 0) {
			for (WeakReference<AdSpace> referenceAdSpace : registeredWeakAdSpaceReference) {
				AdSpace adSpace = referenceAdSpace.get();

				if (adSpace != null && !adSpace.isPaused())
					adSpace.pause();
			}
		}
	}

	/**
	 * Counterpart of pauseAdSpace, run when a permission result arrives.
	 */
	private static void resumeAdSpace() {
		if (registeredWeakAdSpaceReference != null && registeredWeakAdSpaceReference.size() > 0) {
			for (WeakReference<AdSpace> referenceAdSpace : registeredWeakAdSpaceReference) {
				AdSpace adSpace = referenceAdSpace.get();

				if (adSpace != null && adSpace.isPaused())
					adSpace.resume();
			}
		}
	}

	/**
	 * Instance setter for a static flag, so the value is shared by every instance and by the
	 * static checks.
	 */
	public void setGPSEnabledByPublisher(boolean gpsIsEnabled) {
		isGPSEnabledByPublisher = gpsIsEnabled;
	}

	/**
	 * The flag is cleared before the block runs, so the block can start another request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		isPermissionRequested = false;
		resumeAdSpace();
		if (resultCallBlock != null)
			resultCallBlock.perform(requestCode, permissions, grantResults);
	}
}

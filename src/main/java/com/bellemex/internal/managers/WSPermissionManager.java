/*
 * Checks at construction which groups of Android permissions the app holds and caches one true or
 * false result per category. Each category enum lists constants that are prefixed with
 * "android.permission." and checked through the PackageManager. Grants or revocations made later
 * are not seen, because nothing checks again.
 */
package com.bellemex.internal.managers;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.EnumMap;

/**
 * This Manager class checks for all the permissions required by the SDK.
 * 
 *
 */
public class WSPermissionManager {

	/**
	 * Constant names must match platform permission names exactly, since the checked string is
	 * built from them.
	 */
	private enum EssentialPermission {
		INTERNET, READ_PHONE_STATE
	}

	private enum StoragePermission {
		WRITE_EXTERNAL_STORAGE
	}

	private enum GPSPermission {
		ACCESS_NETWORK_STATE, ACCESS_FINE_LOCATION
	}

	private enum CalendarPermission {
		WRITE_CALENDAR, READ_CALENDAR
	}

	private enum WIFIPermission {
		ACCESS_WIFI_STATE
	}

	private enum NVAPermission {
		RECORD_AUDIO
	}

	public enum PermissionCategory {
		ESSENTIAL, STORAGE, GPS, CALENDAR, WIFI, NVA
	}

	private EnumMap<PermissionCategory, Boolean> permissionMap;
	private Context permissionContext;

	public WSPermissionManager(Context context) {

		permissionMap = new EnumMap<PermissionCategory, Boolean>(PermissionCategory.class);
		this.permissionContext = context;
		initializePermissionManager();
	}

	private void initializePermissionManager() {

		for (PermissionCategory categoryPermission : PermissionCategory.values()) {
			processPermissionCategory(categoryPermission);
		}
	}

	private void processPermissionCategory(PermissionCategory category) {

		switch (category) {
		case ESSENTIAL:
			permissionMap.put(category, checkPermission(EssentialPermission.class));
			break;

		case STORAGE:
			permissionMap.put(category, checkPermission(StoragePermission.class));
			break;

		case GPS:
			permissionMap.put(category, checkPermission(GPSPermission.class));
			break;

		case CALENDAR:
			permissionMap.put(category, checkPermission(CalendarPermission.class));
			break;

		case WIFI:
			permissionMap.put(category, checkPermission(WIFIPermission.class));
			break;

		case NVA:
			permissionMap.put(category, checkPermission(NVAPermission.class));
			break;

		default:
			break;
		}

	}

	private <T extends Enum<T>> Boolean checkPermission(Class<T> enumData) {
		Boolean flag = true;
		for (Enum<T> enumVal : enumData.getEnumConstants()) {
			// A category is true only if every listed permission is granted; once one fails, &&
			// skips the remaining checks. For GPS this checks
			// android.permission.ACCESS_NETWORK_STATE and android.permission.ACCESS_FINE_LOCATION.
			flag = flag && permissionContext.getPackageManager().checkPermission("android.permission." + enumVal.toString(), permissionContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;
		}

		return flag;
	}

	public boolean isAllRequiredPermissionsGranted() {
		// Only ESSENTIAL, GPS and WIFI count here; STORAGE, CALENDAR and NVA are computed but not
		// consulted by this method.
		return permissionMap.get(PermissionCategory.ESSENTIAL) && permissionMap.get(PermissionCategory.GPS) && permissionMap.get(PermissionCategory.WIFI);
	}

}

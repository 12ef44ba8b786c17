/*
 * Base type for one Android permission. Subclasses set an id, which doubles as the request code,
 * and the permission name, and they supply isExtraConditionsSatisfied. isPermitted(Context) checks
 * without prompting, while isPermitted(Context, boolean) may prompt. requestPermission asks the
 * system and notifies the registered callback first.
 */
package com.bellemex.internal.capability;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.util.Arrays;
import java.util.List;

abstract class Capability {

	private PermissionRequestCallback	permissionRequestCallback;
	private int id;
	private String mapName;

	/**
	 * Up to API 22 this needs the install-time grant plus the subclass conditions. From API 23 it
	 * only checks that the manifest requests the permission, not that it is granted.
	 */
	public boolean isPermitted(Context context) {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
			return context.getPackageManager().checkPermission(getMapName(), context.getPackageName()) == PackageManager.PERMISSION_GRANTED && isExtraConditionsSatisfied(context, false);
		 else
			 return isAvailableInPackageInfo(context);
	}

	protected boolean isAvailableInPackageInfo(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			List<String> permissions = Arrays.asList(packageInfo.requestedPermissions);
			// True only when the manifest's requested permissions include this capability's name;
			// an unknown package gives false.
			return permissions.contains(getMapName());
		} catch (PackageManager.NameNotFoundException exp) {
			return false;
		}
	}

	public boolean isPermitted(Context context, boolean isMustShowPermissionDialog) {
		return isExtraConditionsSatisfied(context, isMustShowPermissionDialog);
	}

	public abstract boolean isExtraConditionsSatisfied(Context context, boolean isMustShowPermissionDialog);

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMapName() {
		return mapName;
	}

	public void setMapName(String mapName) {
		this.mapName = mapName;
	}

	public void setPermissionRequestCallback(PermissionRequestCallback permissionRequestCallback) {
		this.permissionRequestCallback = permissionRequestCallback;
	}

	/**
	 * Acts only from API 23, and only when no rationale should be shown; the context is cast to
	 * Activity. The callback hears of the request before requestPermissions is called, with the id
	 * as request code.
	 */
	public void requestPermission(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, getMapName())) {
				if (permissionRequestCallback != null)
					permissionRequestCallback.onRequestPermission(true);

				ActivityCompat.requestPermissions((Activity) context, new String[] { getMapName() }, getId());
			}
		}
	}

}

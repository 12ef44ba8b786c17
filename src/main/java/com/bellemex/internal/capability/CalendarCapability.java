/*
 * Calendar capability, registered under id 3 with WRITE_CALENDAR as its permission; it checks the
 * grant and may start a request.
 */
package com.bellemex.internal.capability;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class CalendarCapability extends Capability {
	public CalendarCapability() {
		setId(3);
		setMapName(Manifest.permission.WRITE_CALENDAR);
	}
	@Override
	public boolean isExtraConditionsSatisfied(Context permissionContext, boolean isMustShowPermissionDialog) {
		boolean isPermitted  = false;
		
		// Up to API 22 the package manager reports the install-time grant; later releases use the
		// runtime check.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
			isPermitted = permissionContext.getPackageManager().checkPermission(Manifest.permission.WRITE_CALENDAR, permissionContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;
		} else {
			int calendarState = ContextCompat.checkSelfPermission(permissionContext, Manifest.permission.WRITE_CALENDAR);
			isPermitted = calendarState == PackageManager.PERMISSION_GRANTED;
		}
		
		// A request is made only when the caller asks for it, the permission is not yet granted
		// and the manifest declares it.
		if(isMustShowPermissionDialog && !isPermitted && isAvailableInPackageInfo(permissionContext))
			requestPermission(permissionContext);
		
		return isPermitted;
	}

}

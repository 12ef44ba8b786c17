/*
 * Coarse location capability with id 1. It reports true only when ACCESS_COARSE_LOCATION is held,
 * the device has network location hardware and the network location provider is switched on.
 * isExtraConditionsSatisfied combines these three checks and may request the permission.
 */
package com.bellemex.internal.capability;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

class CoarseLocationCapability extends Capability implements HardwareDependent, SettingsDependent {
				
		public CoarseLocationCapability() {
			setId(1);
        	setMapName(Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		@Override
		public boolean isExtraConditionsSatisfied(Context permissionContext, boolean isMustShowPermissionDialog) {
			boolean isPermitted = false;
			
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
				isPermitted = permissionContext.getPackageManager().checkPermission(getMapName(), permissionContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;
			} else {
				int locationState = ContextCompat.checkSelfPermission(permissionContext, getMapName());
				isPermitted = locationState == PackageManager.PERMISSION_GRANTED;
			}
			
			// Same request rule as the other capabilities: the caller asks, the permission is not
			// granted, and the manifest declares it.
			if(isMustShowPermissionDialog && !isPermitted && isAvailableInPackageInfo(permissionContext) )
				requestPermission(permissionContext);
			
			// A granted permission still gives false on devices without network location or with
			// that provider turned off.
			return isPermitted && isAvailable(permissionContext) && isEnabled(permissionContext);
		}
		
		@Override
		public boolean isEnabled(Context context) {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// Only the network provider is checked; GPS being on does not make this true.
			return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		
		@Override
		public boolean isAvailable(Context context) {
			return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK);
		}
	
}

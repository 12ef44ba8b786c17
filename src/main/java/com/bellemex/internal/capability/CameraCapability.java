/*
 * Camera capability with id 9: it reports true only when the CAMERA permission is held and the
 * device has some camera, and it can start a request when asked.
 */
package com.bellemex.internal.capability;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class CameraCapability extends Capability implements HardwareDependent{

	public CameraCapability() {
		setId(9);
		setMapName(Manifest.permission.CAMERA);
	}

	@Override
	public boolean isExtraConditionsSatisfied(Context permissionContext, boolean isMustShowPermissionDialog) {
		boolean isPermitted  = false;

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
			isPermitted = permissionContext.getPackageManager().checkPermission(getMapName(), permissionContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;
		} else {
			int cameraState = ContextCompat.checkSelfPermission(permissionContext, getMapName());
			isPermitted = cameraState == PackageManager.PERMISSION_GRANTED;
		}

		if(isMustShowPermissionDialog && !isPermitted && isAvailableInPackageInfo(permissionContext))
			requestPermission(permissionContext);
		// Hardware presence is also required, so a granted permission on a device without a camera
		// still gives false.
		return isPermitted && isAvailable(permissionContext);
	}

	@Override
	public boolean isAvailable(Context context) {
		// FEATURE_CAMERA_ANY counts front, back or external cameras.
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}
}

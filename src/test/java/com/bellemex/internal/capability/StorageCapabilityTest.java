/*
 * Checks, under Robolectric, how StorageCapability answers for the write-external-storage
 * permission on a bare activity. One test leaves the permission denied: no request goes out when
 * the caller forbids a dialog, and when it allows one a request with code 5 goes out and the
 * callback hears true. The other test grants the permission and expects a yes with no request.
 */
package com.bellemex.internal.capability;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StorageCapabilityTest {

	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	private Activity activity;
	private final StorageCapability capability = new StorageCapability();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Writes the permission into the activity's package info as if the manifest declared it,
		// before any test calls the capability.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).requestedPermissions =
				new String[] { STORAGE };
	}

	@Test
	public void deniedPermissionIsRequestedOnlyWhenTheDialogMayShow() {
		// A one-element array, so the anonymous callback can store a value that the test reads
		// afterwards.
		final boolean[] told = new boolean[1];
		capability.setPermissionRequestCallback(new PermissionRequestCallback() {
			@Override
			public void onRequestPermission(boolean isRequested) {
				told[0] = isRequested;
			}
		});

		assertFalse(capability.isPermitted(activity, false));
		assertNull(shadowOf(activity).getLastRequestedPermission());

		assertFalse(capability.isPermitted(activity, true));
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(5, request.requestCode);
		assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);
		assertTrue(told[0]);
	}

	@Test
	public void grantedPermissionIsPermittedWithoutARequest() {
		shadowOf(activity.getApplication()).grantPermissions(STORAGE);

		assertTrue(capability.isPermitted(activity, true));
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}
}

/*
 * Checks DeviceInfo under Robolectric. In regulated mode the device UUID becomes the SHA-1 of the
 * plain one and returns to the plain one when the mode is off, while the platform id stays the raw
 * Android id. On a first run the UUID is "ANDROID:" followed by the Android id. A w400dp xhdpi
 * screen is reported in pixels, and its viewport in dip.
 */
package com.bellemex.internal.device;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.Settings;

import com.bellemex.internal.util.EncryptionUtil;
import com.bellemex.internal.util.OpenUDIDUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void regulatedModeHashesTheDeviceUuidButLeavesThePlatformIdToTheUrlHelper() {
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9f3c2a7b1d4e5f60");
		DeviceInfo deviceInfo = new DeviceInfo(context);
		String plainUuid = deviceInfo.getDeviceUUID();

		deviceInfo.setRegulatedMode(true);

		assertEquals(EncryptionUtil.convertToSha1(plainUuid), deviceInfo.getDeviceUUID());
		assertEquals("9f3c2a7b1d4e5f60", deviceInfo.getDevicePlatformID());

		deviceInfo.setRegulatedMode(false);
		assertEquals(plainUuid, deviceInfo.getDeviceUUID());
	}

	@Test
	public void theDeviceUuidComesFromTheAndroidIdAndNotFromTheWifiAddressThatEveryDeviceReports() {
		// Clearing OpenUDIDUtil's static openUdid makes DeviceInfo derive the id afresh, instead
		// of reusing one that an earlier test in the same process cached.
		ReflectionHelpers.setStaticField(OpenUDIDUtil.class, "openUdid", null); // a first run
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "6a1e0c93b27d48f5");

		assertEquals("ANDROID:6a1e0c93b27d48f5", new DeviceInfo(context).getDeviceUUID());
	}

	@Test
	@Config(qualifiers = "w400dp-h700dp-xhdpi")
	public void screenIsGivenInPixelsAndTheViewportInDip() {
		DeviceInfo deviceInfo = new DeviceInfo(context);

		// xhdpi is a density of 2, so 400 dp gives 800 pixels while the viewport stays 400 dip;
		// the content height is the device height less the status bar.
		assertEquals("800", deviceInfo.getDeviceWidth());
		assertEquals(800, deviceInfo.getContentDisplayWidth());
		assertEquals(Integer.valueOf(400), deviceInfo.getViewPortSizeInDIP().get("width"));
		assertEquals(deviceInfo.getDeviceHeightInInteger() - deviceInfo.getStatusBarHeight(),
				deviceInfo.getContentDisplayHeight());
	}
}

/*
 * Produces a device identifier, preferring one already stored in another installed package's
 * shared preferences. The constructor tries to open that package's context and read the stored id;
 * if none exists, it generates one and saves it. The id lives in a static field shared by all
 * instances. Generation tries the Wi-Fi MAC, ANDROID_ID, IMEI, the Bluetooth MAC and finally a
 * random UUID, in that order, and each non-UUID value is prefixed with its source.
 * getOpenUDIDInContext returns the id, hashed with SHA-1 when regulated mode is on.
 */
package com.bellemex.internal.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class OpenUDIDUtil
{
    private static final String PREF_KEY = "openudid";
    private static final String PREFS_NAME = "openudid_prefs";

    /**
     * Static, so each constructor call replaces the id seen by every instance.
     */
    private static String openUdid;
    private static final boolean USE_BLUETOOH_FAIL_BACK = true;
    private static final boolean USE_IMEI_FAIL_BACK = true;

    /**
     * Per instance; it only decides whether getOpenUDIDInContext hashes the id.
     */
    private boolean isRegulatedModeEnabled = false;

    public OpenUDIDUtil(Context mContext, boolean isRegulatedModeEnabled)
    {
        // initializing the boolean value to find whether user in region which
        // regulate the user data.
        Context openContext = mContext;
        this.isRegulatedModeEnabled = isRegulatedModeEnabled;
        try {
            // When that package is not installed, the exception keeps this app's own context, and
            // the id is then read from and saved to this app's preferences.
            openContext = mContext.createPackageContext("net.openudid.android", Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            // fall back to the given context
        }
        final SharedPreferences mPreferences = openContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final String keyInPref = mPreferences.getString(PREF_KEY, null);
        // Only the first run without a stored value generates an id; later runs reuse the stored
        // one.
        if (keyInPref == null) {
            saveKeysInPreferences(openContext, mPreferences);
        } else {
            openUdid = keyInPref;
        }
    }

    private void saveKeysInPreferences(Context context, SharedPreferences preferences)
    {
        generateOpenUDIDInContext(context);
        final SharedPreferences.Editor mPreferenceEditor = preferences.edit();
        mPreferenceEditor.putString(PREF_KEY, openUdid);
        // commit writes synchronously, so the id is stored before the constructor returns.
        mPreferenceEditor.commit();
    }

    public String getOpenUDIDInContext()
    {
        String returnOpenUdid = openUdid;
        /*
         * In regulated mode the SHA-1 hash of the open udid is returned
         * instead of the plain value.
         */
        if (isRegulatedModeEnabled) {
            // convertToSha1 gives a 40-character uppercase hex digest, or null if hashing fails.
            returnOpenUdid = EncryptionUtil.convertToSha1(openUdid);
        }
        return returnOpenUdid;
    }

    /*
     * Generate unique id considering the device wifi mac address, android id,
     * IMEI Id or Bluetooth Mac address. Otherwise it will use a random UUID.
     */
    private void generateOpenUDIDInContext(Context mContext)
    {
        String androidId;
        generateWifiId(mContext);
        // Each generator sets openUdid only on success, so a non-null value here means the Wi-Fi
        // step produced an id.
        if (null != openUdid)
            return;

        androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null) {
            androidId = androidId.toLowerCase();
        }
        // ANDROID_ID is accepted only if it is longer than 14 characters and differs from the one
        // excluded value. Lowercasing first makes that comparison ignore case.
        if (null != androidId && androidId.length() > 14 && !androidId.equals("9774d56d682e549c")) {
            openUdid = "ANDROID:" + androidId;
            return;
        }
        openUdid = null;
        if (USE_IMEI_FAIL_BACK) {
            generateImeiId(mContext);
            if (openUdid != null)
                return;
        }

        // Bluetooth lookup is only done from API level 7 on
        if (USE_BLUETOOH_FAIL_BACK) {
            openUdid = null;
            // Bluetooth is queried only on API 7 and later. When it gives nothing, a random UUID
            // is used, so openUdid is never null after this method.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
                generateBluetoothId();
            }
            if (openUdid == null)
                generateRandomNumber();
        }
    }

    /*
     * Unique Id for telephony based device.
     */
    private void generateImeiId(Context mContext)
    {
        TelephonyManager telephonyMgr;
        String szImei;
        try {
            telephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Device ids starting with "000" are rejected. Any exception, including substring on
            // an id shorter than 3 characters, leaves openUdid unchanged.
            if (null != (szImei = telephonyMgr.getDeviceId()) && !szImei.substring(0, 3).equals("000")) {
                openUdid = "IMEI:" + szImei;
            }
        } catch (Exception e) {
        }
    }

    /*
     * Get unique id on bluetooth mac address.
     */
    private void generateBluetoothId()
    {
        BluetoothAdapter bluetoothAdapter = null;

        try {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A null adapter throws here, and the catch leaves openUdid unchanged.
            String szBTMAC = bluetoothAdapter.getAddress();
            if (null != szBTMAC && !szBTMAC.equals("02:00:00:00:00:00")) {
                openUdid = "BTMAC:" + szBTMAC;
            }
        } catch (Exception e) {
        }

    }

    /*
     * Get unique id based on wifi mac address.
     */
    private void generateWifiId(Context mContext)
    {
        WifiManager wifiMan;
        WifiInfo wifiInf;
        String macAddr;
        try {
            wifiMan = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            // A missing service or connection info throws, and the catch below leaves openUdid
            // unchanged.
            wifiInf = wifiMan.getConnectionInfo();
            macAddr = wifiInf.getMacAddress();
            // From Android 6.0 every device reports the same placeholder address.
            if (macAddr != null && !macAddr.equals("02:00:00:00:00:00")) {
                openUdid = "WIFIMAC:" + macAddr;
            }
        } catch (Exception e) {
        }
    }

    /*
     * In case no device data is available, a random UUID is generated.
     */
    private void generateRandomNumber()
    {
        openUdid = UUID.randomUUID().toString();
    }
}

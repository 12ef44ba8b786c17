/*
 * Appends neighbouring cell and Wi-Fi lists from DeviceInfo to a request URL. Whenever more than
 * thirty minutes have passed since the last clear, it first tells DeviceInfo to clear its stored
 * cell and Wi-Fi info.
 */
package com.bellemex.internal.managers;

import android.net.Uri;

import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.util.StringUtils;

import java.util.Date;

public class GeoInformationManager {
    private static final long GEO_UPDATE_WAIT_TIME = 30 * 60 * 1000;
    private DeviceInfo deviceInfo;
    /**
     * Starting at 0 makes the first call always clear, since the elapsed time then far exceeds the
     * wait.
     */
    private long lastUpadateTime = 0;

    public GeoInformationManager(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void appendGEOInformationIntoURL(Uri.Builder requestUriBuilder) {

        if ((new Date().getTime() - lastUpadateTime) > GEO_UPDATE_WAIT_TIME) {
            deviceInfo.clearAvailableCellInfo();
            deviceInfo.clearAvailableWifiInfo();
            lastUpadateTime = new Date().getTime();
        }

        // Each list is added only when DeviceInfo returns a non-blank value.
        if (!StringUtils.isBlank(deviceInfo.getAvailableCellInfo())) {
            requestUriBuilder.appendQueryParameter(AdUrlHelper.URL_PARAMETER_NEIGHBOUR_CELLS,
                    deviceInfo.getAvailableCellInfo());
        }
        if (!StringUtils.isBlank(deviceInfo.getAvailableWifiInfo())) {
            requestUriBuilder.appendQueryParameter(AdUrlHelper.URL_PARAMETER_NEIGHBOUR_WIFIS,
                    deviceInfo.getAvailableWifiInfo());
        }
    }
}

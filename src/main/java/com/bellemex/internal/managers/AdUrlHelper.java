/*
 * Builds the ad-request URL in two layers. A static part (scheme, host, path, sid, app and device
 * details, and either a platform device id or an advertising id) is built by cacheRequestUrl and
 * kept as a string. Each prepareRequestUrl call parses that string, appends caller-supplied extra
 * parameters, then appends values that may change between requests: disabled capabilities, ad
 * space width and scale, the last finished performance measurement, and, outside regulated mode,
 * location and neighbouring cell and Wi-Fi data. The static string is rebuilt only when it is null
 * or blank, which clearRequestCache brings about.
 */
package com.bellemex.internal.managers;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Build;

import com.bellemex.internal.capability.CapabilityManager;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.entity.PerfReq;
import com.bellemex.internal.util.EncryptionUtil;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class AdUrlHelper {

    private final DeviceInfo deviceInfo;
    /**
     * Value sent as the sid parameter in the static part; replaced only through clearRequestCache,
     * which also forces the rebuild that puts the new value into the URL.
     */
    private String sid;

    private static final String URL_SCHEME = "https";
    private static final String URL_AUTHORITY = "engine.adnetwork.example";
    private static final String URL_PATH = "map/engine/sdk";
    public static final String URL_PARAMETER_SID = "sid";
    public static final String URL_PARAMETER_VER = "ver";
    public static final String URL_PARAMETER_OPEN_UDID = "openUdid";
    public static final String URL_PARAMETER_APP_ID = "appId";
    public static final String URL_PARAMETER_APP_VERSION = "appVersion";
    public static final String URL_PARAMETER_OPEN_UDID_REGULATED_MODE = "openUdid.sha1";
    public static final String URL_PARAMETER_DEVICE_MANUFACTURER = "deviceManufacturer";
    public static final String URL_PARAMETER_DEVICE_MODEL = "deviceModel";
    public static final String URL_PARAMETER_DEVICE_VERSION = "deviceVersion";
    public static final String URL_PARAMETER_DEVICE_OS_PLATFORM = "deviceOsPlatform";

    public static final String URL_PARAMETER_DEVICE_LOCALE = "deviceLocale";
    public static final String URL_PARAMETER_OPAERATOR = "operator";
    public static final String URL_PARAMETER_COUNTRY_CODE = "countryCode";
    public static final String URL_PARAMETER_SCREEN_WIDTH = "screenWidthPx";
    public static final String URL_PARAMETER_SCREEN_HEIGHT = "screenHeightPx";
    public static final String URL_PARAMETER_CONNECTION_TYPE = "connectionType";
    public static final String URL_PARAMETER_COORDINATES = "coordinates";
    public static final String URL_PARAMETER_BSSID = "bssid";
    public static final String URL_PARAMETER_SSID = "ssid";

    public static final String URL_PARAMETER_CELLID = "cellid";
    public static final String URL_PARAMETER_CELLPSC = "cellpsc";
    public static final String URL_PARAMETER_CELLLAC = "celllac";

    public static final String URL_PARAMETER_PLATFROM_DEVICE_ID = "androidId";
    public static final String URL_PARAMETER_PLATFROM_DEVICE_ID_REGULATED_MODE = "androidId.sha1";
    public static final String URL_PARAMETER_ADVERTISING_ID = "androidIdfa";
    public static final String URL_PARAMETER_DNT = "dnt";
    public static final String URL_PARAMETER_PERFORMANCE_MEASUREMENT = "perf_ms";
    public static final String URL_PARAMETER_PERFORMANCE_REQUEST_ID = "perf_reqid";
    public static final String URL_PARAMETER_PERFORMANCE_STATUS = "perf_status";
    public static final String URL_PARAMETER_NEIGHBOUR_CELLS = "ncells";
    public static final String URL_PARAMETER_NEIGHBOUR_WIFIS = "nwifis";

    public static final String URL_PARAMETER_DISABLED_DEVICE_CAPABILITIES = "ddc";
    public static final String URL_PARAMETER_ADSPACE_WIDTH = "adSpaceWidth";
    public static final String URL_PARAMETER_ADSPACE_WIDTH_SCALE_FACTOR = "adSpaceWidthScale";
    public static final String URL_PARAMETER_PREFETCH = "prefetch";
    public static final String URL_PARAMETER_REQUIRES_HTTPS = "requireshttps";

    /**
     * Maps a prefetch mode to the integer code returned by getStatus: PREFETCH gives 1 and DIRECT
     * gives 0.
     */
    public enum URLPrefetchStatus{
        PREFETCH (1),
        DIRECT (0);

        private int status;

        URLPrefetchStatus(int status){
            this.status = status;
        }
        public int getStatus(){
            return status;
        }
    }

    /**
     * Null until setCurrentUserLocation is called; while null, no coordinates parameter is sent.
     */
    private Location currentUserLocation = null;
    private GeoInformationManager geoManager;

    /**
     * Source of the last finished request's timing, read on every prepareRequestUrl call.
     */
    private final PerformanceMeasurementManager performanceMeasurer;

    /**
     * Cached static part of the URL; an empty, whitespace-only or null value means it is rebuilt
     * on the next prepareRequestUrl call.
     */
    private String preCachedRequestUrl = "";
    /**
     * Sent as adSpaceWidth on every request, so it goes out as "0" until setAdSpaceWidthInDIP is
     * called.
     */
    private int adSpaceWidthInDIP = 0;
    /**
     * Created lazily by setExtraURLParameter; until then it is null, and getExtraURLParameters
     * hands that null to its caller.
     */
    private Map<String, String> extraURLParams;
    /**
     * Chooses the hashed or raw platform id when the static part is built, and suppresses
     * coordinates and neighbour data in the dynamic part.
     */
    private boolean isRegulatedModeEnabled;

    public AdUrlHelper(PerformanceMeasurementManager performanceMeasurer, DeviceInfo deviceInfo,
                       String sid) {
        this.performanceMeasurer = performanceMeasurer;
        this.deviceInfo = deviceInfo;
        this.sid = sid;
        geoManager = new GeoInformationManager(deviceInfo);
    }

    /**
     * Stores a parameter that is appended to every later request. A blank key or one IOUtils
     * reports as reserved is refused with false, and reusing a key replaces its value. The map is
     * created even when the key is refused.
     */
    public boolean setExtraURLParameter(String urlParameterKey, String urlParameterValue) {
        if (extraURLParams == null) {
            extraURLParams = new HashMap<>();
        }
        if (!StringUtils.isBlank(urlParameterKey) &&
                !IOUtils.isReservedUrlParameter(urlParameterKey)) {
            extraURLParams.put(urlParameterKey, urlParameterValue);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true only when the key was present and is gone afterwards; a null map, blank key or
     * absent key returns false and changes nothing.
     */
    public boolean removeExtraURLParameter(String urlParameterKey) {
        if (extraURLParams != null && !StringUtils.isBlank(urlParameterKey) && extraURLParams.containsKey(urlParameterKey)) {
            extraURLParams.remove(urlParameterKey);
            return !extraURLParams.containsKey(urlParameterKey);
        } else {
            return false;
        }
    }

    public Map<String, String> getExtraURLParameters() {
        return extraURLParams;
    }

    public void clearExtraURLParameters() {
        if (extraURLParams != null) {
            extraURLParams.clear();
        }
    }

    /**
     * Extra parameters are appended before the dynamic ones. Because appendQueryParameter adds
     * rather than replaces, an extra key equal to a built-in key would appear twice;
     * setExtraURLParameter refuses keys that IOUtils reports as reserved.
     */
    public String prepareRequestUrl(Context adManagerContext) throws UnsupportedEncodingException {
        if (preCachedRequestUrl == null || preCachedRequestUrl.trim().length() < 1) {
            preCachedRequestUrl = cacheRequestUrl();
        }
        // Parsing the cached string gives a fresh builder each time, so parameters appended below
        // never end up in the cached copy.
        Uri.Builder requesUriBuilder = Uri.parse(preCachedRequestUrl).buildUpon();
        if (extraURLParams != null) {
            String extraParameter;
            Iterator<?> extraParamKeys = extraURLParams.keySet().iterator();
            while (extraParamKeys.hasNext()) {
                extraParameter = (String) extraParamKeys.next();
                requesUriBuilder.appendQueryParameter(extraParameter, extraURLParams.get(extraParameter));
            }
        }
        prepareDynamicRequestValues(requesUriBuilder, adManagerContext);
        return requesUriBuilder.build().toString();
    }

    private String cacheRequestUrl() throws UnsupportedEncodingException {
        Uri.Builder requestUriBuilder = new Uri.Builder();
        requestUriBuilder.scheme(URL_SCHEME)
                .authority(URL_AUTHORITY)
                .path(URL_PATH);
        addNonEmptyUrlParameter(requestUriBuilder, URL_PARAMETER_SID, this.sid);
        addNonEmptyUrlParameter(requestUriBuilder, URL_PARAMETER_VER, "4.9.1");
        addNonEmptyUrlParameter(requestUriBuilder, URL_PARAMETER_APP_ID, deviceInfo.getDeviceAppId());
        addNonEmptyUrlParameter(requestUriBuilder, URL_PARAMETER_APP_VERSION, deviceInfo.getDeviceAppVersion());
        addNonEmptyUrlParameter(requestUriBuilder, URL_PARAMETER_SCREEN_WIDTH, deviceInfo.getDeviceWidth());
        addNonEmptyUrlParameter(requestUriBuilder, URL_PARAMETER_SCREEN_HEIGHT, deviceInfo.getDeviceHeight());
        addNonEmptyUrlParameter(requestUriBuilder, URL_PARAMETER_DEVICE_MANUFACTURER, deviceInfo.getDeviceManufacturer());
        addNonEmptyUrlParameter(requestUriBuilder, URL_PARAMETER_DEVICE_OS_PLATFORM, deviceInfo.getDeviceOSPlatfrom());
        addNonEmptyUrlParameter(requestUriBuilder, URL_PARAMETER_OPAERATOR, deviceInfo.getDeviceOperator());
        addNonEmptyUrlParameter(requestUriBuilder, URL_PARAMETER_COUNTRY_CODE, deviceInfo.getDeviceCountryCode());
        addNonEmptyUrlParameter(requestUriBuilder, URL_PARAMETER_DEVICE_MODEL, deviceInfo.getDeviceModel());
        addNonEmptyUrlParameter(requestUriBuilder, URL_PARAMETER_DEVICE_VERSION, deviceInfo.getDeviceVersion());
        addNonEmptyUrlParameter(requestUriBuilder, URL_PARAMETER_DEVICE_LOCALE, deviceInfo.getDeviceLocale());
        addNonEmptyUrlParameter(requestUriBuilder, URL_PARAMETER_CONNECTION_TYPE, deviceInfo.getDeviceConnectionType());
        // Identifier choice: without Google Play services the platform id is sent, SHA-1 hashed
        // under androidId.sha1 in regulated mode or raw under androidId otherwise; with it, the
        // advertising id and a dnt flag of "true" or "false" are sent instead.
        if (!deviceInfo.isGooglePlayAvailable()) {
            if (!StringUtils.isBlank(deviceInfo.getDevicePlatformID())) {
                if (isRegulatedModeEnabled) {
                    addNonEmptyUrlParameter(requestUriBuilder, URL_PARAMETER_PLATFROM_DEVICE_ID_REGULATED_MODE,
                            EncryptionUtil.convertToSha1(deviceInfo.getDevicePlatformID()));
                } else {
                    addNonEmptyUrlParameter(requestUriBuilder, URL_PARAMETER_PLATFROM_DEVICE_ID, deviceInfo.getDevicePlatformID());
                }
            }
        } else {
            addNonEmptyUrlParameter(requestUriBuilder, URL_PARAMETER_ADVERTISING_ID, deviceInfo.getAdvertisingId());
            addNonEmptyUrlParameter(requestUriBuilder, URL_PARAMETER_DNT, deviceInfo.isLimitAdTrackingEnabled() ?
                    "true" : "false");
        }
        return requestUriBuilder.build().toString();
    }

    /**
     * Nulls the cached static part so the next prepareRequestUrl rebuilds it with newSid and the
     * current device and regulated-mode state.
     */
    public void clearRequestCache(String newSid) {
        preCachedRequestUrl = null;
        sid = newSid;
    }

    /**
     * Blank values are skipped, so a null or empty device field is simply absent from the URL
     * rather than sent empty.
     */
    private void addNonEmptyUrlParameter(Uri.Builder requestUriBuilder, String paramKey, String paramValue) {
        if (!StringUtils.isBlank(paramValue)) {
            requestUriBuilder.appendQueryParameter(paramKey, paramValue);
        }
    }

    /**
     * Appends in this order: ddc if non-empty, requireshttps on old devices, ad space width and
     * scale, performance values, then location and neighbour data outside regulated mode.
     */
    private void prepareDynamicRequestValues(Uri.Builder requestUriBuilder, Context adManagerContext) {
        String ddc = CapabilityManager.getDisabledDeviceCapabilities(adManagerContext);
        // An empty string from CapabilityManager means nothing is disabled, and no ddc parameter
        // is sent.
        if (!ddc.equalsIgnoreCase("")) {
            requestUriBuilder.appendQueryParameter(URL_PARAMETER_DISABLED_DEVICE_CAPABILITIES, ddc);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // HTTPS is requested only for devices below API level 21
            requestUriBuilder.appendQueryParameter(URL_PARAMETER_REQUIRES_HTTPS, "1");
        }
        // Concatenating with "" turns the numbers into decimal strings; for example, a width of
        // 320 becomes "320".
        requestUriBuilder.appendQueryParameter(URL_PARAMETER_ADSPACE_WIDTH, adSpaceWidthInDIP + "");
        requestUriBuilder.appendQueryParameter(URL_PARAMETER_ADSPACE_WIDTH_SCALE_FACTOR,
                deviceInfo.getDeviceScalingFactorForDIP() + "");
        preparePerformanceRequestValues(requestUriBuilder);
        // In regulated mode neither coordinates nor neighbour cell and Wi-Fi lists are added.
        if (!isRegulatedModeEnabled && requestUriBuilder!=null) {
            if (currentUserLocation != null) {
                requestUriBuilder.appendQueryParameter(URL_PARAMETER_COORDINATES,
                        getUserLocationAsString(currentUserLocation));
            }
            geoManager.appendGEOInformationIntoURL(requestUriBuilder);
        }
    }

    /**
     * perf_ms is sent only for a positive round-trip time and perf_reqid only for a non-blank id,
     * but perf_status is sent whenever a finished request exists; with none, nothing is added.
     */
    private void preparePerformanceRequestValues(Uri.Builder requestUriBuilder) {
        PerfReq perfRequest = performanceMeasurer.getFinishedRequest();
        if (perfRequest != null) {
            if (perfRequest.getRTT() > 0) {
                requestUriBuilder.appendQueryParameter(URL_PARAMETER_PERFORMANCE_MEASUREMENT,
                        String.valueOf(perfRequest.getRTT()));
            }
            if (!StringUtils.isBlank(perfRequest.getRequestId())) {
                requestUriBuilder.appendQueryParameter(URL_PARAMETER_PERFORMANCE_REQUEST_ID,
                        perfRequest.getRequestId());
            }
            requestUriBuilder.appendQueryParameter(URL_PARAMETER_PERFORMANCE_STATUS,
                    perfRequest.getStatus().toString());
        }
    }

    /**
     * Locale.ENGLISH keeps the decimal separator a dot regardless of device locale, and %f gives
     * six decimals; for example, 52.5, 13.4 and 20 become "52.500000,13.400000,20.000000".
     */
    private String getUserLocationAsString(Location location) {
        return String.format(Locale.ENGLISH, "%f,%f,%f", location.getLatitude(),
                location.getLongitude(), location.getAccuracy());
    }

    public void setCurrentUserLocation(Location currentUserLocation) {
        this.currentUserLocation = currentUserLocation;
    }

    public void setAdSpaceWidthInDIP(int width) {
        this.adSpaceWidthInDIP = width;
    }

    /**
     * Affects location and neighbour data on the next request at once, but the hashed-or-raw id
     * choice is fixed inside the cached static part and changes only after it is rebuilt. The mode
     * is also passed on to DeviceInfo.
     */
    public void setRegulatedMode(boolean regulatedMode) {
        this.isRegulatedModeEnabled = regulatedMode;
        if (deviceInfo!=null) {
            deviceInfo.setRegulatedMode(isRegulatedModeEnabled);
        }
    }

}

/*
 * A mutable bean of ten strings, each with a getter and a setter. All of them start null and stay
 * null until set, so a sender must fill every value it needs before sending. Nothing here
 * validates, trims or copies the values.
 */
package com.bellemex.internal.linking;

/**
 * The values of one link request, as LinkWeb sends them.
 */
public class RequestObject {

    private String appId;
    private String appVersion;
    private String clientId;
    private String clientVersion;
    /**
     * Holds the value sent as the advertising id; nothing here checks its form.
     */
    private String androidIdfa;
    private String deviceManufacturer;
    private String deviceModel;
    /**
     * The platform name, such as the "Android" constant that DeviceInfo gives, kept apart from the
     * OS version string.
     */
    private String deviceOSPlatform;
    /**
     * The release text as a string, not an API level number.
     */
    private String deviceOSVersion;
    /**
     * Stored exactly as given; a null here stays null, with no fallback value.
     */
    private String userAgent;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getAndroidIdfa() {
        return androidIdfa;
    }

    public void setAndroidIdfa(String androidIdfa) {
        this.androidIdfa = androidIdfa;
    }

    public String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    public void setDeviceManufacturer(String deviceManufacturer) {
        this.deviceManufacturer = deviceManufacturer;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceOSPlatform() {
        return deviceOSPlatform;
    }

    public void setDeviceOSPlatform(String deviceOSPlatform) {
        this.deviceOSPlatform = deviceOSPlatform;
    }

    public String getDeviceOSVersion() {
        return deviceOSVersion;
    }

    public void setDeviceOSVersion(String deviceOSVersion) {
        this.deviceOSVersion = deviceOSVersion;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

}

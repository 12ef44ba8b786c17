package com.bellemex;

import com.bellemex.internal.entity.AdContentObject;
import com.bellemex.internal.entity.AdLayoutObject;
import com.bellemex.internal.entity.AdRootObject;
import com.bellemex.internal.entity.AudioObject;
import com.bellemex.internal.entity.SpeechKitInfo;
import com.bellemex.internal.entity.VideoObject;
import com.bellemex.internal.entity.WSBidObject;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.StringUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object that contains all data to ad, (parsed information from the response JSON).
 */
public class AdInfo {

    /**
     * Constant String for the size for auto
     */
    public static final String SIZE_AUTO = "auto";

    /**
     * Constant for a default save update frequency
     */
    public static final int DEFAULT_UPDATE_FREQUENCY = 0;

    /**
     * Constant for a default save show time
     */
    public static final int DEFAULT_SHOW_TIME = 30;

    /**
     * The passive time in Milliseconds
     */
    public static final long DEFAULT_PASSIVE_TIME_MS = 0;

    /**
     * Constant String for the contentType video
     */
    public static final String CONTENT_TYPE_VIDEO = "html+video";

    /**
     * Constant String for the contentType audio
     */
    public static final String CONTENT_TYPE_AUDIO = "html+audio";

    /**
     * Holds the ad data.
     */
    private AdRootObject jsonAdObject = null;

    /**
     * A flag that indicates if the ad is cached.
     */
    private boolean cached = false;

    /**
     * The constant for indicating Animation with fade
     */
    public static final String FADE_STRING_IN_RESPONSE = " fade";

    /**
     *  Creates an AdInfo object.
     */
    public AdInfo(String jsonAdInfoResponse) throws JSONException {
        // All parsing happens here. A response that is not a JSON object throws JSONException, and
        // no instance is created.
        createAdInfoFromJSON(jsonAdInfoResponse);
    }

    /**
     * Creates an AdInfo object with data extracted from the JSON response from the server.
     * @param jsonAdInfoResponse raw json response
     * @throws JSONException
     */
    private void createAdInfoFromJSON(String jsonAdInfoResponse) throws JSONException {
        // Parsing comes first so malformed JSON fails before any state is built. Afterwards
        // jsonAdObject is non-null for every constructed instance.
        JSONObject rawJsonObject = new JSONObject(jsonAdInfoResponse);
        this.jsonAdObject = new AdRootObject();

        //gets the status or validate it
        this.jsonAdObject.setStatus(AdStatus.getEnumFromString(
                rawJsonObject.optString("status", "error"))
        );

        //sets error text
        this.jsonAdObject.setErrorText(rawJsonObject.optString("errorText"));
        // Status and error text are read before this check so error responses still report both. A
        // missing status becomes "error", and any unrecognised value maps to ERROR.
        if(!StringUtils.isBlank(jsonAdObject.getErrorText())){//there was an error return
            // Any non-blank errorText ends parsing here. Request id, type, times, bid, animations,
            // layout and content objects stay at AdRootObject's own defaults, and no receive time
            // is recorded.
            return;
        }

        //sets ad request id
        this.jsonAdObject.setRequestId(rawJsonObject.optString("reqId"));

        //sets the ad id
        this.jsonAdObject.setAdId(rawJsonObject.optString("adId"));

        //sets ad spot type
        this.jsonAdObject.setType(
                AdType.getEnumFromString(rawJsonObject.optString("type", "normal"))
        );

        //sets the Location Update frequency
        this.jsonAdObject.setLocationCacheUpdateFrequency(rawJsonObject.optString("locationCacheUpdateFrequency"));

        //sets ad code
        this.jsonAdObject.setCode(rawJsonObject.optString("code"));

        //sets if the ad is mraid
        this.jsonAdObject.setMraidAd(rawJsonObject.optBoolean("mraid"));

        //sets the show time
        this.jsonAdObject.setShowTime(rawJsonObject.optInt("showTime", DEFAULT_SHOW_TIME));

        //sets the passive time milliseconds
        this.jsonAdObject.setPassiveTimeMs(rawJsonObject.optLong("passiveTimeMs", DEFAULT_PASSIVE_TIME_MS));

        //sets the TimeToLive
        this.jsonAdObject.setTTL(rawJsonObject.optLong("ttl"));

        //sets the receive time
        this.jsonAdObject.setAdReceiveTime(System.currentTimeMillis());

        //sets the ContentType
        this.jsonAdObject.setContentType(rawJsonObject.optString("contentType"));

        //sets the update Frequency //default is 0
        this.jsonAdObject.setUpdateFrequency(rawJsonObject.optInt("updateFrequency", DEFAULT_UPDATE_FREQUENCY));

        //parses the bid info
        parseBid(rawJsonObject);

        //parses in and out animations
        parseAnimations(rawJsonObject);

        //parses the size and shadow
        parseAdLayout(rawJsonObject);

        //parses the nuance credentials
        parseNuanceCredentials(rawJsonObject);

        //parses the contentobjects (audio and video)
        parseContentObjects(rawJsonObject);
    }

    /**
     * Method which parses bid object
     * @param rawJsonObject raw json object extracted from json response
     */
    private void parseBid(JSONObject rawJsonObject) {
        // The bid is optional; without a "bid" object no bid is set on the root object.
        JSONObject rawJsonBid = rawJsonObject.optJSONObject("bid");
        if (rawJsonBid != null) {
            // optDouble yields NaN rather than null when "cpm" is missing or not numeric, so the
            // boxed value is never null.
            Double rawJsonBidCPM = rawJsonBid.optDouble("cpm");
            // A missing currency is read as an empty string.
            String rawJsonBidCurrency = rawJsonBid.optString("currency");

            WSBidObject bid = new WSBidObject(rawJsonBidCPM, rawJsonBidCurrency, this);
            jsonAdObject.setBidObject(bid);
        }
    }


    /**
     * Method which parses Animation object
     * @param rawJsonObject raw json object extracted from json response
     */
    private void parseAnimations(JSONObject rawJsonObject) {
        //sets the in animation
        String rawInAnimation = rawJsonObject.optString("inAnimation");
        // A blank value leaves the in animation untouched. The fade marker needs its leading
        // space: "left fade" gives LEFT with fade, while "fade" alone gives NONE without fade.
        // Names match ignoring case, and unknown ones become NONE.
        if (!StringUtils.isBlank(rawInAnimation)) {
            this.jsonAdObject.setShouldFadeInAnimation(rawInAnimation.contains(FADE_STRING_IN_RESPONSE));
            this.jsonAdObject.setInAnimation(
                    AdAnimationType.getEnumFromString(rawInAnimation.replace(FADE_STRING_IN_RESPONSE, "").trim())
            );
        }
        //sets the out animation
        String rawOutAnimation = rawJsonObject.optString("outAnimation");
        // Same rules as the in animation, e.g. "zoomOut fade" gives ZOOM_OUT with fade out.
        if (!StringUtils.isBlank(rawOutAnimation)) {
            this.jsonAdObject.setShouldFadeOutAnimation(rawOutAnimation.contains(FADE_STRING_IN_RESPONSE));
            this.jsonAdObject.setOutAnimation(
                    AdAnimationType.getEnumFromString(rawOutAnimation.replace(FADE_STRING_IN_RESPONSE, "").trim())
            );
        }
    }

    /**
     * Method which parses AD content objects.
     * @param rawJsonObject raw json object extracted from json response
     * @throws JSONException
     */
    private void parseContentObjects(JSONObject rawJsonObject) throws JSONException {
        // The content object is optional. When present it is attached even if it holds no audio or
        // video, so hasMediaContent is true for an empty "contentObject".
        JSONObject rawJSONContentObject = rawJsonObject.optJSONObject("contentObject");
        if (rawJSONContentObject != null) {

            // Starts without contents and is filled only through the add calls below; audio is
            // parsed before video.
            AdContentObject adContentObject = new AdContentObject(null, null);
            //parses the audio content objects
            parseAudioContentObjects(rawJSONContentObject, adContentObject);
            //parses the video content objects
            parseVideoContentObjects(rawJSONContentObject, adContentObject);
            //sets the adContentObject
            this.jsonAdObject.setContentObject(adContentObject);
        }
    }

    /**
     * Method which parses video ad content objects.
     * @param rawJSONContentObject raw json object extracted from json response
     * @param adContentObject object which holds the content of Ad object
     * @throws JSONException
     */
    private void parseVideoContentObjects(JSONObject rawJSONContentObject, AdContentObject adContentObject) throws JSONException {
        JSONObject rawJSONContentObjectVideos = rawJSONContentObject.optJSONObject("video");
        if (rawJSONContentObjectVideos != null) {
            // Each key of "video" names one video. A key equal to "autoPlay", ignoring case, marks
            // that video to autoplay, and the key is also kept as its name.
            Iterator<?> videoKeys = rawJSONContentObjectVideos.keys();

            while(videoKeys.hasNext()) {

                String videoName = (String) videoKeys.next();
                // getJSONObject throws JSONException when an entry is not an object, which aborts
                // the whole constructor rather than skipping the entry.
                JSONObject rawJSONVideoObject = rawJSONContentObjectVideos.getJSONObject(videoName);
                if (rawJSONVideoObject != null) {

                    String videoSource = rawJSONVideoObject.optString("src");
                    // Missing width or height default to "auto", and a missing src is read as an
                    // empty string.
                    String videoWidth = rawJSONVideoObject.optString("width", SIZE_AUTO);
                    String videoHeight = rawJSONVideoObject.optString("height", SIZE_AUTO);
                    // Videos default to not fullscreen but closable.
                    boolean isFullScreen = rawJSONVideoObject.optBoolean("fullscreen", false);
                    boolean isClosable = rawJSONVideoObject.optBoolean("closable", true);

                    VideoObject videoObject = new VideoObject(
                            videoSource,
                            isFullScreen,
                            videoWidth,
                            videoHeight,
                            isClosable,
                            videoName.equalsIgnoreCase("autoPlay"),
                            videoName
                    );

                    adContentObject.addVideo(videoObject);
                }
            }
        }
    }

    /**
     * Method which parses audio ad content objects.
     * @param rawJSONContentObject raw json object extracted from json response
     * @param adContentObject object which holds the content of Ad object
     * @throws JSONException
     */
    private void parseAudioContentObjects(JSONObject rawJSONContentObject, AdContentObject adContentObject) throws JSONException {
        JSONObject rawJSONContentObjectAudios = rawJSONContentObject.optJSONObject("audio");
        if (rawJSONContentObjectAudios != null) {
            // Audio entries follow the video rules: the key is the name, and "autoPlay" in any
            // case marks autoplay.
            Iterator<?> audioKeys = rawJSONContentObjectAudios.keys();
            while(audioKeys.hasNext()) {

                String audioName = (String) audioKeys.next();
                // A non-object entry throws JSONException here too and aborts the constructor.
                JSONObject rawJSONAudio = rawJSONContentObjectAudios.getJSONObject(audioName);
                if (rawJSONAudio != null) {
                    String audioSource = rawJSONAudio.optString("src");
                    AudioObject audioObject = new AudioObject(
                            audioSource,
                            audioName,
                            audioName.equalsIgnoreCase("autoPlay")
                    );

                    adContentObject.addAudio(audioObject);
                }
            }
        }
    }

    /**
     * Method which parses SpeechKitInfo object(Nuance credentials)
     * @param rawJsonObject raw json object extracted from json response
     */
    private void parseNuanceCredentials(JSONObject rawJsonObject) {
        // Credentials are optional. Missing string fields are read as empty strings, and a missing
        // port becomes 0.
        JSONObject rawNuanceCredential = rawJsonObject.optJSONObject("nuance_credential");
        if (rawNuanceCredential != null) {
            SpeechKitInfo speechKitInfo = new SpeechKitInfo();
            speechKitInfo.setAppId(rawNuanceCredential.optString("ndevAppId"));
            speechKitInfo.setAppKey(rawNuanceCredential.optString("ndevAppKey"));
            speechKitInfo.setDescription(rawNuanceCredential.optString("description"));
            speechKitInfo.setLang(rawNuanceCredential.optString("defaultLanguage"));
            speechKitInfo.setLogicalName(rawNuanceCredential.optString("logicalName"));

            speechKitInfo.setPort(rawNuanceCredential.optInt("defaultPort"));
            speechKitInfo.setServer(rawNuanceCredential.optString("defaultServer"));
            // SSL is always off; the response is not consulted for it.
            speechKitInfo.setSSL(false);

            jsonAdObject.setSpeechKitInfo(speechKitInfo);
        }
    }

    /**
     * Method which parses AdLayout object
     * @param rawJsonObject raw json object extracted from json response
     */
    private void parseAdLayout(JSONObject rawJsonObject) {
        // Without "adLayout" no layout object is set, and the layout getters fall back to "auto",
        // null, 0 or false. Inside it, a missing key is read as an empty string rather than null.
        JSONObject rawJSONAdLayout = rawJsonObject.optJSONObject("adLayout");
        if (rawJSONAdLayout != null) {
            String rawJsonAdLayoutWidth = rawJSONAdLayout.optString("width");
            String rawJsonAdLayoutHeight = rawJSONAdLayout.optString("height");
            String rawJsonAdLayoutShadowColor = rawJSONAdLayout.optString("shadowColor");
            String rawJsonAdLayoutShadowSize = rawJSONAdLayout.optString("shadowSize");
            // autoScale defaults to false when the key is missing or not a boolean.
            boolean rawJsonAdLayoutAutoScale = rawJSONAdLayout.optBoolean("autoScale");

            AdLayoutObject adLayout = new AdLayoutObject(
                    rawJsonAdLayoutWidth,
                    rawJsonAdLayoutHeight,
                    rawJsonAdLayoutShadowColor,
                    rawJsonAdLayoutShadowSize,
                    rawJsonAdLayoutAutoScale
                    );
            jsonAdObject.setAdLayoutObject(adLayout);
        }
    }


    /**
     * Returns the information if the ad is already cached.
     * @return  a boolean indicatin if it is cached.
     */
    public boolean isCached() {
        // Only setCached changes this; parsing leaves it false.
        return this.cached;
    }

    /**
     * Set the Ad as cached
     * @param  cached  flag which indicates weather an ad is cached or not
     */
    public void setCached(boolean cached) {
        this.cached = cached;
    }

    /**
     * Returns the Ad Status.
     * @return AdStatus  Indicates the Ands Status [ok,error,noAd]
     */
    public AdInfo.AdStatus getStatus(){
        // Each getter below guards against a null root object and then returns a fixed fallback
        // instead: null, false, -1, 0 or a DEFAULT_ constant.
        return (this.jsonAdObject != null) ? this.jsonAdObject.getStatus() : null;
    }

    /**
     * Returns the AdType.
     * @return AdType The type of the Ad
     */
    public AdType getType() {
        return (this.jsonAdObject != null) ? this.jsonAdObject.getType() : null;
    }

    /**
     * Returns the Ad request Id.
     * @return  requestId  The id of ad request
     */
    public String getRequestId() {
        return (this.jsonAdObject != null) ? this.jsonAdObject.getRequestId() : null;
    }

    /**
     * Returns the Ad Id
     * @return String  The adId
     */
    public String getAdId() {
        return (this.jsonAdObject != null) ? this.jsonAdObject.getAdId() : null;
    }

    /**
     * Returns the AdCode
     * @return String  The code of the Ad
     */
    public String getCode() {
        return (this.jsonAdObject != null) ? this.jsonAdObject.getCode() : null;
    }

    /**
     * Returns the Ad error text.
     * @return String  The error text
     */
    public String getErrorText() {
        return (this.jsonAdObject != null) ? this.jsonAdObject.getErrorText() : null;
    }

    /**
     * Returns the update frequency.
     * @return int  The update frequency
     */
    public int getUpdateFrequency() {
        // Both a missing "updateFrequency" and a missing root object give
        // DEFAULT_UPDATE_FREQUENCY, which is 0.
        return (this.jsonAdObject != null) ? this.jsonAdObject.getUpdateFrequency() : DEFAULT_UPDATE_FREQUENCY;
    }

    /**
     * getLocationCacheUpdateFrequency
     * @return java.lang.String  value that declares the location update frequency
     */
    public String getLocationCacheUpdateFrequency() {
        return (this.jsonAdObject != null) ? this.jsonAdObject.getLocationCacheUpdateFrequency() : null;
    }

    /**
     * Returns the ShowTime - how long the ad should be visible by default.
     * @return int value of the show time
     */
    public int getShowTime() {
        // Both a missing "showTime" and a missing root object give DEFAULT_SHOW_TIME, which is 30.
        return (this.jsonAdObject != null) ? this.jsonAdObject.getShowTime() : DEFAULT_SHOW_TIME;
    }

    /**
     * Returns the passive time.
     * @return Long value in milliseconds
     */
    public long getPassiveTimeMs() {
        return (this.jsonAdObject != null) ? this.jsonAdObject.getPassiveTimeMs() : DEFAULT_PASSIVE_TIME_MS;
    }

    /**
     * The time when the Ad was received on the Device
     * @return the time as a Long
     */
    public long getAdReceiveTime() {
        // -1 is returned only when there is no root object.
        return (this.jsonAdObject != null) ? this.jsonAdObject.getAdReceiveTime() : -1;
    }

    /**
     * Returns the TimeToLive.
     * @return long the TimeToLive of the Ad
     */
    public long getAdTTL() {
        // -1 is returned only when there is no root object. A parsed response without "ttl" stores
        // 0, since optLong defaults to 0.
        return (this.jsonAdObject != null) ? this.jsonAdObject.getTTL() : -1;
    }

    /**
     * Indicates weather if Vibration is enabled or not.
     * @return  boolean if vibration is enabled or not.
     */
    public boolean isVibrationEnabled() {
        return (this.jsonAdObject != null) ? this.jsonAdObject.getVibration() : false;
    }

    /**
     * Indicates if the Ad is MRAID.
     * @return  boolean if the Ad is MRAID compatible
     */
    public boolean isMRAID() {
        return (this.jsonAdObject != null) ? this.jsonAdObject.isMraidAd() : false;
    }

    /**
     * Returns the Ad -In- animation.
     * @return AdAnimationType
     */
    public AdAnimationType getInAnimation() {
        return (this.jsonAdObject != null) ? this.jsonAdObject.getInAnimation() : null;
    }

    /**
     * Returns the Ad -Out- animation.
     * @return AdAnimationType
     */
    public AdAnimationType getOutAnimation() {
        return (this.jsonAdObject != null) ? this.jsonAdObject.getOutAnimation() : null;
    }

    /**
     * Indicates if the Ad should fade in.
     * @return Boolean weather the Ads should fade in
     */
    public Boolean shouldFadeIn(){
        return (this.jsonAdObject != null) ? this.jsonAdObject.shouldFadeIn() : false;
    }

    /**
     * Indicated if the the Ad should fade out.
     * @return Boolean weather the Ads should fade out
     */
    public Boolean shouldFadeOut(){
        return (this.jsonAdObject != null) ? this.jsonAdObject.shouldFadeOut() : false;
    }

    /**
     * getAdLayoutWidth
     * @return java.lang.String The AddSpot layout width
     */
    public String getAdLayoutWidth() {
        // Falls back to SIZE_AUTO when there is no layout or no width.
        String result = AdInfo.SIZE_AUTO;

        if(this.jsonAdObject != null &&
                this.jsonAdObject.getAdLayoutObject() != null &&
                this.jsonAdObject.getAdLayoutObject().getWidth() != null){
            result = this.jsonAdObject.getAdLayoutObject().getWidth();
        }

        return result;
    }

    /**
     * Returns the AddSpot layout width in pixels
     * @return  Integer value of the width in pixel
     */
    public int getAdLayoutWidthInPixels() {
        // 0 when there is no layout or no width. Otherwise the result is whatever
        // IOUtils.parsePixelString makes of the stored string.
        int result = 0;

        if(this.jsonAdObject != null &&
                this.jsonAdObject.getAdLayoutObject() != null &&
                this.jsonAdObject.getAdLayoutObject().getWidth() != null){
            result = IOUtils.parsePixelString(this.jsonAdObject.getAdLayoutObject().getWidth());
        }

        return result;
    }

    /**
     * Returns the AddSpot layout height.
     * @return String value
     */
    public String getAdLayoutHeight() {
        // Falls back to SIZE_AUTO when there is no layout or no height.
        String result = SIZE_AUTO;

        if(this.jsonAdObject != null &&
                this.jsonAdObject.getAdLayoutObject() != null &&
                this.jsonAdObject.getAdLayoutObject().getHeight() != null){
            result = this.jsonAdObject.getAdLayoutObject().getHeight();
        }

        return result;
    }

    /**
     * Returns the AddSpot layout height in pixels.
     * @return Integer value
     */
    public int getAdLayoutHeightInPixels() {
        // 0 when there is no layout or no height. Otherwise the result is whatever
        // IOUtils.parsePixelString makes of the stored string.
        int result = 0;

        if(this.jsonAdObject != null &&
                this.jsonAdObject.getAdLayoutObject() != null &&
                this.jsonAdObject.getAdLayoutObject().getHeight() != null){
            result = IOUtils.parsePixelString(this.jsonAdObject.getAdLayoutObject().getHeight());
        }

        return result;
    }

    /**
     * Returns the AdSpot layout shadow color.
     * @return String value os the shaddow color
     */
    public String getAdLayoutShadowColor() {
        // Unlike width and height, the shadow fallbacks are null and 0 rather than "auto".
        String result = null;

        if(this.jsonAdObject != null &&
                this.jsonAdObject.getAdLayoutObject() != null &&
                this.jsonAdObject.getAdLayoutObject().getShadowColor() != null){
            result = this.jsonAdObject.getAdLayoutObject().getShadowColor();
        }

        return result;
    }

    /**
     * Returns the AdSpot layout shadow size
     * @return String value in shaddow size
     */
    public String getAdLayoutShadowSize() {
        String result = null;
        if(this.jsonAdObject != null &&
                this.jsonAdObject.getAdLayoutObject() != null &&
                this.jsonAdObject.getAdLayoutObject().getShadowSize() != null){
            result = this.jsonAdObject.getAdLayoutObject().getShadowSize();
        }

        return result;
    }

    /**
     * Returns the AdSpot layout shadow size in pixels
     * @return Integer value of the shaddow size
     */
    public int getAdLayoutShadowSizeInPixels() {
        // 0 when there is no layout or no shadow size.
        int result = 0;
        if(this.jsonAdObject != null &&
                this.jsonAdObject.getAdLayoutObject() != null &&
                this.jsonAdObject.getAdLayoutObject().getShadowSize() != null){
            result = IOUtils.parsePixelString(
                    this.jsonAdObject.getAdLayoutObject().getShadowSize()
            );
        }

        return result;
    }

    /**
     * Returns the Ads content type.
     * @return String which describes the type of the Ad
     */
    public String getContentType() {
        return ((this.jsonAdObject != null) ? this.jsonAdObject.getContentType() : null);
    }

    /**
     * Returns if the Ads background is transparent or not.
     * @return boolean flag which indicates is background of Ad transparent or not
     */
    public boolean isTransparent() {
        return (this.jsonAdObject != null) ? this.jsonAdObject.getTransparent() : false;
    }

    /**
     * Returns the Click to continue flag
     * @return Is Ad Click to continue or not
     */
    public boolean isClickToContinue() {
        return (this.jsonAdObject != null) ? this.jsonAdObject.getClickToContinue() : false;
    }

    /**
     * Returns if the ad has mediacontent or not.
     * @return  Has the Ad Media Content or not
     */
    public boolean hasMediaContent() {
        // True whenever a "contentObject" was present, even with no audio or video in it. hasAudio
        // and hasVideo report actual media.
        return (this.jsonAdObject != null && this.jsonAdObject.getContentObject() != null);
    }

    /**
     * Returns the content object available on response and null if not available "contentObject"
     * @return AdContentObject
     */
    public AdContentObject getContentObject() {
        return (this.jsonAdObject != null && this.jsonAdObject.getContentObject() != null) ?
                this.jsonAdObject.getContentObject() : null;
    }

    /**
     * Returns the SpeechKitInfo
     * @return SpeechKitInfo  Nuance Mobile Speech Engine Credentials information
     */
    public SpeechKitInfo getSpeechKitInfo(){
        return (this.jsonAdObject != null) ? this.jsonAdObject.getSpeechKitInfo() : null;
    }

    /**
     * Returns information if ad Has Video.
     * @return boolean is video available
     */
    public boolean hasVideo() {
        boolean result = false;
        if (this.jsonAdObject != null && this.jsonAdObject.getContentObject() != null) {
            result = this.jsonAdObject.getContentObject().hasVideo();
        }
        return result;
    }

    /**
     * Returns information if ad Has Audio.
     * @return boolean is audio available
     */
    public boolean hasAudio() {
        boolean result = false;
        if (this.jsonAdObject != null && this.jsonAdObject.getContentObject() != null) {
            result = this.jsonAdObject.getContentObject().hasAudio();
        }
        return result;
    }

    /**
     * Returns the AutoScale flag.
     * @return The flag that indicates if an Ad is AutoScale
     */
    public boolean isAutoScaleEnabled(){
        // False when the response had no "adLayout".
        return this.jsonAdObject != null && this.jsonAdObject.getAdLayoutObject() != null
                && this.jsonAdObject.getAdLayoutObject().isAutoScaleEnabled();
    }

    /**
     * Returns the Ad  bid.
     * @return An object that carries information about this ad
     */
    public WSBidObject getBid(){
        return this.jsonAdObject == null ? null : this.jsonAdObject.getBidObject();
    }

    /**
     * An Enum that defines the Ad Status
     */
    public enum AdStatus {

        /**
         * An Ad Status that indicates OK
         */
        OK("ok"),

        /**
         * An Ad Status that indicates Error
         */
        ERROR("error"),

        /**
         * An Ad Status that indicates no Ad is available
         */
        NO_AD("noAd");

        /**
         * The wire value from the response. toString returns it, and getEnumFromString matches
         * against it.
         */
        private String status;

        AdStatus(String status) {
            this.status = status;
        }

        /**
         * Matches the wire value, not the constant name, ignoring case: "NOAD" gives NO_AD, but
         * "no_ad" gives ERROR. Unknown values map to ERROR, and a null value throws
         * NullPointerException.
         */
        public static AdStatus getEnumFromString(String value) {
            AdStatus retStatus = AdStatus.ERROR;
            for (AdStatus v : AdStatus.values()) {
                if (value.equalsIgnoreCase(v.toString())) {
                    return v;
                }
            }
            return retStatus;
        }

        /**
         * Returns the wire value, so renaming a constant does not change parsing, but changing its
         * string does.
         */
        public String toString(){
            return this.status;
        }
    }

    /**
     * An Enum that defines the Ad Type
     */
    public enum AdType {

        /**
         * An Ad Type NORMAL
         */
        NORMAL("normal"),

        /**
         * An Ad Type EXPANDABLE
         */
        EXPANDABLE("expandable"),

        /**
         * An Ad Type RAW
         */
        RAW("raw"),

        /**
         * An Ad Type SPLASH
         */
        SPLASH("splash");

        private String type;

        AdType(String type) {
            this.type = type;
        }

        /**
         * Same matching as AdStatus; unknown values, such as "banner", map to NORMAL. A null value
         * throws NullPointerException.
         */
        public static AdType getEnumFromString(String value) {
            AdType retType = AdType.NORMAL;
            for (AdType v : AdType.values()) {
                if (value.equalsIgnoreCase(v.toString())) {
                    return v;
                }
            }
            return retType;
        }

        /**
         * Returns the wire value that getEnumFromString compares against.
         */
        public String toString(){
            return this.type;
        }
    }

    /**
     * An Enum that defines the Ad Animation
     */
    public enum AdAnimationType {

        /**
         * An Ad Animation Type NONE
         */
        NONE("none"),

        /**
         * An Ad Animation Type LEFT
         */
        LEFT("left"),

        /**
         * An Ad Animation Type RIGHT
         */
        RIGHT("right"),

        /**
         * An Ad Animation Type UP
         */
        UP("up"),

        /**
         * An Ad Animation Type DOWN
         */
        DOWN("down"),

        /**
         * An Ad Animation Type ZOOM IN
         */
        ZOOM_IN("zoomIn"),

        /**
         * An Ad Animation Type ZOOM OUT
         */
        ZOOM_OUT("zoomOut"),

        /**
         * An Ad Animation Type ROTATE X
         */
        ROTATE_X("rotateX"),

        /** An Ad Animation Type ROTATE Y
         */
        ROTATE_Y("rotateY");

        private String animationType;

        AdAnimationType(String animationType) {
            this.animationType = animationType;
        }

        /**
         * Unknown names map to NONE. "zoomin" gives ZOOM_IN, but "zoom_in" gives NONE because only
         * the wire value is compared.
         */
        public static AdAnimationType getEnumFromString(String value) {
            AdAnimationType retStatus = AdAnimationType.NONE;
            for (AdAnimationType v : AdAnimationType.values()) {
                if (value.equalsIgnoreCase(v.toString())) {
                    return v;
                }
            }
            return retStatus;
        }

        /**
         * Returns the wire value that getEnumFromString compares against.
         */
        public String toString(){
            return this.animationType;
        }
    }
}

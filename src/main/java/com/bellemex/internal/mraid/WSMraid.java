/*
 * Keeps one ad's MRAID state and pushes it into the ad's JavaScript `mraid` object by building
 * call strings and passing them to WSWebView.injectJavaScript. It stores the ad state, expand
 * state, placement type and the expand, resize and orientation properties that the ad script sends
 * as query strings. Static helpers turn enum constants into the camelCase or hyphenated names used
 * in those calls, and some turn names back into constants. Each property group has its own lock,
 * while state accessors, name helpers and setDeviceFeatures synchronize on the instance or class
 * monitor.
 */
package com.bellemex.internal.mraid;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;

import com.bellemex.internal.util.DeviceFeatures;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.StringUtils;
import com.bellemex.internal.views.WSWebView;
import com.bellemex.wisper.utils.StringEscapeUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class WSMraid {

	public enum PLACEMENT_TYPES {
		INLINE, INTERSTITIAL
	}

	public enum STATES {
		LOADING, DEFAULT, EXPANDED, RESIZED, HIDDEN

	}
	public enum EXPAND_STATES {
		NONE, WITH_URL, WITHOUT_URL
	}

	public enum EVENTS {
		READY, ERROR, STATE_CHANGE, VIEWABLE_CHANGE, CALENDAR_EVENT_ADDED, PICTURE_ADDED, SIZE_CHANGE
	}

	public enum FEATURES {
		SMS, PHONE, CALENDAR, STORE_PICTURE, INLINE_VIDEO
	}

	public enum RESIZE_PROPERTIES {WIDTH, HEIGHT, CUSTOM_CLOSE_POSITION, OFFSET_X, OFFSET_Y, ALLOW_OFF_SCREEN}
	public enum EXPAND_PROPERTIES {WIDTH, HEIGHT, USE_CUSTOM_CLOSE, IS_MODAL}
	
	public enum FORCE_ORIENTATION_PROPERTIES {
		PORTRAIT, LANDSCAPE, NONE
	}

	public enum ORIENTATION_PROPERTIES {
		ALLOW_ORIENTATION_CHANGE, FORCE_ORIENTATION
	}

	public enum CALENDAR_EVENT_PARAMETERS {
		DESCRIPTION, LOCATION, SUMMARY, START, END, REMINDER, STATUS, FREEBUSY, RECURRENCE
	}

	public enum RESIZE_CUSTOM_CLOSE_POSITION {
		TOP_LEFT, TOP_RIGHT, TOP_CENTER, CENTER, BOTTOM_LEFT, BOTTOM_RIGHT, BOTTOM_CENTER
	}

	public enum CURRENT_POSITION {
		X, Y, WIDTH, HEIGHT
	}

	public enum MAX_SIZE {
		WIDTH, HEIGHT
	}

	public enum DEFAULT_POSITION {
		X, Y, WIDTH, HEIGHT
	}

	public enum SCREEN_SIZE {
		WIDTH, HEIGHT
	}
	
	/**
	 * Separate locks let orientation, expand and resize updates run without waiting on each other
	 * or on the instance monitor held by the synchronized methods.
	 */
	private final Object orientationSyncObject = new Object();
	private final Object expandSyncObject = new Object();
	private final Object resizeSyncObject = new Object();
	
	
	private WSWebView adWebView;
	private Context mraidContext;
	/**
	 * Created in the constructor and never replaced, so getOrientationProperties returns the same
	 * object that later setter and reset calls change in place.
	 */
	private WSMraidOrientationProperties wsMraidOrientationProperties = null;
	/**
	 * Stays null until setExpandProperties first parses successfully; a failed parse keeps
	 * whatever list was there before.
	 */
	private List<NameValuePair> expandProperties = null;
	private List<NameValuePair> resizeProperties = null;
	private PLACEMENT_TYPES adPlacementType = PLACEMENT_TYPES.INLINE;
	// state of ad
	private STATES adState = STATES.LOADING;
	// state of expand
	private EXPAND_STATES adExpandState = EXPAND_STATES.NONE;
	
	
	private DeviceFeatures deviceFeatures;

	/**
	 * Mraid's constructor<br>
	 * 
	 * @param webView
	 *            is the <code>WebView</code>, which Mraid will work with.
	 * @param context
	 *            is the context used by the Mraid.
	 */
	public WSMraid(Context context, WSWebView webView) {
		this.mraidContext = context;
		this.adWebView = webView;
		this.wsMraidOrientationProperties = new WSMraidOrientationProperties();
	}


	/**
	 * Only the four listed constants get camelCase names; WIDTH and HEIGHT fall to the default and
	 * become "width" and "height", while OFFSET_X becomes "offsetX".
	 */
	public static synchronized String getResizePropertiesName(RESIZE_PROPERTIES prop) {
		switch (prop) {
		case CUSTOM_CLOSE_POSITION:
			return "customClosePosition";
		case OFFSET_X:
			return "offsetX";
		case OFFSET_Y:
			return "offsetY";
		case ALLOW_OFF_SCREEN:
			return "allowOffscreen";
		default:
			return prop.toString().toLowerCase();
		}
	}


	/**
	 * Reverse lookup by exact, case-sensitive match against the hyphenated names, so
	 * "bottom-center" gives BOTTOM_CENTER, while null, "top_right" or "Top-Left" all fall through
	 * to TOP_RIGHT.
	 */
	public static synchronized RESIZE_CUSTOM_CLOSE_POSITION getResizeCustomClosePositionByName(String resizeCustomClosePositionName) {
		if (resizeCustomClosePositionName != null) {
			for (RESIZE_CUSTOM_CLOSE_POSITION closePosition : RESIZE_CUSTOM_CLOSE_POSITION.values()) {
				if (getResizeCustomClosePositionName(closePosition).equals(resizeCustomClosePositionName)) {
					return closePosition;
				}
			}
		}
		// return default closePosition
		return RESIZE_CUSTOM_CLOSE_POSITION.TOP_RIGHT;
	}

	public static synchronized String getResizeCustomClosePositionName(RESIZE_CUSTOM_CLOSE_POSITION customClosePosition) {
		// Lowercases and swaps underscores for hyphens, e.g. TOP_LEFT becomes "top-left", the form
		// that getResizeCustomClosePositionByName matches against.
		return customClosePosition.toString().toLowerCase().replace("_", "-");
	}

	public static synchronized String getForceOrientationPropertiesName(FORCE_ORIENTATION_PROPERTIES prop) {
		return prop.toString().toLowerCase();
	}

	public synchronized static String getOrientationPropertiesName(ORIENTATION_PROPERTIES prop) {
		switch (prop) {
		case ALLOW_ORIENTATION_CHANGE:
			return "allowOrientationChange";
		case FORCE_ORIENTATION:
			return "forceOrientation";
		default:
			return prop.toString().toLowerCase();
		}
	}

	/**
	 * Get Force Orientation form string type
	 * 
	 * @param forceOrientationName
	 */
	public static synchronized FORCE_ORIENTATION_PROPERTIES getForceOrientationPropertiesByName(String forceOrientationName) {
		// The comparison is case-sensitive, so "landscape" gives LANDSCAPE but "Landscape" or null
		// gives NONE.
		if (forceOrientationName != null) {
			for (FORCE_ORIENTATION_PROPERTIES orientation : FORCE_ORIENTATION_PROPERTIES.values()) {
				if (getForceOrientationPropertiesName(orientation).equals(forceOrientationName)) {
					return orientation;
				}
			}
		}
		// return default orientation
		return FORCE_ORIENTATION_PROPERTIES.NONE;
	}

	/**
	 * get Name of calendarParameters
	 * 
	 * @param parameter
	 * @return String Provides the calendarParameters Name
	 */
	public synchronized static String getCalendarEventParametersName(CALENDAR_EVENT_PARAMETERS parameter) {
		return parameter.toString().toLowerCase();
	}

	public static synchronized String getFeatureName(FEATURES feature) {
		switch (feature) {
		case STORE_PICTURE:
			return "storePicture";
		case INLINE_VIDEO:
			return "inlineVideo";
		case PHONE:
			// PHONE is reported under the name "tel" rather than its lowercased constant name.
			return "tel";
		default:
			return feature.toString().toLowerCase();
		}
	}

	/**
	 * get screenSize Name
	 * 
	 * @param screenProperty
	 * @return String Provides the Screen Properties
	 */

	public synchronized static String getScreenSizeName(SCREEN_SIZE screenProperty) {
		return screenProperty.toString().toLowerCase();
	}

	/**
	 * get maxSize Name
	 * 
	 * @param sizeProperty
	 * @return String Provides the max size property name
	 */
	public synchronized static String getMaxSizeName(MAX_SIZE sizeProperty) {
		return sizeProperty.toString().toLowerCase();

	}

	public synchronized static String getDefaultPositionName(DEFAULT_POSITION positionProperty) {
		return positionProperty.toString().toLowerCase();
	}

	public synchronized static String getCurrentPositionName(CURRENT_POSITION positionProperty) {
		return positionProperty.toString().toLowerCase();
	}

	public synchronized STATES getState() {
		return adState;
	}

	/**
	 * The JavaScript call is injected only when the state really changes, but the field is always
	 * stored; moving from DEFAULT to EXPANDED injects mraid.setState('expanded').
	 */
	public synchronized void setState(STATES toState) {
		STATES currState = adState;
		if (currState != toState) {
			adWebView.injectJavaScript("mraid.setState('" + toState.toString().toLowerCase() + "')");
			
		}
		adState = toState;
	}


	public synchronized EXPAND_STATES getExpandState() {
		return adExpandState;
	}

	public synchronized void setExpandState(EXPAND_STATES toState) {
		adExpandState = toState;
	}

	/**
	 * Width and height arrive in device pixels and are converted to MRAID points with the stored
	 * context before being sent.
	 */
	public void fireSizeChangeEvent(int width, int height) {
		width = IOUtils.convertDevicePixelToMraidPoint(width, mraidContext);
		height = IOUtils.convertDevicePixelToMraidPoint(height,  mraidContext);
		adWebView.injectJavaScript("mraid.fireSizeChangeEvent(" + width + ", " + height + ");");
	}

	/**
	 * Marks the ad viewable and moves it to DEFAULT before firing 'ready', so the script sees
	 * those values when the event arrives; setState injects nothing if the state is already
	 * DEFAULT.
	 */
	public void fireReadyEvent() {
		setViewable(true);
		setState(STATES.DEFAULT);
		String stringEvent = getEventName(EVENTS.READY);
		adWebView.injectJavaScript("mraid.fireEvent('" + stringEvent + "');");

	}

	/**
	 * Both arguments are escaped because each is placed inside a single-quoted JavaScript string.
	 */
	public void fireErrorEvent(String message, String action) {
		adWebView.injectJavaScript("mraid.fireErrorEvent('" + StringEscapeUtils.escapeJavaScript(message) + "', '"
				+ StringEscapeUtils.escapeJavaScript(action) + "');");
	}

	/**
	 * The event name goes in as the method name with no escaping or quoting, and the call takes no
	 * arguments.
	 */
	public void fireMraidEvent(String stringEvent) {
		adWebView.injectJavaScript("mraid." + stringEvent + "();");
	}
	
	public void fireMraidEvent(String stringEvent, String stringValue) {
		// Quotes and backslashes are escaped because the value is placed inside a single-quoted
		// JavaScript string literal.
		stringValue = StringEscapeUtils.escapeJavaScript(stringValue);
		adWebView.injectJavaScript("mraid." + stringEvent + "('" + stringValue + "');");
	}
	
	/**
	 * The float is appended with Java's default formatting, so 1 becomes "1.0" in the script.
	 */
	public void fireMraidEvent(String stringEvent, float numberValue) {
		adWebView.injectJavaScript("mraid." + stringEvent + "(" + numberValue + ");");
	}
	
	public void fireMraidEvent(String stringEvent, List<String> values) {
		// A blank event name or a null list returns at once and injects nothing.
		if (StringUtils.isBlank(stringEvent)) {
			return;
		}
		if (values == null) {
			return;
		}
		// Each value is escaped; ["a", "b"] joins to "a' , 'b", and the wrapping below makes it
		// "'a' , 'b'". An empty list joins to "" and returns without injecting.
		List<String> escapedValues = new ArrayList<String>();
		for (String value : values) {
			escapedValues.add(StringEscapeUtils.escapeJavaScript(value));
		}
		String stringParams = TextUtils.join("\' , \'", escapedValues);
		if (StringUtils.isBlank(stringParams)) {
			return;
		}
		stringParams = "'" + stringParams + "'";
		adWebView.injectJavaScript("mraid." + stringEvent + "(" + stringParams + ");");
	}

	/**
	 * Returns expand Properties as a list of {@link NameValuePair}
	 * 
	 * @return List of {@link NameValuePair} expand properties
	 */
	public List<NameValuePair> getExpandProperties() {
		synchronized (expandSyncObject) {
			return expandProperties;
		}
	}

	/**
	 * @param propertiesStr string from JS with expand properties
	 */
	public void setExpandProperties(String propertiesStr) {
		synchronized (expandSyncObject) {
			try {
				// Prefixing a dummy http URL lets URLEncodedUtils parse the raw query string;
				// "width=320&height=50" becomes the pairs width=320 and height=50. Any exception,
				// such as bad URI syntax, is swallowed and the previous list stays.
				propertiesStr = "http://expand.properties?" + propertiesStr;
				URI propertiesUri = new URI(propertiesStr);
				expandProperties = URLEncodedUtils.parse(propertiesUri, "UTF-8");
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Returns resize Properties as a list of {@link NameValuePair}
	 * 
	 * @return List of {@link NameValuePair} resize properties
	 */
	public List<NameValuePair> getResizeProperties() {
		synchronized (resizeSyncObject) {
			return resizeProperties;
		}
	}

	public void setResizeProperties(String propertiesStr) {
		synchronized (resizeSyncObject) {
			try {
				// Parsed the same way as expand properties; a failed parse is silently ignored and
				// keeps the last good list.
				propertiesStr = "http://resize.properties?" + propertiesStr;
				URI propertiesUri = new URI(propertiesStr);
				resizeProperties = URLEncodedUtils.parse(propertiesUri, "UTF-8");
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Returns orientation Properties as a WSMraidOrientationProperties
	 * 
	 * @return WSMraidOrientationProperties
	 */
	public WSMraidOrientationProperties getOrientationProperties() {
		synchronized (orientationSyncObject) {
			return wsMraidOrientationProperties;
		}
	}

	/**
	 * @param propertiesStr string from JS with orientation properties
	 */
	public void setOrientationProperties(String propertiesStr) {

		synchronized (orientationSyncObject) {
			try {
				propertiesStr = "http://orientation.properties?" + propertiesStr;
				URI propertiesUri = new URI(propertiesStr);

				// Names are matched ignoring case. allowOrientationChange is true only when its
				// value parses as "true" ignoring case, and any other text makes it false. An
				// empty forceOrientation is skipped, and an unknown one becomes NONE. For example,
				// "allowOrientationChange=false&forceOrientation=landscape" sets false and
				// LANDSCAPE, and other names are ignored.
				List<NameValuePair> params = URLEncodedUtils.parse(propertiesUri, "UTF-8");

				if (params != null) {
					for (NameValuePair nvp : params) {
						if (nvp.getName().equalsIgnoreCase(getOrientationPropertiesName(ORIENTATION_PROPERTIES.ALLOW_ORIENTATION_CHANGE))) {
							boolean allowOrientationChange = Boolean.parseBoolean(nvp.getValue());
							wsMraidOrientationProperties.allowOrientationChange = allowOrientationChange;
						} else if (nvp.getName().equalsIgnoreCase(getOrientationPropertiesName(ORIENTATION_PROPERTIES.FORCE_ORIENTATION))) {
							String forceOrientation = nvp.getValue();
							if (forceOrientation != null && forceOrientation.length() > 0) {
								wsMraidOrientationProperties.forceOrientation = getForceOrientationPropertiesByName(forceOrientation);
							}
						}
					}
				}

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Sets wsMraidOrientationProperties to default value
	 */
	public void resetOrientationProperties() {
		// Restores the defaults, NONE and orientation changes allowed, on the shared object;
		// unlike the setter, this runs without taking orientationSyncObject.
		wsMraidOrientationProperties.forceOrientation = FORCE_ORIENTATION_PROPERTIES.NONE;
		wsMraidOrientationProperties.allowOrientationChange = true;
	}

	public String getVersion() {
		// Fixed version string, independent of any state.
		return "2.0";
	}

	public void onViewableChange(Boolean viewable) {
		String viewableAsString = viewable.toString();
		// Sends the viewable value as a quoted string, 'true' or 'false', with the viewableChange
		// event name; a null argument throws NullPointerException at toString.
		adWebView.injectJavaScript("mraid.fireChangeEvent('" + getEventName(EVENTS.VIEWABLE_CHANGE) + "', '" + viewableAsString + "')");
	}

	public void setViewable(Boolean viewable) {
		String viewableAsString = viewable.toString();
		// Like onViewableChange, passes the flag to the script as a quoted string rather than a
		// bare boolean.
		adWebView.injectJavaScript("mraid.setViewable('" + viewableAsString + "')");
	}

	public void useCustomClose(Boolean isCustomClose) {
		// Unlike setViewable, the flag is appended as a bare JavaScript boolean literal, e.g.
		// mraid.useCustomClose(true);.
		adWebView.injectJavaScript("mraid.useCustomClose(" + isCustomClose + ");");
	}

	public PLACEMENT_TYPES getPlacementType() {
		return adPlacementType;
	}

	public void setPlacementType(PLACEMENT_TYPES pt) {
		adPlacementType = pt;
	}

	/**
	 * Only STATE_CHANGE and VIEWABLE_CHANGE get camelCase names; the others are lowercased, so
	 * READY becomes "ready" and SIZE_CHANGE becomes "size_change".
	 */
	private String getEventName(EVENTS event) {
		switch (event) {
		case STATE_CHANGE:
			return "stateChange";
		case VIEWABLE_CHANGE:
			return "viewableChange";
		default:
			return event.toString().toLowerCase();
		}
	}

	/**
	 * Reports to the mraid object whether each device feature is supported
	 */
	public synchronized void setDeviceFeatures() {
		// Builds a fresh DeviceFeatures on every call and injects one setSupports call for each
		// FEATURES constant, five in all, e.g. mraid.setSupports("tel", true);.
		deviceFeatures = new DeviceFeatures(mraidContext);
		for (FEATURES key : FEATURES.values()) {
			String stringKey = getFeatureName(key);
			adWebView.injectJavaScript("mraid.setSupports(\"" + stringKey + "\", "
					+ deviceFeatures.isFeatureSupported(key) + ");");
		}

	}

	/**
	 * Only portrait and reverse-portrait map to PORTRAIT; every other value, including unspecified
	 * or sensor orientations, maps to LANDSCAPE.
	 */
	public WSMraid.FORCE_ORIENTATION_PROPERTIES convertAndroidOrientationValueIntoMraidOrientation(int androidOrientation) {
		if (androidOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || androidOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
			return FORCE_ORIENTATION_PROPERTIES.PORTRAIT;
		}
		return FORCE_ORIENTATION_PROPERTIES.LANDSCAPE;
	}

}

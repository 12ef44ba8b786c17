package com.bellemex.internal.entity;

import android.content.Context;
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

/**
 * Bridges native ad state to the mraid object inside the web view by injecting JavaScript calls,
 * and keeps the ad state, expand state, placement type and the parsed expand, resize and
 * orientation property lists.
 */
public class WSMraid {
	//MRAID constants
	public enum FEATURES {SMS,PHONE,CALENDAR,STORE_PICTURE,INLINE_VIDEO}; 
	/**
	 * Constant names are lowercased and sent to JavaScript as they are, so renaming a constant
	 * changes the string the ad receives, for example EXPANDED becomes "expanded".
	 */
	public enum STATES {LOADING,DEFAULT,EXPANDED,RESIZED,HIDDEN}; 
	public enum EXPAND_STATES {NONE,WITH_URL,WITHOUT_URL};   
	public enum EVENTS {READY,ERROR,STATE_CHANGE,VIEWABLE_CHANGE,
						CALENDAR_EVENT_ADDED,PICTURE_ADDED,SIZE_CHANGE}; 
	public enum PLACEMENT_TYPES {INLINE,INTERSTITIAL}; 
	public enum FORCE_ORIENTATION_PROPERTIES {PORTRAIT, LANDSCAPE, NONE};
	public enum ORIENTATION_PROPERTIES {ALLOW_ORIENTATION_CHANGE, FORCE_ORIENTATION};
	public enum EXPAND_PROPERTIES {WIDTH, HEIGHT, USE_CUSTOM_CLOSE, IS_MODAL};
	public enum RESIZE_PROPERTIES {WIDTH, HEIGHT, CUSTOM_CLOSE_POSITION, OFFSET_X, OFFSET_Y, ALLOW_OFF_SCREEN};	
	public enum RESIZE_CUSTOM_CLOSE_POSITION {TOP_LEFT, TOP_RIGHT, TOP_CENTER, CENTER, BOTTOM_LEFT, BOTTOM_RIGHT, BOTTOM_CENTER};	
	public enum CURRENT_POSITION {X, Y, WIDTH, HEIGHT};
	public enum MAX_SIZE {WIDTH, HEIGHT};
	public enum DEFAULT_POSITION {X, Y, WIDTH, HEIGHT};
	public enum SCREEN_SIZE {WIDTH, HEIGHT}; 	
	public enum CALENDAR_EVENT_PARAMETERS {DESCRIPTION, LOCATION, SUMMARY, START, END, REMINDER, STATUS, FREEBUSY, RECURRENCE};
	
	//Member variables
	private PLACEMENT_TYPES adPlacementType = PLACEMENT_TYPES.INLINE;	
	/**
	 * Starts as LOADING and only moves to DEFAULT once fireReadyEvent runs.
	 */
	private STATES adState = STATES.LOADING;	
	private EXPAND_STATES adExpandState = EXPAND_STATES.NONE;		
	private WSWebView adWebView;
	private DeviceFeatures deviceFeatures;
	private Context mraidContext;
	/**
	 * Each property list stays null until its setter first parses successfully, so getters can
	 * return null.
	 */
	private List<NameValuePair> orientationProperties = null;
	/**
	 * Each property group has its own lock, so expand, resize and orientation calls never block
	 * one another.
	 */
	private final Object orientationSyncObject = new Object();
	private List<NameValuePair> expandProperties = null;
	private final Object expandSyncObject = new Object();           
	private List<NameValuePair> resizeProperties = null;
	private final Object resizeSyncObject = new Object();			
	
	//Constructor
	public WSMraid(Context context,WSWebView webView)
    {
		mraidContext = context;
		adWebView = webView;
    }	
	
	//MRAID helper Methods Start ---------------------------------------------------------------------------------------------------------------




    public STATES getState(){
        synchronized(this){
            return adState;
        }
    }
       
    /**
     * Set Ad state on mraid
     * @param state
     */
    public synchronized void setState(STATES state){
        // JavaScript is only told about a real change, but the field is assigned either way.
        if(adState != state){
            adWebView.injectJavaScript("mraid.setState('"+ state.toString().toLowerCase() +"')");
        }
        synchronized(this){
            adState = state;
        }
    }
   
    /**
     * Get ads expand state.
     */
    public synchronized EXPAND_STATES getExpandState(){
        return adExpandState;
    }
   
    /**
     * Set ad expand state.
     */
    public synchronized void setExpandState(EXPAND_STATES state){
        adExpandState = state;       
    }   
    
    /**
     * Fire the size change event with the ad size converted to mraid points
     * @param width
     * @param height
     */
    public void fireSizeChangeEvent(int width, int height){
    	// The width and height arrive in device pixels and are converted to mraid points before
    	// they reach JavaScript.
    	width = IOUtils.convertDevicePixelToMraidPoint(width,mraidContext);
    	height = IOUtils.convertDevicePixelToMraidPoint(height,mraidContext);
		adWebView.injectJavaScript("mraid.fireSizeChangeEvent("+width+", "+height+");");
	}

    /**
     * Set webview state to viewable and the Ad state to default (mraid mode).
     */
	public void fireReadyEvent(){
		// The viewable flag and the DEFAULT state are injected before the ready event, so ready
		// handlers already see both.
		setViewable(true);
		setState(STATES.DEFAULT);
		String eventName = getEventName(EVENTS.READY);
		adWebView.injectJavaScript("mraid.fireEvent('" + eventName + "');");
	}
	
	/**
	 * Set what error occurred and what function triggered the error.  
	 * @param message
	 * @param action
	 */
	public void fireErrorEvent(String message, String action){
		adWebView.injectJavaScript("mraid.fireErrorEvent('" + StringEscapeUtils.escapeJavaScript(message) + "', '"
				+ StringEscapeUtils.escapeJavaScript(action) + "');");
	}
	
	//Fire methods start
		
	/**
	 * mraidJavascript functions without parameters
	 * @param eventName function name
	 */
	public void fireMraidEvent(String eventName){
		adWebView.injectJavaScript("mraid."+eventName+"();");
	}
	
	/**
	 * mraidJavascript functions with string data
	 * @param eventName function name
	 */	
	public void fireMraidEvent(String eventName, String eventData){
	    //Escape backslashes and inverted commas so that the eventData can be used as text  
	    eventData = eventData.replace("\\", "\\\\").replace("'", "\\'");
		// Backslashes are doubled before quotes are escaped, because the other order would double
		// the backslash added in front of each quote. For example, it's becomes it\'s.
		adWebView.injectJavaScript("mraid."+eventName+"('"+eventData+"');");
	}

	
	/**
	 * mraidJavascript functions with float data
	 * @param eventName function name
	 */	
	public void fireMraidEvent(String eventName, float eventData){
		adWebView.injectJavaScript("mraid."+eventName+"("+eventData+");");
	}

	/**
	 * mraidJavascript functions with multiple parameters
	 * @param eventName function name
	 */	
	public void fireMraidEvent(String eventName, List<String> eventDatas){
		// Nothing is injected for a blank function name or a null list.
		if (StringUtils.isBlank(eventName) || eventDatas == null) {
			return;
		}
		// Each item ends up escaped, single-quoted and comma-separated, so ["a","b"] gives 'a' , 'b'.
		// An empty list joins to a blank string and is dropped.
		List<String> escapedDatas = new ArrayList<String>();
		for (String eventData : eventDatas) {
			escapedDatas.add(StringEscapeUtils.escapeJavaScript(eventData));
		}
		String evetnDataString = TextUtils.join("' , '", escapedDatas);
		if (StringUtils.isBlank(evetnDataString)) {
			return;
		}
		evetnDataString = "'"+evetnDataString+"'";
		adWebView.injectJavaScript("mraid."+eventName+"("+evetnDataString+");");
	}
	//Fire methods end
	
    //Set properties Methods Start
    /**
     * Set Expand properties in mraid by parsing a String with format =>"width=200&height=300&useCustomClose=true&isModal=true" to a List.
     * @param properties
     */
	public void setExpandProperties(String properties){
		synchronized(expandSyncObject) {
			try{
				// The fixed scheme and host only make the string a valid URI, so its query can be
				// split into name-value pairs and decoded as UTF-8. For example,
				// "width=200&height=300" becomes width=200 and height=300. If parsing throws, the
				// previous list is kept.
				URI mraidExpandProperties = new URI("http://expand.properties?"+properties);
				expandProperties = URLEncodedUtils.parse(mraidExpandProperties, "UTF-8");
			}catch(Exception e){}
		}
	}
	
    /**
     * Set Resize properties in mraid by parsing a String with format =>"width=200&height=300&customClosePosition=top-right&offsetX=50&offsetY=50&allowOffscreen=true" to a List
     * @param properties
     */		
	public void setResizeProperties(String properties){
		synchronized(resizeSyncObject) {
			try{
				URI mraidResizeProperties = new URI("http://resize.properties?"+properties);
				resizeProperties = URLEncodedUtils.parse(mraidResizeProperties, "UTF-8");
			}catch(Exception e){}
		}
	}
	
    /**
     * Set Orientation properties in mraid by parsing a String with format =>"allowOrientationChange=true&forceOrientation=portrait" to a List
     * @param properties
     */	
	public void setOrientationProperties(String properties){
		synchronized(orientationSyncObject) {
			try{
				URI mraidChangeOrientationProperties = new URI("http://orientation.properties?"+properties);
				orientationProperties = URLEncodedUtils.parse(mraidChangeOrientationProperties, "UTF-8");
			}catch(Exception e){}
		}
	}
	
	/**
	 * Get the current Expand object properties.
	 * @return
	 */
	public List<NameValuePair> getExpandProperties(){
		synchronized(expandSyncObject) {
			// The stored list itself is returned, so the lock covers only reading the reference.
			return expandProperties;
		}
	}
	
	/**
	 * Get the current Resize object properties.
	 * @return
	 */
	public List<NameValuePair> getResizeProperties(){
		synchronized(resizeSyncObject) {
			return resizeProperties;
		}
	}
	
	/**
	 * Get the current Orientation object properties.
	 * @return
	 */
	public List<NameValuePair> getOrientationProperties(){
		synchronized(orientationSyncObject) {
			return orientationProperties;
		}
	}
	//Set properties Methods End

	/**
	 * Get Mraid version.
	 * @return
	 */
	public String getVersion(){
		return "2.0";
	}
	
	/**
	 * Fire the viewable change event on mraid 
	 * @param isViewable
	 */
	public void onViewableChange(Boolean isViewable){
	    //viewable
        String value = isViewable.toString();
	    // The flag is sent as the quoted string 'true' or 'false', not as a JavaScript boolean.
	    adWebView.injectJavaScript("mraid.fireChangeEvent('" + getEventName((EVENTS.VIEWABLE_CHANGE)) + "', '"+ value +"')");
	}	
	
	/**
     * Set webview viewable state on mraid 
	 * @param isViewable
	 */
    public void setViewable(Boolean isViewable){
        //viewable
        String value = isViewable.toString();
        adWebView.injectJavaScript("mraid.setViewable('" + value +"')");
    }	
	
	/**
	 * The ad uses custom close
	 * @param isCustomClose
	 */
	public void useCustomClose(Boolean isCustomClose){
		adWebView.injectJavaScript("mraid.useCustomClose(" + isCustomClose + ");");
	}	
	
	/**
	 * The type of the ad
	 * @param type
	 */
	public void setPlacementType(PLACEMENT_TYPES type){
		adPlacementType = type;
	}		

	/**
	 * Return placement Type
	 * @return
	 */
	public PLACEMENT_TYPES getPlacementType(){
		return adPlacementType;
	}
	
    /**
     * READY maps to "ready". Multi-word events need an explicit camelCase name here, because the
     * default only lowercases.
     */
    private String getEventName(EVENTS event){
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
     * Multi-word properties are mapped to their camelCase keys, and single words such as WIDTH
     * just become "width".
     */
    synchronized public static String getResizePropertiesName(RESIZE_PROPERTIES property) {
        switch (property) {
            case CUSTOM_CLOSE_POSITION:
                return "customClosePosition";
            case OFFSET_X:
                return "offsetX";
            case OFFSET_Y:
                return "offsetY";
            case ALLOW_OFF_SCREEN:
                return "allowOffscreen"; 
               
               
            default:
                return property.toString().toLowerCase();            
        }
    }
    
    /**
     * Get ResizeCustomClosePosition by name.
     * @param positionName
     * @return
     */
    synchronized public static RESIZE_CUSTOM_CLOSE_POSITION getResizeCustomClosePositionByName(String positionName){
        // Matching is exact and case-sensitive against the hyphenated name, so "top-right" matches
        // and "Top-Right" does not. A null or unknown name falls back to TOP_RIGHT.
        if(positionName != null){
            RESIZE_CUSTOM_CLOSE_POSITION[] positions = RESIZE_CUSTOM_CLOSE_POSITION.values();
            for (RESIZE_CUSTOM_CLOSE_POSITION position : positions) {
                if(getResizeCustomClosePositionName(position).equals(positionName)){
                    return position;
                }
            }
        }
        return RESIZE_CUSTOM_CLOSE_POSITION.TOP_RIGHT;
    }    
    
    /**
     * Get ResizeCustomClosePosition name.
     * @param position
     * @return
     */
    synchronized public static String getResizeCustomClosePositionName(RESIZE_CUSTOM_CLOSE_POSITION position) {
    	// Underscores become hyphens, so TOP_LEFT becomes "top-left".
    	return position.toString().toLowerCase().replace("_","-");       
    }    
    
    synchronized public static String getForceOrientationPropertiesName(FORCE_ORIENTATION_PROPERTIES property) {
        return property.toString().toLowerCase();    
    }
    
    synchronized public static String getOrientationPropertiesName(ORIENTATION_PROPERTIES property) {
        String params;
        switch (property) {
            case ALLOW_ORIENTATION_CHANGE:
                params = "allowOrientationChange";
                break;
            case FORCE_ORIENTATION:
                params = "forceOrientation";
                break;
                
            default:
                params = property.toString().toLowerCase();
                break;                
        }
        return params;
    }
    
    synchronized public static FORCE_ORIENTATION_PROPERTIES getForceOrientationPropertiesByName(String name) {
        // Matching is exact and case-sensitive. A null or unknown name falls back to NONE.
        if(name != null){
            FORCE_ORIENTATION_PROPERTIES[] properties = FORCE_ORIENTATION_PROPERTIES.values();
            for (FORCE_ORIENTATION_PROPERTIES property : properties) {
                if(getForceOrientationPropertiesName(property).equals(name)){
                    return property;
                }
            }
        }
        return FORCE_ORIENTATION_PROPERTIES.NONE;      
    }    
    
    synchronized public static String getCalendarEventParametersName(CALENDAR_EVENT_PARAMETERS property) {
        return property.toString().toLowerCase();
    }
    
    synchronized public static String getFeatureName(FEATURES feature) {
        switch (feature) {
            case STORE_PICTURE:
                return "storePicture";
                
            case INLINE_VIDEO:
                return "inlineVideo";
                
            // The PHONE feature is reported to JavaScript as "tel", not "phone".
            case PHONE:
                return "tel";
                
            default:
                return feature.toString().toLowerCase();
        }
    }
    
    /**
     * Synchronized setDeviceFeatures
     */
    synchronized public void setDeviceFeatures() {
    	// A new DeviceFeatures is built on every call, and one setSupports call is injected for
    	// every FEATURES constant, so any added constant is reported too.
    	deviceFeatures = new DeviceFeatures(mraidContext);
        FEATURES[] features = FEATURES.values();
        for (FEATURES feature : features) {
            String featureName = getFeatureName(feature);
            adWebView.injectJavaScript("mraid.setSupports(\"" + featureName + "\", " + deviceFeatures.isFeatureSupported(feature) + ");");
        }
    }
    
    synchronized public static String getScreenSizeName(SCREEN_SIZE screenProperty) {
        return screenProperty.toString().toLowerCase();
    }   
    
    synchronized public static String getMaxSizeName(MAX_SIZE sizeProperty) {
        return sizeProperty.toString().toLowerCase();
    } 
    
    synchronized public static String getDefaultPositionName(DEFAULT_POSITION positionProperty) {
        return positionProperty.toString().toLowerCase();
    }
    
    synchronized public static String getCurrentPositionName(CURRENT_POSITION positionProperty) {
        return positionProperty.toString().toLowerCase();
    }

    
	//MRAID helper Methods End ---------------------------------------------------------------------------------------------------------------
}

/*
 * Serves the device's last known location to the remote side through a static "location" method on
 * "wisp.device.locationProvider". It never requests a fresh fix and only reads cached locations.
 * It tries GPS, then the network provider, then the best enabled coarse provider. It answers with
 * a map of numbers, which is empty when no location is known.
 */
package com.bellemex.adframework.device;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import com.bellemex.wisper.classrepresentation.CallBlock;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;

import java.util.HashMap;

public class LocationProvider
{
	public static WisperClassModel registerRpcClass()
	{
		WisperClassModel wisperClassModel = 
				new WisperClassModel(LocationProvider.class, "wisp.device.locationProvider");

		WisperMethod locationRetriever = 
				new WisperMethod("location", new LocationRetrieverBlock());

		wisperClassModel.addStaticMethod(locationRetriever);

		return wisperClassModel;
	}

	private static class LocationRetrieverBlock implements CallBlock
	{
		@Override
		public void perform(RemoteObjectController remoteObjectController, WisperInstanceModel model, WisperMethod method, Request request)
		{
			// loc stays null, and the map stays empty, unless some provider returns a cached fix.
			Location loc = null;
			 HashMap<String, Number> locationMap = new HashMap<String, Number>();
			
			Context context = (Context) remoteObjectController.getExtra("context");
			
		    LocationManager locationManager = (LocationManager)
		            context.getSystemService(Context.LOCATION_SERVICE);
		 
		    if(locationManager != null)
		    {
			    // getting GPS status
			    boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			 
			    // getting network status
			    boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			 
			    String provider = null;
			    
			    // GPS is tried first. The network provider is consulted only if GPS gave no fix
			    // and the network provider is enabled.
			    if (isGPSEnabled) 
			    {
			    	loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			    	provider = LocationManager.GPS_PROVIDER;
			    }
			    
			    if (loc == null && isNetworkEnabled) 
			    {
				    loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			    	provider = LocationManager.NETWORK_PROVIDER;
			    }
			    
			    // The criteria fallback runs only when neither GPS nor network is enabled.
			    // provider is set as soon as either one is tried, even if that provider's cached
			    // fix was null.
			    if( provider == null )
			    {
			    	Criteria criteria = new Criteria();
	            	criteria.setAccuracy(Criteria.ACCURACY_COARSE);
	            	criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
	            	// With enabledOnly set to true, getBestProvider returns an enabled provider
	            	// that fits the coarse criteria, or null if none exists.
	            	provider = locationManager.getBestProvider(criteria, true);
	            	if (provider != null)
	            	{
	            		loc = locationManager.getLastKnownLocation(provider);
	            	}
	            }
		    }
		    
		    if (loc != null)
		    {
		    	// The map values are boxed as follows: doubles for latitude, longitude and
		    	// altitude, floats for accuracy and speed, and a long for the timestamp in
		    	// milliseconds since the epoch.
		    	locationMap.put("latitude", loc.getLatitude());
				locationMap.put("longitude", loc.getLongitude());
				locationMap.put("altitude", loc.getAltitude());
				locationMap.put("horizontalAccuracy", loc.getAccuracy());
				locationMap.put("timestamp", loc.getTime());
				locationMap.put("speed", loc.getSpeed());
		    }
		    
			// Answers through the request's response block with a null error, even when the map is
			// empty.
			Response response = new Response(request);
			response.setResult(locationMap);
	        request.getResponseBlock().perform(response, null);
		}
	}
}

/*
 * Publishes network facts to the remote side as static methods on
 * "wisp.device.network.properties". These cover the connection type, the mobile country and
 * network codes, the connected Wi-Fi network and the networks from the last Wi-Fi scan. Each call
 * block reads the Context from the controller's "context" extra, queries a system service and
 * answers synchronously through the request's response block with a null error. MCC and MNC both
 * come from getNetworkAndCountryCode, which splits the SIM operator code or, failing that, the
 * network operator code.
 */
package com.bellemex.adframework.device;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.bellemex.wisper.base.WisperObject;
import com.bellemex.wisper.classrepresentation.CallBlock;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NetworkProperties extends WisperObject
{
	/**
	 * These keys index the map built by getNetworkAndCountryCode. MCC_LENGTH is the number of
	 * leading digits that form the country code.
	 */
	private static final String MNC = "MNC";
	private static final String MCC = "MCC";
	private static final int MCC_LENGTH = 3;

	public static WisperClassModel registerRpcClass()
	{
		WisperClassModel wisperClassModel = 
				new WisperClassModel(NetworkProperties.class, "wisp.device.network.properties");

		WisperMethod connectionTypeRetriever = 
				new WisperMethod("connectionType", new ConnectionTypeRetrieveCallBlock());

		wisperClassModel.addStaticMethod(connectionTypeRetriever);

		WisperMethod mncCodeRetriever =
				new WisperMethod("mnc", new MNCCodeRetrieveBlock());

		wisperClassModel.addStaticMethod(mncCodeRetriever);

		WisperMethod mccCodeRetriever =
				new WisperMethod("mcc", new MCCCodeRetrieveBlock());

		wisperClassModel.addStaticMethod(mccCodeRetriever);

		WisperMethod connectedWifiRetriever =
				new WisperMethod("connectedWifi", new ConnectedWifiRetrieveBlock());

		wisperClassModel.addStaticMethod(connectedWifiRetriever);

		WisperMethod neighbouringWifisRetriever =
				new WisperMethod("wifis", new NeighbouringWifisRetrieveBlock());

		wisperClassModel.addStaticMethod(neighbouringWifisRetriever);

		return wisperClassModel;
	}

	private static class ConnectionTypeRetrieveCallBlock implements CallBlock
	{
		@Override
		public void perform(RemoteObjectController remoteObjectController, WisperInstanceModel model, WisperMethod method, Request request)
		{
			Context context = (Context) remoteObjectController.getExtra("context");

			// Delegates to ConnectionType, so the answer is one of its constant names or
			// "undetermined".
			String connectionType = ConnectionType.getConnectionTypeName(context);
			Response response = new Response(request);
			response.setResult(connectionType);
			request.getResponseBlock().perform(response, null);
		}
	}

	private static class MNCCodeRetrieveBlock implements CallBlock
	{
		@Override
		public void perform(RemoteObjectController remoteObjectController, WisperInstanceModel model, WisperMethod method, Request request)
		{
			Context context = (Context) remoteObjectController.getExtra("context");
			TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

			HashMap<String, String> simHashMap = getNetworkAndCountryCode(telephonyManager);
			String mnc = "";
			// The map has no MNC entry when neither operator code is longer than three characters.
			// In that case the answer is an empty string.
			if (simHashMap.get(MNC) != null)
			{
				mnc = simHashMap.get(MNC);
			}
			Response response = new Response(request);
			response.setResult(mnc);
			request.getResponseBlock().perform(response, null);
		}
	}

	private static class MCCCodeRetrieveBlock implements CallBlock
	{
		@Override
		public void perform(RemoteObjectController remoteObjectController, WisperInstanceModel model, WisperMethod method, Request request)
		{
			Context context = (Context) remoteObjectController.getExtra("context");
			TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

			HashMap<String, String> simHashMap = getNetworkAndCountryCode(telephonyManager);
			String mcc = "";
			// As with MNC, a missing MCC entry is answered with an empty string.
			if(simHashMap.get(MCC) != null)
			{
				mcc = simHashMap.get(MCC);
			}
			Response response = new Response(request);
			response.setResult(mcc);
			request.getResponseBlock().perform(response, null);
		}
	}

	private static class ConnectedWifiRetrieveBlock implements CallBlock
	{
		@Override
		public void perform(RemoteObjectController remoteObjectController, WisperInstanceModel model, WisperMethod method, Request request)
		{
			Context context = (Context) remoteObjectController.getExtra("context");
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

			// Android wraps a UTF-8 SSID in double quotes, and the quotes are stripped when the
			// map is filled. For example, "\"home\"" becomes "home". replaceAll also removes any
			// quote characters inside the name.
			String ssid = wifiManager.getConnectionInfo().getSSID();
			String bssid = wifiManager.getConnectionInfo().getBSSID();

			Response response = new Response(request);
			HashMap<String, String> wifi = new HashMap<String, String>();
			wifi.put("ssid", ssid.replaceAll("\"", ""));
			wifi.put("bssid", bssid);
			response.setResult(wifi);
			request.getResponseBlock().perform(response, null);
		}
	}

	private static class NeighbouringWifisRetrieveBlock implements CallBlock
	{
		@Override
		public void perform(RemoteObjectController remoteObjectController, WisperInstanceModel model, WisperMethod method, Request request)
		{
			Context context = (Context) remoteObjectController.getExtra("context");
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			// getScanResults returns the results of the most recent scan, and this method does not
			// start a new one. The list can therefore be stale or empty, and an empty list yields
			// an empty array.
			List<ScanResult> results = wifiManager.getScanResults();
			ArrayList<HashMap<String, String>> wifis = new ArrayList<HashMap<String,String>>();
			for(ScanResult result : results)
			{
				HashMap<String, String> wifi = new HashMap<String, String>();
				// Each scan result becomes a map with ssid, stripped of quotes as for the
				// connected network, and bssid unchanged.
				wifi.put("ssid", result.SSID.replaceAll("\"", ""));
				wifi.put("bssid", result.BSSID);
				wifis.add(wifi);
			}
			Response response = new Response(request);
			response.setResult(wifis);
			request.getResponseBlock().perform(response, null);
		}
	}

	/**
	 * Splits an operator code into the first three characters as MCC and the rest as MNC. For
	 * example, "123456" gives MCC "123" and MNC "456". The SIM operator is tried first. If its
	 * code is three characters or fewer, for example empty with no SIM, the registered network
	 * operator is used. If that is also too short, the map is returned empty.
	 */
	private static HashMap<String, String> getNetworkAndCountryCode(TelephonyManager telephonyManager)
	{
		String networkOperatorCode = telephonyManager.getSimOperator();
		HashMap<String,String> simOperatorHashMap = new HashMap<String,String>();
		// The test is strictly greater than MCC_LENGTH, so a three-character code with no MNC part
		// is not split.
		if (networkOperatorCode.length() > MCC_LENGTH)
		{
			simOperatorHashMap.put(MCC, networkOperatorCode.substring(0, MCC_LENGTH));
			simOperatorHashMap.put(MNC, networkOperatorCode.substring(MCC_LENGTH));
		}
		else
		{
			networkOperatorCode = telephonyManager.getNetworkOperator();
			if(networkOperatorCode.length() > MCC_LENGTH)
			{
				simOperatorHashMap.put(MCC, networkOperatorCode.substring(0, MCC_LENGTH));
				simOperatorHashMap.put(MNC, networkOperatorCode.substring(MCC_LENGTH));
			}
		}
		return simOperatorHashMap;
	}
}

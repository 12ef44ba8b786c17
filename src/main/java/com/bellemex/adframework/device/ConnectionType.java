/*
 * Turns the active network into a short lowercase name such as "wifi" or "lte".
 * getConnectionTypeName asks ConnectivityManager for the active network. It maps Wi-Fi, Bluetooth,
 * Ethernet and WiMAX types directly. For any mobile type it passes the radio subtype to
 * getMobileNetworkSubTypeName. No active network, or any unlisted type or subtype, yields
 * "undetermined".
 */
package com.bellemex.adframework.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class ConnectionType
{
	/**
	 * These strings are the values callers receive. NetworkProperties returns them to the remote
	 * side as the connection type.
	 */
	public static final String CONNECTION_TYPE_WIFI = "wifi";
	public static final String CONNECTION_TYPE_BLUETOOTH = "bluetooth";
	public static final String CONNECTION_TYPE_ETHERNET= "ethernet";
	public static final String CONNECTION_TYPE_WIMAX = "wimax";
	public static final String CONNECTION_TYPE_MOBILE_GPRS = "gprs";
	public static final String CONNECTION_TYPE_MOBILE_EDGE = "edge";
	public static final String CONNECTION_TYPE_MOBILE_UMTS = "umts";
	public static final String CONNECTION_TYPE_MOBILE_HSDPA = "hsdpa";
	public static final String CONNECTION_TYPE_MOBILE_HSUPA = "hsupa";
	public static final String CONNECTION_TYPE_MOBILE_HSPA = "hspa";
	public static final String CONNECTION_TYPE_MOBILE_CDMA = "cdma";
	public static final String CONNECTION_TYPE_MOBILE_EVDO_0 = "cdmaevdorev0";
	public static final String CONNECTION_TYPE_MOBILE_EVDO_A = "cdmaevdoreva";
	public static final String CONNECTION_TYPE_MOBILE_EVDO_B = "cdmaevdorevb";
	public static final String CONNECTION_TYPE_MOBILE_1xRTT = "cdma1xrtt";
	public static final String CONNECTION_TYPE_MOBILE_LTE = "lte";
	public static final String CONNECTION_TYPE_MOBILE_EHRPD = "ehrpd";
	public static final String CONNECTION_TYPE_MOBILE_IDEN = "iden";
	public static final String CONNECTION_TYPE_MOBILE_HSPAP = "hspap";

	public static String getConnectionTypeName(Context context)
	{
		NetworkInfo ni = getNetworkInfo(context);

		// getActiveNetworkInfo returns null when no network is active, for example in airplane
		// mode.
		if(ni == null) 
		{
			return "undetermined";
		}

		// Every branch of the switch below overwrites this value.
		String typeName = "";

		switch(ni.getType())
		{
		case ConnectivityManager.TYPE_WIFI:
			typeName = CONNECTION_TYPE_WIFI;
			break;

		case ConnectivityManager.TYPE_BLUETOOTH:
			typeName = CONNECTION_TYPE_BLUETOOTH;
			break;

		case ConnectivityManager.TYPE_ETHERNET:
			typeName = CONNECTION_TYPE_ETHERNET;
			break;

		case ConnectivityManager.TYPE_WIMAX:
			typeName = CONNECTION_TYPE_WIMAX;
			break;

		// All mobile network types share the cellular radio, so the name comes from the subtype
		// rather than the type. For example, TYPE_MOBILE_HIPRI with subtype NETWORK_TYPE_LTE
		// yields "lte".
		case ConnectivityManager.TYPE_MOBILE_SUPL:
		case ConnectivityManager.TYPE_MOBILE_MMS:
		case ConnectivityManager.TYPE_MOBILE_HIPRI:
		case ConnectivityManager.TYPE_MOBILE_DUN:
		case ConnectivityManager.TYPE_MOBILE:
			typeName = getMobileNetworkSubTypeName(ni.getSubtype());
			break;

		default:
			typeName = "undetermined";
		}

		return typeName;
	}

	private static NetworkInfo getNetworkInfo(Context context) 
	{
		// Requires a Context whose CONNECTIVITY_SERVICE lookup returns a ConnectivityManager.
		ConnectivityManager cm =
				(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	/**
	 * Maps a TelephonyManager network subtype to the matching constant above. For example,
	 * NETWORK_TYPE_HSPAP gives "hspap". Subtypes not listed, such as NETWORK_TYPE_UNKNOWN or newer
	 * radio types, give "undetermined".
	 */
	private static String getMobileNetworkSubTypeName(int subType)
	{
		String typeName = "";

		switch (subType)
		{
		case TelephonyManager.NETWORK_TYPE_UMTS:
			typeName = CONNECTION_TYPE_MOBILE_UMTS;
			break;

		case TelephonyManager.NETWORK_TYPE_EDGE:
			typeName = CONNECTION_TYPE_MOBILE_EDGE;
			break;

		case TelephonyManager.NETWORK_TYPE_GPRS:
			typeName = CONNECTION_TYPE_MOBILE_GPRS;
			break;

		case TelephonyManager.NETWORK_TYPE_CDMA:
			typeName = CONNECTION_TYPE_MOBILE_CDMA;
			break;

		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			typeName = CONNECTION_TYPE_MOBILE_EVDO_0;
			break;

		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			typeName = CONNECTION_TYPE_MOBILE_EVDO_A;
			break;

		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			typeName = CONNECTION_TYPE_MOBILE_EVDO_B;
			break;

		case TelephonyManager.NETWORK_TYPE_HSDPA:
			typeName = CONNECTION_TYPE_MOBILE_HSDPA;
			break;

		case TelephonyManager.NETWORK_TYPE_HSPA:
			typeName = CONNECTION_TYPE_MOBILE_HSPA;
			break;

		case TelephonyManager.NETWORK_TYPE_HSUPA:
			typeName = CONNECTION_TYPE_MOBILE_HSUPA;
			break;

		case TelephonyManager.NETWORK_TYPE_1xRTT:
			typeName = CONNECTION_TYPE_MOBILE_1xRTT;
			break;

		case TelephonyManager.NETWORK_TYPE_EHRPD:
			typeName = CONNECTION_TYPE_MOBILE_EHRPD;
			break;

		case TelephonyManager.NETWORK_TYPE_HSPAP:
			typeName = CONNECTION_TYPE_MOBILE_HSPAP;
			break;

		case TelephonyManager.NETWORK_TYPE_IDEN:
			typeName = CONNECTION_TYPE_MOBILE_IDEN;
			break;

		case TelephonyManager.NETWORK_TYPE_LTE:
			typeName = CONNECTION_TYPE_MOBILE_LTE;
			break;

		default:
			typeName = "undetermined";
		}

		return typeName;
	}
}

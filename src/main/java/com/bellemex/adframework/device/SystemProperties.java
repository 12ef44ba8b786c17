/*
 * Exposes device, build and display facts to the remote side of a Wisper bridge under the map name
 * "wisp.device.system.properties". registerRpcClass builds a class model with two kinds of static
 * methods. Some only name one of the plain getters here by its Java name and take no parameters.
 * Others carry a CallBlock that answers the Request itself through the request's response block.
 * The screen and advertising-id blocks need the Android Context that the RemoteObjectController
 * holds under the extra "context". No state is kept, so every answer is read fresh on each call.
 */
package com.bellemex.adframework.device;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.bellemex.wisper.base.WisperObject;
import com.bellemex.wisper.classrepresentation.CallBlock;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;
import com.bellemex.wisper.messagetype.error.ErrorDomain;
import com.bellemex.wisper.messagetype.error.RPCErrorMessage;
import com.bellemex.wisper.messagetype.error.RPCErrorMessageBuilder;
import com.bellemex.wisper.utils.StringUtils;

import java.util.HashMap;
import java.util.Locale;

public class SystemProperties extends WisperObject
{

	public static String getManufacturer(){
		return Build.MANUFACTURER;
	}

	public static String getPlatform(){
		// A fixed string; unlike the other getters it reads nothing from Build.
		return "Android";
	}

	public static String getModel(){
		return Build.MODEL;
	}

	public static String getOsVersion(){
		return Build.VERSION.RELEASE;
	}

	public static String getSdkVersion(){
		// SDK_INT is an int, so it is turned into text to match the other string getters; for
		// example, 21 becomes "21".
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	public static String getCodeName(){
		return Build.VERSION.CODENAME;
	}

	public static String getProductName(){
		return Build.PRODUCT;
	}

	public static String getSerialNumber(){
		return Build.SERIAL;
	}

	/**
	 * The annotation only quiets the lint check. The runtime test below is what keeps older
	 * devices from reading SUPPORTED_ABIS, which exists only from API 21.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static String[] getArchitectures(){
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
			return Build.SUPPORTED_ABIS;
		}
		// On devices below API 21 the remote "architectures" call receives null rather than an
		// empty array.
		return null;
	}

	public static String getLocale(){
		// Locale.toString gives forms such as "en_US", joining language and country with an
		// underscore.
		return Locale.getDefault().toString();
	}

	public static WisperClassModel registerRpcClass() {
		// The map name is the identifier remote calls address; the Java class is what the static
		// entries below are resolved against.
		WisperClassModel rpcClassModel = new WisperClassModel(SystemProperties.class, "wisp.device.system.properties");

		WisperMethod screenSizeFunction = new WisperMethod("screenSize", new CallBlock() {
			@Override
			public void perform(RemoteObjectController connectedObjectsRegistry, WisperInstanceModel wisperInstance, WisperMethod method, final Request request) {
				// The controller must have been given a Context under "context". Otherwise the
				// cast yields null and getSystemService throws a NullPointerException.
				Context context = (Context) connectedObjectsRegistry.getExtra("context");
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				Point size = new Point();
				// getSize fills the point with the default display's pixel size, so the reply is a
				// map such as {"width": 1080, "height": 1920}.
				display.getSize(size);
				Response response = new Response(request);
				HashMap<String, Integer> result = new HashMap<String, Integer>();
				result.put("width", size.x);
				result.put("height", size.y);
				response.setResult(result);
				// The reply is sent at once, on the thread that invoked this block, with null as
				// the second argument.
				request.getResponseBlock().perform(response, null);
			}
		});

		WisperMethod screenScaleFunction = new WisperMethod("screenScale", new CallBlock() {
			@Override
			public void perform(RemoteObjectController connectedObjectsRegistry, WisperInstanceModel wisperInstance, WisperMethod method, final Request request) {
				Context context = (Context) connectedObjectsRegistry.getExtra("context");
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				DisplayMetrics metrics = new DisplayMetrics();
				display.getMetrics(metrics);
				// density is the pixels-per-dp factor; for example, 3.0 means three physical
				// pixels per density-independent pixel.
				float density = metrics.density;
				Response response = new Response(request);
				response.setResult(density);
				request.getResponseBlock().perform(response, null);
			}
		});

		WisperMethod idfaFunction = new WisperMethod("idfa", new CallBlock() {
			@Override
			public void perform(RemoteObjectController connectedObjectsRegistry, WisperInstanceModel wisperInstance, WisperMethod method, final Request request) {
				Context context = (Context) connectedObjectsRegistry.getExtra("context");
			
				// Nothing is sent in this method itself; the callback sends the reply later, which
				// is why request is final and captured. A null exception means success, and any
				// other outcome becomes an error reply carrying the exception's message.
				AdvertisementIdFetchTask advertisementIdFetchTask = new AdvertisementIdFetchTask(new AdvertisementIdFetchTask.AdvertisementIdFetcherCallback() {
					@Override
					public void didReceiveAdvertisementId(String idfa, Exception exception){
						if (exception == null) {
							Response response = new Response(request);
							response.setResult(idfa);
							request.getResponseBlock().perform(response, null);
						} else {
							sendErrorResponseForRequest(request, exception.getMessage());
						}
					}
				}, context);

				// After execute starts the fetch, perform returns at once, before any response has
				// gone out.
				advertisementIdFetchTask.execute();
				
			}
		});

		rpcClassModel.addStaticMethod(screenSizeFunction);
		rpcClassModel.addStaticMethod(screenScaleFunction);
		rpcClassModel.addStaticMethod(idfaFunction);

		// Each entry pairs a remote name with a Java static method and declares no parameters. For
		// example, remote "manufacturer" invokes getManufacturer.
		rpcClassModel.addStaticMethod(new WisperMethod("manufacturer", "getManufacturer", new WisperParameterType[]{}));
		rpcClassModel.addStaticMethod(new WisperMethod("platform", "getPlatform", new WisperParameterType[]{}));
		rpcClassModel.addStaticMethod(new WisperMethod("model", "getModel", new WisperParameterType[]{}));
		rpcClassModel.addStaticMethod(new WisperMethod("osVersion", "getOsVersion", new WisperParameterType[]{}));

		rpcClassModel.addStaticMethod(new WisperMethod("locale", "getLocale", new WisperParameterType[]{}));
		rpcClassModel.addStaticMethod(new WisperMethod("codeName", "getCodeName", new WisperParameterType[]{}));
		rpcClassModel.addStaticMethod(new WisperMethod("productName", "getProductName", new WisperParameterType[]{}));
		rpcClassModel.addStaticMethod(new WisperMethod("serialNumber", "getSerialNumber", new WisperParameterType[]{}));
		rpcClassModel.addStaticMethod(new WisperMethod("architectures", "getArchitectures", new WisperParameterType[]{}));


		return rpcClassModel;
	}

	/**
	 * Builds an error in the NATIVE domain with code 0, tagged with the request's identifier. When
	 * StringUtils.isBlank judges the message blank, the response is sent with no result set at
	 * all.
	 */
	private static void sendErrorResponseForRequest(Request request, String errorMessage) {
		Response response = request.createResponse();
		if(!StringUtils.isBlank(errorMessage)) {
			RPCErrorMessageBuilder builder = new RPCErrorMessageBuilder(ErrorDomain.NATIVE, 0);
			RPCErrorMessage errorMessageObject = builder
					.withId(request.getIdentifier())
					.withMessage(errorMessage)
					.build();
			response.setResult(errorMessageObject);
		}
		request.getResponseBlock().perform(response, null);
	}
}

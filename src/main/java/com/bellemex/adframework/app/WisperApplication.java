/*
 * Exposes the host Activity to the remote side as "wisp.application". It offers a static appName
 * method, a writable statusBar property, and read-only state and window properties.
 * setRemoteObjectController must run before setStatusBar. It caches the context, read from the
 * controller's "context" extra and cast to an Activity, and wraps that activity's decor view in
 * the WisperRootView served as window.
 */
package com.bellemex.adframework.app;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import com.bellemex.adframework.ui.WisperRootView;
import com.bellemex.wisper.base.WisperObject;
import com.bellemex.wisper.classrepresentation.CallBlock;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.classrepresentation.WisperProperty;
import com.bellemex.wisper.classrepresentation.WisperPropertyAccess;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;

public class WisperApplication extends WisperObject
{
	private boolean statusBar;
	private WisperRootView window;

	private Context context;
	private String appName;

	public static WisperClassModel registerRpcClass()
	{
		WisperClassModel wisperClassModel = 
				new WisperClassModel(WisperApplication.class, "wisp.application");
		
		WisperMethod appNameRetriever = new WisperMethod("appName", new CallBlock()
		{
			public void perform(RemoteObjectController remoteObjectController, WisperInstanceModel classInstance,
					WisperMethod method, Request request)
			{
				// The static block needs no instance, because it takes the context from the
				// controller's extras. It answers at once through the request's response block
				// with a null error.
				Context context = (Context) remoteObjectController.getExtra("context");
				String name = applicationLabel(context);
				Response response = new Response(request);
		        response.setResult(name);
		        request.getResponseBlock().perform(response, null);
			}
		});

		wisperClassModel.addStaticMethod(appNameRetriever);

		// Registers statusBar as readable and writable, with "setStatusBar" given as its setter
		// name and BOOLEAN as its type.
		WisperProperty statusBarAccessor = new WisperProperty("statusBar", 
				WisperPropertyAccess.READ_WRITE, 
				"setStatusBar", 
				WisperParameterType.BOOLEAN);

		wisperClassModel.addProperty(statusBarAccessor);

		// state and window are registered read-only, so they are given an empty setter name.
		WisperProperty stateProperty = new WisperProperty("state", WisperPropertyAccess.READ_ONLY, 
				"", WisperParameterType.STRING);

		wisperClassModel.addProperty(stateProperty);

		WisperProperty windowProperty = new WisperProperty("window", WisperPropertyAccess.READ_ONLY, 
				"", WisperParameterType.INSTANCE);

		wisperClassModel.addProperty(windowProperty);

		return wisperClassModel;
	}

	public boolean getStatusBar() { return statusBar; }

	public void setStatusBar(boolean showStatusBar)
	{
		statusBar = showStatusBar;
		View decorView = ((Activity)context).getWindow().getDecorView();
		ActionBar actionBar = ((Activity)context).getActionBar();
		// When showing, uiOptions stays 0, so applying it to the decor view clears a fullscreen
		// flag set earlier. When hiding, SYSTEM_UI_FLAG_FULLSCREEN is set, and the action bar is
		// hidden only if the activity has one.
		int uiOptions = 0;

		if (showStatusBar) 
		{
			if (actionBar != null) 
			{
				actionBar.show();
			}
		} 
		else 
		{
			uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
			if (actionBar != null) {
				actionBar.hide();
			}
		}

		decorView.setSystemUiVisibility(uiOptions);
	}

	public WisperRootView getWindow() { return window; }
	public void setWindow(WisperRootView _window) { window = _window; }

	public void setRemoteObjectController(RemoteObjectController _remoteObjectController)
	{
		// The controller is stored in the field inherited from WisperObject before its "context"
		// extra is read.
		remoteObjectController = _remoteObjectController;
		context = (Context)remoteObjectController.getExtra("context");
		window = new WisperRootView();
		// Each call builds a new root view around the activity's decor view and replaces the
		// window served so far.
		View decorView = ((Activity)context).getWindow().getDecorView();
		window.setView((ViewGroup) decorView);
	}

	private static String applicationLabel(Context con) 
	{
		// An unknown package name sets ai to null, which makes the returned label "(unknown)".
		Context context=con.getApplicationContext();
		PackageManager pm=context.getPackageManager();
		ApplicationInfo ai;
		try 
		{
			ai=pm.getApplicationInfo(con.getPackageName(), 0);

		}
		catch (PackageManager.NameNotFoundException exception) 
		{
			ai=null;
		} 
		// getApplicationLabel returns a CharSequence, which is cast to String here.
		return (String) (ai!= null ? pm.getApplicationLabel(ai) : "(unknown)");
	}
}

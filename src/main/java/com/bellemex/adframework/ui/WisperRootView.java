/*
 * Backs a remote "wisp.ui.RootView" with an Android ViewGroup and mirrors the remote frame,
 * children and color properties onto it. setRemoteObjectController must run first, because it
 * supplies the Context and creates a FrameLayout when no view was set. Almost every other method
 * touches context or view. Children are held as an array of remote instance identifiers, which
 * setSubViewReferences resolves through the controller to WisperView objects before swapping the
 * Android child views on the main thread. When a child moves to another parent, or this object is
 * destructed, the new children array goes back to the remote side as a "children" instance event.
 */
package com.bellemex.adframework.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bellemex.wisper.base.Wisper;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.classrepresentation.WisperProperty;
import com.bellemex.wisper.classrepresentation.WisperPropertyAccess;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.Event;
import com.bellemex.wisper.messagetype.RPCEventBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class WisperRootView implements Wisper {
	/**
	 * Holds identifier strings, cast at each lookup. It starts empty so the first
	 * setSubViewReferences has nothing to remove.
	 */
	protected Object[] subViewReferences = new Object[] {};
	protected ArrayList<WisperView> subViews;
	protected ViewGroup view;
	protected RemoteObjectController remoteObjectController;
	protected Context context;

	private WisperColor color;
	private Number opacity;
	private boolean userInteractionEnabled;
	/**
	 * The last frame applied; it stays null until setFrame's posted runnable has run, and until
	 * then getFrame returns null.
	 */
	private Rect viewFrame;

	public static WisperClassModel registerRpcClass() {
		WisperClassModel rpcClassModel = new WisperClassModel(
				WisperRootView.class, "wisp.ui.RootView");

		rpcClassModel.addProperty(new WisperProperty("frame",
				WisperPropertyAccess.READ_WRITE, "setFrame",
				WisperParameterType.HASHMAP));
		rpcClassModel.addProperty(new WisperProperty("children",
				WisperPropertyAccess.READ_WRITE, "setSubViewReferences",
				WisperParameterType.ARRAY));
		rpcClassModel.addProperty(new WisperProperty("opacity",
				WisperPropertyAccess.READ_WRITE, "setOpacity",
				WisperParameterType.NUMBER));
		rpcClassModel.addProperty(new WisperProperty("userInteractionEnabled",
				WisperPropertyAccess.READ_WRITE, "setUserInteractionEnabled",
				WisperParameterType.BOOLEAN));
		rpcClassModel.addProperty(new WisperProperty("color",
				WisperPropertyAccess.READ_WRITE, "setColor",
				WisperParameterType.HASHMAP));

		rpcClassModel.addInstanceMethod(new WisperMethod("getAbsolutePosition",
				"getAbsolutePosition", new WisperParameterType[] {}));

		rpcClassModel
				.addInstanceMethod(new WisperMethod("screenshot",
						"captureScreenShot", new WisperParameterType[] {
								WisperParameterType.NUMBER,
								WisperParameterType.NUMBER }));

		return rpcClassModel;
	}

	/**
	 * The map must hold numbers under "width", "height", "x" and "y". A missing key throws a
	 * NullPointerException on the main thread, after this method has already returned.
	 */
	public void setFrame(final HashMap frame) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				WindowManager wm = (WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				int w = size.x;
				int h = size.y;

				System.out.println("Display : " + w + " , " + h);

				int width = ((Number) frame.get("width")).intValue();
				int height = ((Number) frame.get("height")).intValue();
				int x = ((Number) frame.get("x")).intValue();
				int y = ((Number) frame.get("y")).intValue();

				// The frame is stored as corners; for example, x=10, y=20, width=100, height=50
				// gives Rect(10, 20, 110, 70).
				viewFrame = new Rect(x, y, x + width, y + height);

				synchronized (this) {

					// The layout-params class follows the parent's type. Position is applied as a
					// translation, so x and y offset the view from wherever its parent lays it
					// out.
					if (view.getParent() instanceof FrameLayout) {
						FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
								width, height);
						view.setLayoutParams(p);
						view.setTranslationX(x);
						view.setTranslationY(y);
					} else if (view.getParent() instanceof RelativeLayout) {
						RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
								width, height);
						view.setLayoutParams(p);
						view.setTranslationX(x);
						view.setTranslationY(y);
					} else {
						RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
								width, height);
						view.setLayoutParams(p);
						view.setTranslationX(x);
						view.setTranslationY(y);
					}
				}

			}
		};

		// Android views may only be changed on the main thread, so the work is posted and this
		// method returns before the frame is applied.
		runOnMainLooper(r);
	}

	/**
	 * Reverses setFrame's conversion; the example Rect gives back {"x": 10, "y": 20, "width": 100,
	 * "height": 50}.
	 */
	public HashMap getFrame() {
		if (viewFrame == null) {
			return null;
		} else {
			HashMap<String, Object> frame = new HashMap<String, Object>();
			frame.put("x", viewFrame.left);
			frame.put("y", viewFrame.top);
			frame.put("width", viewFrame.width());
			frame.put("height", viewFrame.height());
			return frame;

		}
	}

	public void setSubViewReferences(final Object[] ids) {
		// A null array is ignored, so the current children stay as they are.
		if (ids == null) {
			return;
		}

		runOnMainLooper(new Runnable() {
			public void run() {
				// Old children are detached before the new ones are attached. A view present in
				// both lists is removed and then re-added, so the final order follows ids.
				ArrayList<WisperView> wisperViewsToRemove = fetchSubViewInstances(subViewReferences);
				removeWisperSubviews(wisperViewsToRemove);
				subViewReferences = ids;
				ArrayList<WisperView> wisperViewsToAdd = fetchSubViewInstances(ids);
				addWisperSubviews(wisperViewsToAdd);
			}
		});
	}

	private void removeWisperSubviews(ArrayList<WisperView> wisperViews) {
		Iterator<WisperView> iterator = wisperViews.iterator();
		WisperView wv;
		while (iterator.hasNext()) {
			wv = iterator.next();
			view.removeView(wv.getView());
			wv.setSuperView(null);
		}
	}

	private void addWisperSubviews(ArrayList<WisperView> wisperViews) {
		Iterator<WisperView> iterator = wisperViews.iterator();

		WisperView wv;
		ViewGroup v;
		while (iterator.hasNext()) {
			wv = iterator.next();
			v = wv.getView();
			ViewGroup container = (ViewGroup) v.getParent();
			// Android refuses to add a view that already has a parent, so the view is first taken
			// from any container it sits in, including another root view.
			if (container != null) {
				container.removeView(v);
			}
			wv.setSuperView(this);
			view.addView(v);
		}
	}

	public Object[] getSubViewReferences() {
		return subViewReferences;
	}

	protected ArrayList<WisperView> getSubViews() {
		return subViews;
	}

	public WisperColor getColor() {
		return color;
	}

	/**
	 * Channels are read as fractions in 0..1 and scaled by 255. Unlike setFrame, this changes the
	 * view on the calling thread.
	 */
	public void setColor(HashMap<String, Number> colorMap) {
		color = new WisperColor(colorMap);
		view.setBackgroundColor(color.toColor());
	}

	public Number getOpacity() {
		return opacity;
	}

	public void setOpacity(Number opacity) {
		this.opacity = opacity;
	}

	public boolean getUserInteractionEnabled() {
		return userInteractionEnabled;
	}

	public void setUserInteractionEnabled(boolean userInteractionEnabled) {
		this.userInteractionEnabled = userInteractionEnabled;
	}

	/**
	 * Order is kept, and each id must be a String registered with the controller.
	 */
	private ArrayList<WisperView> fetchSubViewInstances(Object[] ids) {
		WisperView subView;
		WisperInstanceModel instance;
		ArrayList<WisperView> subViews = new ArrayList<WisperView>();
		for (Object idObject : ids) {
			String id = (String) idObject;
			instance = remoteObjectController.getWisperClassInstance(id);
			subView = (WisperView) instance.getInstance();
			subViews.add(subView);
		}
		return subViews;
	}

	public ViewGroup getView() {
		return view;
	}

	public void setView(ViewGroup view) {
		this.view = view;
	}

	/**
	 * The coordinates are relative to the window, not the screen; a result might be {"x": 0, "y":
	 * 63}.
	 */
	public HashMap<String, Number> getAbsolutePosition() {
		int[] location = new int[2];
		view.getLocationInWindow(location);

		HashMap<String, Number> result = new HashMap<String, Number>();
		result.put("x", location[0]);
		result.put("y", location[1]);
		return result;
	}

	public HashMap<String, Object> captureScreenShot(Number quality, Number scale) {
		return null;
	}

	/**
	 * Must be called before any other method that uses context, view or the controller.
	 */
	@Override
	public void setRemoteObjectController(
			RemoteObjectController remoteObjectController) {
		this.remoteObjectController = remoteObjectController;
		this.context = (Context) remoteObjectController.getExtra("context");
		if (view == null) {
			// A view supplied earlier through setView is kept; otherwise a FrameLayout becomes the
			// root.
			view = new FrameLayout(context);
		}

	}

	@Override
	public void destruct() {
		subViewReferences = new Object[] {};
		Event newEvent = new RPCEventBuilder()
				.withInstanceIdentifier(
						remoteObjectController.getWisperClassInstance(this)
								.getInstanceIdentifier())
				.withMethodName(
						remoteObjectController.getWisperClassInstance(this)
								.getWisperClassModel().getMapName())
				.withName("children").withValue(subViewReferences)
				.buildInstanceEvent();

		remoteObjectController.sendMessage(newEvent);
	}

	/**
	 * A new Handler is made per call, but all of them share the main looper's queue, so runnables
	 * run in the order they were posted.
	 */
	protected void runOnMainLooper(Runnable runnable) {
		Looper mainLooper = context.getMainLooper();
		Handler handler = new Handler(mainLooper);
		handler.post(runnable);
	}

	/*
	 * This is called when the given child WisperView changes Wisper Parent from
	 * this View to the given newParent. This View must remove the given child
	 * from his children.
	 */
	public void sendChildChangedParentEvent(WisperView child,
			WisperRootView newParent) {

		// List.remove drops the first entry equal to child; for example, children ["a", "b", "c"]
		// with child b become ["a", "c"]. The Android views are left untouched.
		ArrayList<WisperView> subViews = fetchSubViewInstances(subViewReferences);
		subViews.remove(child);

		Object[] references = new Object[subViews.size()];
		for (int i = 0; i < references.length; i++) {
			// A null entry is not looked up and stays null in the new array.
			if (subViews.get(i) != null) {
				references[i] = remoteObjectController.getWisperClassInstance(
						subViews.get(i)).getInstanceIdentifier();
			}
		}
		subViewReferences = references;

		WisperInstanceModel oldParentInstance = remoteObjectController
				.getWisperClassInstance(this);
		String instanceIdentifier = oldParentInstance.getInstanceIdentifier();

		// The remote side is told the shortened array, so its "children" property matches the
		// native list.
		Event newEvent = new RPCEventBuilder()
				.withMethodName(
						oldParentInstance.getWisperClassModel().getMapName())
				.withInstanceIdentifier(instanceIdentifier).withName("children")
				.withValue(getSubViewReferences()).buildInstanceEvent();

		remoteObjectController.sendMessage(newEvent);
	}

	private class WisperColor {
		float r;
		float g;
		float b;
		float a;

		public WisperColor(HashMap<String, Number> colorMap) {
			// Each channel key must be present, or the unboxing call throws a
			// NullPointerException.
			r = colorMap.get("r").floatValue();
			g = colorMap.get("g").floatValue();
			b = colorMap.get("b").floatValue();
			a = colorMap.get("a").floatValue();
		}

		public int toColor() {
			// For example, r=1, g=0.5, b=0, a=1 gives argb(255, 255, 128, 0), because
			// Math.round(127.5) is 128.
			return Color.argb(Math.round(a * 255), Math.round(r * 255),
					Math.round(g * 255), Math.round(b * 255));
		}
	}

}

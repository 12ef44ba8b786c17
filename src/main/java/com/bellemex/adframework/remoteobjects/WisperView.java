/*
 * Wraps an Android ViewGroup as a remote object whose frame, parent and child views are set by
 * remote calls, which registerRpcClass maps to setters. setRemoteObjectController must come first:
 * it takes the Context from the controller's extras and creates a FrameLayout when no view was
 * set, and every view change is posted through runOnMainLooper, which needs that Context. Setters
 * store their argument at once, except setFrame, which stores viewFrame only when its posted task
 * runs. The posted tasks then change the Android views on the main thread, in the order they were
 * posted.
 */
package com.bellemex.adframework.remoteobjects;

import android.content.Context;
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
import com.bellemex.wisper.classrepresentation.RPCClass;
import com.bellemex.wisper.classrepresentation.RPCClassProperty;
import com.bellemex.wisper.classrepresentation.RPCClassPropertyMode;
import com.bellemex.wisper.classrepresentation.RPCMethodParameterType;
import com.bellemex.wisper.classrepresentation.WisperClassInstance;
import com.bellemex.wisper.controller.RemoteObjectController;

import java.util.ArrayList;
import java.util.HashMap;

public class WisperView implements Wisper {

    protected ViewGroup view;
    protected Context context;

    /**
     * Resolved instances of subViewReferences, in the same order; their views are the children of
     * view.
     */
    protected ArrayList<WisperView> subViews;
    /**
     * Ids exactly as received by setSubViewReferences, each expected to be a String known to
     * remoteObjectController.
     */
    protected Object[] subViewReferences;

    private WisperView superView;
    private boolean allowsSubViews;
    private boolean userInteractionEnabled;
    private boolean opacity;

    /**
     * Last frame applied on the main thread, stored as left = x, top = y, right = x + width and
     * bottom = y + height; null until the first setFrame task runs.
     */
    private Rect viewFrame;

    protected RemoteObjectController remoteObjectController;

    /**
     * Maps each remote property name to the setter called on write and to the type its value
     * arrives as; the remote class name is wisp.ui.View.
     */
    public static RPCClass registerRpcClass() {
        RPCClass rpcClass = new RPCClass(WisperView.class, "wisp.ui.View");
        rpcClass.addProperty(new RPCClassProperty("frame", RPCClassPropertyMode.READ_WRITE, "setFrame", RPCMethodParameterType.HASHMAP));
        rpcClass.addProperty(new RPCClassProperty("superview", RPCClassPropertyMode.READ_WRITE, "setSuperView", RPCMethodParameterType.INSTANCE));
        rpcClass.addProperty(new RPCClassProperty("subviews", RPCClassPropertyMode.READ_WRITE, "setSubViewReferences", RPCMethodParameterType.ARRAY));
        rpcClass.addProperty(new RPCClassProperty("opacity", RPCClassPropertyMode.READ_WRITE, "setOpacity", RPCMethodParameterType.NUMBER));
        rpcClass.addProperty(new RPCClassProperty("userInteractionEnabled", RPCClassPropertyMode.READ_WRITE, "setUserInteractionEnabled", RPCMethodParameterType.BOOLEAN));
        rpcClass.addProperty(new RPCClassProperty("allowsSubviews", RPCClassPropertyMode.READ_ONLY, "setAllowsSubviews", RPCMethodParameterType.BOOLEAN));
        return rpcClass;
    }

    protected void setOpacity(final Number opacity) {
    }

    public void setUserInteractionEnabled(boolean userInteractionEnabled) {
        this.userInteractionEnabled = userInteractionEnabled;
    }

    /**
     * Frame values may be any Number and are truncated by intValue, so 10.7 becomes 10; a missing
     * key throws when the posted task runs. Size goes into layout params that match the parent
     * type and position goes into translation, so a parent other than FrameLayout or
     * RelativeLayout leaves the view as it was, while viewFrame is still updated.
     */
    public void setFrame(final HashMap frame) {
        runOnMainLooper(new Runnable() {
            @Override
            public void run() {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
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
                // For x 10, y 20, width 100 and height 50 this gives Rect(10, 20, 110, 70).
                viewFrame = new Rect(x, y, x + width, y + height);
                synchronized (this) {
                    if (view.getParent() == null) {
                        // not attached yet: the view takes its size and place into the parent it is added to
                        view.setLayoutParams(new FrameLayout.LayoutParams(width, height));
                        view.setTranslationX(x);
                        view.setTranslationY(y);
                        return;
                    }

                    if (view.getParent() instanceof FrameLayout) {
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
                        view.setLayoutParams(layoutParams);
                        view.setTranslationX(x);
                        view.setTranslationY(y);

                    } else if (view.getParent() instanceof RelativeLayout) {
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
                        view.setLayoutParams(layoutParams);
                        view.setTranslationX(x);
                        view.setTranslationY(y);

                    }
                }
            }
        });
    }


    /**
     * Rebuilds the map from viewFrame, so a width of 100 comes back as 110 - 10; returns null
     * before any setFrame task has run.
     */
    public HashMap getFrame() {
        if (viewFrame == null) {
            return null;
        }
        HashMap<String, Object> frame = new HashMap<String, Object>();
        frame.put("x", viewFrame.left);
        frame.put("y", viewFrame.top);
        frame.put("width", viewFrame.width());
        frame.put("height", viewFrame.height());
        return frame;
    }

    /**
     * The field is set at once, but the view moves only when the posted task runs; superView must
     * be non-null and must have a view by then.
     */
    public void setSuperView(final WisperView superView) {
        this.superView = superView;
        runOnMainLooper(new Runnable() {
            @Override
            public void run() {
                // Android refuses to add a view that still has a parent, so the view is first
                // detached from any earlier one.
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                superView.getView().addView(view);
            }
        });
    }


    public WisperView getSuperView() {
        return superView;
    }

    /**
     * Replaces every child view with the views resolved from the ids; each id must be a String.
     */
    public void setSubViewReferences(Object[] ids) {
        this.subViewReferences = ids;
        ArrayList<WisperView> wisperViews = fetchSubViewInstances(ids);
        setSubViews(wisperViews);
    }

    public Object[] getSubViewReferences() {
        return subViewReferences;
    }

    protected void setSubViews(ArrayList<WisperView> wisperViews) {
        this.subViews = wisperViews;
        refreshViewSubViews(wisperViews);
    }

    protected ArrayList<WisperView> getSubViews() {
        return subViews;
    }

    /**
     * Runs on the main thread: clears all children, then adds each view in list order, so later
     * entries are drawn above earlier ones. A child still attached elsewhere, including to another
     * WisperView, is detached first because addView would otherwise throw.
     */
    private void refreshViewSubViews(final ArrayList<WisperView> wisperViews) {
        final ArrayList<WisperView> finalWisperViews = wisperViews;
        runOnMainLooper(new Runnable() {
            @Override
            public void run() {
                view.removeAllViews();

                for (WisperView wisperView : finalWisperViews) {
                    ViewGroup childView = wisperView.getView();
                    if (childView.getParent() != null) {
                        ((ViewGroup) childView.getParent()).removeView(childView);
                    }
                    view.addView(childView);
                }
            }
        });

    }

    /**
     * Looks each id up in the controller and casts the stored instance, so every id must name a
     * WisperView or a subclass; a null array throws.
     */
    private ArrayList<WisperView> fetchSubViewInstances(Object[] ids) {
        ArrayList<WisperView> subViews = new ArrayList<WisperView>();

        for (Object id : ids) {
            WisperClassInstance rpcClassInstance = remoteObjectController.getWisperClassInstance((String) id);
            subViews.add((WisperView) rpcClassInstance.getInstance());
        }
        return subViews;
    }

    public ViewGroup getView() {
        return view;
    }

    public void setView(ViewGroup view) {
        this.view = view;
    }

    @Override
    public void setRemoteObjectController(RemoteObjectController remoteObjectController) {
        this.remoteObjectController = remoteObjectController;
        // The controller must carry the Context under the extra key context; a view passed in
        // earlier through setView is kept.
        this.context = (Context) remoteObjectController.getExtra("context");
        if (view == null) {
            view = new FrameLayout(context);
        }
    }

    @Override
    public void destruct() {
    }

	/* Helpers */

    protected void runOnMainLooper(Runnable runnable) {
        Looper mainLooper = context.getMainLooper();
        Handler handler = new Handler(mainLooper);
        handler.post(runnable);
    }
}

/*
 * Moves the ad space's view switcher out of the inline layout and into a full-screen splash
 * dialog, then drives that dialog's life cycle. createSplashDialog sizes the switcher and the
 * current ad web view to the device height, reloads the ad HTML, publishes the presenting and
 * animating-in events, and then makes the switcher the dialog content and attaches a web view
 * listener. The dialog is shown only when that listener hears that the page has fully loaded. At
 * that point the ad becomes an interstitial placement, auto-play media starts, and the animated-in
 * and presented events go out. When the dialog closes, SplashListener publishes the closing and
 * closed events, detaches the switcher and has the controller configure its components again.
 */
package com.bellemex.adspace.helpers;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.bellemex.AdInfo;
import com.bellemex.adspace.AdSpaceController;
import com.bellemex.adspace.models.AdSpaceFrame;
import com.bellemex.adspace.models.Constants;
import com.bellemex.exception.ExceptionTypes;
import com.bellemex.internal.entity.AdDimensionObject;
import com.bellemex.internal.interfaces.WSSplashListener;
import com.bellemex.internal.interfaces.WSWebViewEventListener;
import com.bellemex.internal.mraid.WSMraid;
import com.bellemex.internal.views.AdWebView;
import com.bellemex.internal.views.SplashDialog;

public class SplashDialogHelper {

    private final AdSpaceController controller;
    private final ViewSwitcher viewSwitcher;
    /**
     * Stays null until createSplashDialog runs, and the load listener shows nothing while it is
     * null.
     */
    private SplashDialog splashDialog;

    public SplashDialogHelper(AdSpaceController adSpaceController, ViewSwitcher viewSwitcher) {

        this.controller = adSpaceController;
        this.viewSwitcher = viewSwitcher;
    }

    public SplashDialog createSplashDialog() {

        // The switcher leaves the inline ad space first, before it is resized and put into the
        // dialog.
        controller.removeViewFromAdSpace(viewSwitcher);
        splashDialog = new SplashDialog(controller.getAdContext());
        AdInfo currentAdInfo = controller.model().getCurrentAdInfo();
        splashDialog.setAutoClose(!currentAdInfo.hasMediaContent());
        // The timeout is the ad's update frequency scaled by the conversion unit, so a frequency
        // of 30 gives 30 * SECOND_TO_MILISECOND_CONVERSION_UNIT.
        splashDialog.setTimeOut(currentAdInfo.getUpdateFrequency() * Constants.SECOND_TO_MILISECOND_CONVERSION_UNIT);
        splashDialog.setWSSplashListener(new SplashListener(controller));
        splashDialog.setContentLoading(true);

        // Parsed as a plain integer, so the device height string must hold only digits or a
        // NumberFormatException is thrown.
        int displayHeight = Integer.parseInt(controller.model().getDeviceInfo().getDeviceHeight());


        // The full width and the device height. The same params object is given to both the
        // switcher and the ad web view.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, displayHeight);
        viewSwitcher.setLayoutParams(layoutParams);
        AdWebView currentAdWebView = controller.getCurrentAdWebView();
        currentAdWebView.setLayoutParams(layoutParams);
        // The inner web view fills its RelativeLayout parent, so it takes on the size set just
        // above.
        currentAdWebView.getWSWebView().setLayoutParams(new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The ad HTML is reloaded into the web view. Its full load reaches WebViewEventListener,
        // set below, which shows the dialog.
        currentAdWebView.getWSWebView().loadDataWithBaseURL(AdSpaceController.AD_BASE_URL, controller.model().getAdHtml(), "text/html", "utf-8", "about:blank");

        AdDimensionObject adDimension = controller.model().getAdDimension();
        controller.resizeAdLayouts(adDimension);
        controller.invalidateAdLayouts();
        controller.publishAdPresenting();
        controller.publishAnimatingIn(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), controller.model().getFrame().getLeft(),
                controller.model().getFrame().getTop());


        // A view can have only one parent, so the switcher must be detached before setContentView
        // adds it to the dialog.
        removeViewSwitcherFromParent();

        splashDialog.setContentView(viewSwitcher);
        currentAdWebView.getWSWebView().setWSWebViewEventListener(new WebViewEventListener());
        currentAdWebView.getWSWebView().setModalViewEventListener(controller.getModalViewEventListener());
        return splashDialog;
    }

    protected void removeViewSwitcherFromParent() {
        if (viewSwitcher.getParent() != null)
            ((ViewGroup) viewSwitcher.getParent()).removeView(viewSwitcher);
    }

    /**
     * Reports the dialog closing in two stages. Every animation event uses the ad's default size
     * and the frame's left and top position.
     */
    private class SplashListener implements WSSplashListener {
        private AdSpaceController controller;

        public SplashListener(AdSpaceController controller) {
            this.controller = controller;
        }

        @Override
        public void onSplashClosing() {

            controller.publishAdClosing();
            controller.publishAdDismissing();
            AdDimensionObject adDimension = controller.model().getAdDimension();
            AdSpaceFrame frame = controller.model().getFrame();
            controller.publishAnimatingOut(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), frame.getLeft(), frame.getTop());
        }

        @Override
        public void onSplashClosed() {
            AdDimensionObject adDimension = controller.model().getAdDimension();
            AdSpaceFrame frame = controller.model().getFrame();

            controller.publishAnimatedOut(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), frame.getLeft(), frame.getTop());
            controller.publishAdDismissed();
            controller.publishAdClosed();
            removeViewSwitcherFromParent();
            // Runs last, after the switcher has been detached from the dialog.
            controller.configureAdSpaceComponents();

        }
    }

    private class WebViewEventListener implements WSWebViewEventListener {
        @Override
        public void onUrlFullyLoaded() {
            // Ignored until a dialog has been created. Exceptions while showing reach the error listener.
            if (splashDialog != null) {
                try {
                    AdWebView currentAdWebView = controller.getCurrentAdWebView();
                    currentAdWebView.getWSWebView().setMraidPlacementType(WSMraid.PLACEMENT_TYPES.INTERSTITIAL);
                    // The web view's layer type is cleared only on Lollipop and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        currentAdWebView.setWebViewLayerType(View.LAYER_TYPE_NONE, null);
                    }
                    // The dialog is shown before the loading flag is cleared and before auto-play
                    // media starts.
                    splashDialog.show();
                    splashDialog.setContentLoading(false);
                    controller.playAutoPlayMediaFiles();

                    AdDimensionObject adDimension = controller.model().getAdDimension();
                    AdSpaceFrame frame = controller.model().getFrame();
                    controller.publishAnimatedIn(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), frame.getLeft(), frame.getTop());
                    controller.publishAdPresented();
                    // MRAID position and size-change events are sent only when both the MRAID
                    // bridge and the MRAID controller exist. The ad space is used as both the
                    // current and the default position.
                    if (currentAdWebView.getWSWebView().getWSMraid() != null && controller.getMraidController() != null) {
                        currentAdWebView.getWSWebView().setMraidCurrentPosition(controller.getAdSpace());
                        currentAdWebView.getWSWebView().setMraidDefaultPosition(controller.getAdSpace());
                        currentAdWebView.getWSWebView().fireMraidSizeChangeEvent();
                    }
                } catch (Exception ex) {
                    // Any failure while showing is published as an SDK error and is not rethrown.
                    controller.publishErrorRaised(ExceptionTypes.SDK_ERROR, ex.getMessage(), ex);
                }
            }
        }

        @Override
        public void onCalendarAdClicked(String calendarUrl, String calendarClickUrl) {
            // Calendar clicks are passed straight to the controller, with both URLs unchanged.
            controller.handleCalendarAd(calendarUrl, calendarClickUrl);
        }
    }
}

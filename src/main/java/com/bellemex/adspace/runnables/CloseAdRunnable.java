/*
 * Closes the ad space once: it marks it closed, announces closing unless it is a splash ad, stops
 * media, page loading and player controllers, then either plays the ad's out animation or hides
 * the space right away. With the animation, the inner listener publishes the dismissing and
 * animating-out events when it starts, and the animated-out and dismissed events before hiding
 * when it ends; without it, the space is hidden and none of those four events comes from here. Any
 * exception ends run quietly, with the closed flag already set.
 */
package com.bellemex.adspace.runnables;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import com.bellemex.adspace.AdSpaceController;
import com.bellemex.adspace.models.AdSpaceFrame;
import com.bellemex.internal.entity.AdAnimationObject;
import com.bellemex.internal.entity.AdDimensionObject;
import com.bellemex.internal.interfaces.WSAnimationListener;
import com.bellemex.internal.views.AdWebView;
import com.bellemex.internal.views.avrpc.AvInstanceHandler;

public class CloseAdRunnable implements Runnable {

    private AdSpaceController adSpaceController;

    public CloseAdRunnable(AdSpaceController adSpaceController) {
        this.adSpaceController = adSpaceController;
    }

    @Override
    public void run() {
        // The closed flag makes repeat runs no-ops; it is set before any other step, so a second
        // run arriving during the animation also returns here.
        if (adSpaceController.isAdSpaceClosed()) {
            return;
        }
        try {
            adSpaceController.setAdSpaceClosed(true);

            // Do NOT publish AdClosing when triggered by the SplashAd.
            if (!adSpaceController.isSplashAd()) {
                adSpaceController.publishAdClosing();
            }
            adSpaceController.terminateMediaPlayer();
            // Stop the loading of any Ad that is trying to
            // load.
            AdWebView currentAdWebView = adSpaceController.getCurrentAdWebView();
            AdWebView nextAdWebView = adSpaceController.getNextAdWebView();
            AvInstanceHandler avInstanceHandler = adSpaceController.getAvInstanceHandler();

            // Both the shown and the pending web view are stopped, each only if its inner view
            // exists.
            if (currentAdWebView.getWSWebView() != null) {
                currentAdWebView.getWSWebView().stopLoading();
            }
            if (nextAdWebView.getWSWebView() != null) {
                nextAdWebView.getWSWebView().stopLoading();
            }
            if (avInstanceHandler != null) {
                avInstanceHandler.destroyAllControllers();
                avInstanceHandler.clearAllControllers();
            }

            AdAnimationObject adAnimation = adSpaceController.model().getAdAnimation();
            // The animation is used only when all five conditions hold; a modal child view showing
            // on the current web view forces the direct hide.
            if (adSpaceController.isAdAnimationEnabled() && adAnimation != null
                    && adAnimation.getOutAnimation() != null
                    && currentAdWebView.getWSWebView() != null
                    && !currentAdWebView.getWSWebView().isModalChildViewShowing()) {

                AnimationSet anim = adAnimation.getOutAnimation();
                anim.setAnimationListener(new AnimationListener());
                adSpaceController.startAnimation(anim);
            } else {
                adSpaceController.hideAdSpaceWhileClosing();
            }

        } catch (Exception e) {
            return;
        }
    }

    private class AnimationListener extends WSAnimationListener {
        /**
         * Captured when the listener is built, just before the animation starts; left and top are
         * read from it at each callback.
         */
        AdSpaceFrame frame = adSpaceController.model().getFrame();

        @Override
        public void onAnimationEnd(Animation animation) {
            AdDimensionObject adDimension = adSpaceController.model().getAdDimension();
            adSpaceController.publishAnimatedOut(adDimension.getDefaultAdWidth(),
                    adDimension.getDefaultAdHeight(), frame.getLeft(), frame.getTop());
            adSpaceController.publishAdDismissed();
            adSpaceController.hideAdSpaceWhileClosing();
        }

        @Override
        public void onAnimationStart(Animation animation) {
            AdDimensionObject adDimension = adSpaceController.model().getAdDimension();
            adSpaceController.publishAdDismissing();
            adSpaceController.publishAnimatingOut(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(),
                    frame.getLeft(), frame.getTop());
        }
    }

}

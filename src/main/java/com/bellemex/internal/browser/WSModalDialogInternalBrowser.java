/*
 * Extends WSInternalBrowser by showing pages in a ModalWebView dialog. launchUrl stores the url
 * and posts to the main thread. There, showModalWebView first destroys any earlier dialog, then
 * builds a new one and wires its dismiss button and shown/dismissed events to the inherited state
 * listener. At most one dialog is held at a time, in modalWebView.
 */
package com.bellemex.internal.browser;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.bellemex.internal.interfaces.ModalViewEventListener;
import com.bellemex.internal.mraid.OnCustomDismissListener;
import com.bellemex.internal.views.ModalWebView;

/**
 * Shows the page in the SDK's own modal web view, with its control bar and close button. It needs
 * no service, so it is ready as soon as a state listener is set. Page-load events are not
 * reported.
 */
public class WSModalDialogInternalBrowser extends WSInternalBrowser {

    private Context context;
    /**
     * Non-null only while a dialog built here is open. The dismiss button and destroy both set it
     * back to null.
     */
    private ModalWebView modalWebView;

    public WSModalDialogInternalBrowser(Context context) {
        this.context = context;
    }

    @Override
    public void setStateEventListener(StateEventListener stateEventListener) {
        super.setStateEventListener(stateEventListener);
        if (stateEventListener != null) {
            // onReady fires at once, on the caller's thread. Setting null only clears the
            // listener.
            stateEventListener.onReady();
        }
    }

    /**
     * The dialog is built on the main thread, whichever thread calls. The close button, the bar's
     * close button and the back key all dismiss it.
     */
    @Override
    public void launchUrl(String url) {
        // Stored before posting, because the posted runnable reads the field. Two quick launches
        // both show the latest url, and the second dialog replaces the first.
        this.url = url;
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showModalWebView();
            }
        });
    }

    private void showModalWebView() {
        // Without this, an earlier dialog would stay open and its listeners would still fire.
        destroy();
        modalWebView = new ModalWebView(context, false);
        modalWebView.setControlBarVisible(true);
        modalWebView.setCustomDismissListener(new OnCustomDismissListener() {
            @Override
            public void onDismissing(DialogInterface dialog) {
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
            }

            @Override
            public void onDismissButtonClicked() {
                // Released first, so destroy does not dismiss it a second time.
                ModalWebView shown = modalWebView;
                modalWebView = null;
                shown.dismiss();
                // The web view is destroyed only after the dialog is dismissed, so it is never
                // torn down while still on screen.
                shown.getModalAdWebView().destroy();
            }
        });
        modalWebView.setModalViewEventListener(new ModalViewEventListener() {
            @Override
            public void onModalViewShown() {
                // The listener may never have been set, or may have been cleared, so each event
                // checks for it.
                if (stateEventListener != null) {
                    stateEventListener.onShown();
                }
            }

            @Override
            public void onModalViewDismissed() {
                if (stateEventListener != null) {
                    stateEventListener.onDismissed();
                }
            }
        });
        modalWebView.loadUrl(url, true);
    }

    /**
     * Closes a dialog still open without telling the state listener, as cleanUp drops the
     * listeners first.
     */
    @Override
    public void destroy() {
        // After this, a second destroy does nothing.
        if (modalWebView != null) {
            modalWebView.cleanUp();
            modalWebView = null;
        }
    }

}

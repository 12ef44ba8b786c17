/*
 * Shows a full-screen, non-cancelable dialog with a transparent background that can close itself
 * after a delay and reports its closing to a listener. A single Handler, created in the
 * constructor on the constructing thread's looper, runs the close runnable and delivers the
 * listener callbacks. Auto-close is armed in onStart only if setAutoClose(true) was called before
 * the dialog is shown, and the delay falls back to 3000 ms when timeOut is zero.
 * pauseAutoDialogClosing, forceStopSplashDialog and cleanUp each remove a pending close, and
 * dismiss and detachment post onSplashClosing and onSplashClosed to run after the current message.
 */
package com.bellemex.internal.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bellemex.internal.interfaces.WSSplashListener;

public final class SplashDialog extends Dialog {

	private static final int DEFAULT_TIME_OUT = 3000;

	private Handler dialogHandler;
	private WSSplashListener wsSplashListener;
	private int timeOut = 0;
	private boolean isAutoClose = false;
	private boolean isContentLoading = false;

    /**
     * Returns whether the dialog is flagged as loading content.
     */
    public boolean isContentLoading() {
        return isContentLoading;
    }

    /**
     * Flags the dialog as loading content; a dialog with this flag is
     * dismissed by {@link #cleanUp()} even when it is not showing.
     */
    public void setContentLoading(boolean contentLoading) {
        isContentLoading = contentLoading;
    }

    /**
     * Runs on the handler once the delay passes; an exception from hide or dismiss is caught so
     * that publishOnClose is still reached.
     */
    private Runnable closeDialog = new Runnable() {
		@Override
		public void run() {
			try {
				hide();
				dismiss();
			} catch (Exception ignored) {
			}

            publishOnClose();
		}
	};

	public SplashDialog(Context context) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		initSplashDialog();
	}

	private void initSplashDialog() {
		dialogHandler = new Handler();
		this.setCancelable(false);

		// Make the dialog fill the screen with a transparent background
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		this.getWindow().setAttributes(lp);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		prepareDialogAnimation();
	}

	private void prepareDialogAnimation() {
		this.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Toast;
	}

	public void startAutoDialogClosing() {
		// Uses the fixed 3000 ms rather than the timeOut field and ignores isAutoClose; calling it
		// twice queues two closes, and pauseAutoDialogClosing removes both.
		dialogHandler.postDelayed(closeDialog, DEFAULT_TIME_OUT);
	}

	public void pauseAutoDialogClosing() {
		dialogHandler.removeCallbacks(closeDialog);
	}

    private void publishOnClose(){
    }

	@Override
	public void setContentView(View view) {
		// A window feature must be requested before content is added, so it is requested here,
		// ahead of super.setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(view);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// A zero timeOut is replaced by 3000 and stored, so getTimeOut then reports the delay
		// actually used; for example, setTimeOut(0) followed by show gives 3000.
		setTimeOut(timeOut == 0 ? DEFAULT_TIME_OUT : timeOut);
		if (isAutoClose) {
			dialogHandler.postDelayed(closeDialog, getTimeOut());
		}
	}

	public void forceStopSplashDialog() {
		dialogHandler.removeCallbacks(closeDialog);
		this.dismiss();
	}

	public void cleanUp() {
		// dismiss the dialog if shown and clear the handlers
        if (isContentLoading() || isShowing()){
            // The listener is cleared before dismiss, and the posted callback reads the field only
            // when it runs, so a cleanUp never delivers onSplashClosing.
            dialogHandler.removeCallbacks(closeDialog);
            setWSSplashListener(null);
            dismiss();
        }
	}

	@Override
	public void dismiss() {
		 // Posting defers onSplashClosing until after super.dismiss has returned, and the listener
		 // is looked up at that later moment.
		 dialogHandler.post(new Runnable() {
	            @Override
	            public void run() {
	                if (wsSplashListener != null) {
	                    wsSplashListener.onSplashClosing();
	                }
	            }
	        });

		super.dismiss();
	}

	@Override
	public void onDetachedFromWindow() {
		 dialogHandler.post(new Runnable() {
	            @Override
	            public void run() {
	                if (wsSplashListener != null) {
	                    wsSplashListener.onSplashClosed();
	                }
	            }
	        });
	}

	public boolean isAutoClose() {
		return isAutoClose;
	}

	public void setAutoClose(boolean isAutoClose) {
		this.isAutoClose = isAutoClose;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public void setWSSplashListener(WSSplashListener wsSplashListener) {
		this.wsSplashListener = wsSplashListener;
	}
}

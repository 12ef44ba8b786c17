/*
 * Adds a calendar event from an ad: run gets a CalendarManager for the controller's context and
 * device user agent, wires its callbacks back to the controller, pauses ad updates, then asks the
 * manager to fetch the event and show its dialog. Every callback path, whether error, saved or
 * cancelled, resumes ad updates, and an error is also published through the controller.
 */
package com.bellemex.adspace.runnables;

import com.bellemex.adspace.AdSpaceController;
import com.bellemex.exception.ExceptionTypes;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.internal.calendar.CalendarManager;
import com.bellemex.internal.interfaces.WSCalendarEventListener;

/**
 * Entity responsible for adding calendar event to user's phone.
 */
public class CalendarHandlerRunnable implements Runnable {
    // Instantiated on creation
    private final String calendarUrl;
    private final String calendarClickUrl;
    private AdSpaceController controller;

    public CalendarHandlerRunnable(AdSpaceController controller, String href, String clickHref) {
        this.controller = controller;
        this.calendarUrl = href;
        this.calendarClickUrl = clickHref;
    }

    @Override
    public void run() {
        try {
            CalendarManager manager = CalendarManager
                    .get(controller.getAdContext(), controller.model().getDeviceInfo().getDeviceUserAgent());
            // A null manager means nothing happens at all: no pause, no listeners and no fetch.
            if (manager != null) {
                manager.setErrorEventListener(new AdErrorEventListener() {
                    @Override
                    public void onFailedWithError(final Object sender, final ExceptionTypes errorType, final String message,
                                                  final Exception exception) {
                        controller.publishErrorRaised(errorType, message, exception);
                        controller.resumeAdUpdate();
                    }
                });
                manager.setCalendarEventListener(new WSCalendarEventListener() {
                    @Override
                    public void onCalendarItemSaved() {
                        controller.resumeAdUpdate();
                    }

                    @Override
                    public void onAddCalendarEventAttemptCancelled() {
                        controller.resumeAdUpdate();
                    }
                });
                // Pausing comes after the listeners are set and before the fetch, so any resume
                // raised by the fetch follows the pause rather than preceding it.
                controller.pauseAdUpdate();
                manager.fetchCalendarWithDialog(calendarUrl, calendarClickUrl);
            }
        } catch (Exception e) {
            // if this fails we should be protected
        }
    }

}

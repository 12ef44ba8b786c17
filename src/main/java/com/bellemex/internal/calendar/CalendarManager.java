/*
 * Downloads an iCalendar feed, asks the user to confirm its events, then stores them in the device
 * calendar and reports outcomes to the listeners. fetchCalendarWithDialog checks that a calendar
 * exists, or else reports InsufficientPermissionException. FetchCalendarTask then requests the
 * click URL, downloads and parses the calendar off the UI thread, and shows a confirmation dialog
 * listing the events. Ok starts StoreCalendarEventsTask, which writes through the ModernCalendar
 * backend and then shows a success dialog or forwards the error. Dialog work is posted to
 * uiHandler, and ModalWindowManager is told when the confirmation appears and when it goes away.
 */
package com.bellemex.internal.calendar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;

import com.bellemex.exception.ExceptionTypes;
import com.bellemex.exception.InsufficientPermissionException;
import com.bellemex.exception.NetworkException;
import com.bellemex.exception.WSException;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.internal.calendar.ICalParser.ICal;
import com.bellemex.internal.calendar.ICalParser.ICalEvent;
import com.bellemex.internal.calendar.ICalParser.ICalParseException;
import com.bellemex.internal.calendar.ICalParser.ICalParser;
import com.bellemex.internal.interfaces.WSCalendarEventListener;
import com.bellemex.internal.managers.HttpManager;
import com.bellemex.internal.managers.ModalWindowManager;
import com.bellemex.internal.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.List;

public final class CalendarManager {

    private final static int ICS_VERSION = 14;
    private Context calendarContext;
    private final BaseCalendar adCalendar;
    private final String userAgent;
    private WSCalendarEventListener eventListener;

    private Handler uiHandler;
    private HttpManager httpManager;
    private AdErrorEventListener errorListener;

    /**
     * The Handler is created without a Looper argument, so it binds to the constructing thread's
     * looper and every dialog posted through it runs there; construct on a thread that has one,
     * normally the UI thread.
     */
    private CalendarManager(Context context, String inUserAgent) {
        calendarContext = context;
        userAgent = inUserAgent;
        httpManager = new HttpManager();
        uiHandler = new Handler();
        adCalendar = getCalendar();
    }

    /**
     * Builds a fresh manager, with its own HttpManager and calendar backend, on each call.
     */
    public static CalendarManager get(Context context, String inUserAgent) {
        return new CalendarManager(context, inUserAgent);
    }

    private BaseCalendar getCalendar() {
        return new ModernCalendar(calendarContext);
    }

    public void setErrorEventListener(AdErrorEventListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setCalendarEventListener(WSCalendarEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Closes the connection of the HttpManager that FetchCalendarTask downloads through.
     */
    public void disconnectHttpConnection() {
        httpManager.disconnect();
    }

    public void fetchCalendarWithDialog(String calendarUrl, String calendarClickUrl) {
        // Without a calendar the app may read and write, the error listener hears it.
        if (adCalendar.hasCalendar()) {
            FetchCalendarTask fetchCalendarTask = new FetchCalendarTask();
            fetchCalendarTask.setAsyncTaskErrorListener(errorListener);
            // Argument order matters: doInBackground reads index 0 as the calendar URL and index 1
            // as the click URL.
            fetchCalendarTask.execute(new String[]{calendarUrl, calendarClickUrl});
        } else if (errorListener != null) {
            WSException exception = new InsufficientPermissionException();
            errorListener.onFailedWithError(this, exception.getExceptionType(), exception.getMessage(), exception);
        }
    }

    private class FetchCalendarTask extends AsyncTask<String, Void, ICal> {

        ProgressDialog progressDialog;
        AlertDialog.Builder builder;
        boolean adFlag = false;

        private AdErrorEventListener errorListener;
        private boolean failure = false;
        /**
         * failure and exceptionToBeThrown are written in doInBackground and read in onPostExecute,
         * which AsyncTask runs after it on the UI thread.
         */
        private Exception exceptionToBeThrown;

        public FetchCalendarTask() {
        }

        /**
         * Reads the listener from the enclosing manager's field rather than from the argument;
         * both hold the same listener when called from fetchCalendarWithDialog.
         */
        protected void setAsyncTaskErrorListener(AdErrorEventListener errorListener) {
            this.errorListener = CalendarManager.this.errorListener;
        }

        @Override
        protected void onPreExecute() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Indeterminate and cancelable, so the user can back out of the progress
                    // dialog.
                    progressDialog = ProgressDialog.show(calendarContext, "", "Downloading calendar events...", true, true);

                }
            });
        }

        @Override
        protected ICal doInBackground(String... downloadUrl) {

            InputStream in;
            try {
                in = getDownloadCalendarStream(downloadUrl[0], downloadUrl[1]);
                return getCalendar(in);
            } catch (IOException ex) {
                exceptionToBeThrown = ex;
                failure = true;
            } catch (NetworkException e) {
                exceptionToBeThrown = e;
                failure = true;
            } catch (ICalParseException e) {
                exceptionToBeThrown = e;
                failure = true;
            }
            // Null is returned only on failure; onPostExecute checks the failure flag before
            // touching the calendar.
            return null;
        }

        @Override
        protected void onPostExecute(final ICal cal) {
            // The show was posted, so the dialog may not exist yet; it is dismissed only if it was
            // created and is visible.
            if (progressDialog != null && progressDialog.isShowing()) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            }

            if (failure) {
                if (errorListener != null) {
                    // WSException subclasses keep their own type; anything else, such as an
                    // IOException from the download, is reported as SDK_ERROR.
                    ExceptionTypes exceptionType = exceptionToBeThrown instanceof WSException ? ((WSException) exceptionToBeThrown).getExceptionType() : ExceptionTypes.SDK_ERROR;
                    errorListener.onFailedWithError(this, exceptionType, exceptionToBeThrown.getMessage(), exceptionToBeThrown);
                }
            } else if (!isCancelled()) {
                //Show confirmation for user
                builder = new AlertDialog.Builder(calendarContext);
                builder.setTitle("Add calendar events");

                String calendarMessage = "";
                // If the summary cannot be built, the message stays empty and the dialog is still
                // shown.
                try {
                    calendarMessage = getEventsInfo(cal);
                } catch (WSCalendarException e) {
                    errorListener.onFailedWithError(this, ExceptionTypes.SDK_ERROR, e.getErrorMessage(), e);
                }

                // Pairs with onModalPresenting below so the modal manager sees the dialog close
                // however it ends.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ModalWindowManager.getInstance().onModalDismissed();
                    }
                });
                // Not cancelable, so the dialog ends only through Ok or Cancel.
                builder.setMessage(calendarMessage).setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                uiHandler.post(new CloseDialogTask(dialog));


                                // cal is the parsed calendar handed to onPostExecute; storing runs
                                // on a second background task.
                                StoreCalendarEventsTask asyncStoreCalendarEventTask = new StoreCalendarEventsTask(cal);
                                asyncStoreCalendarEventTask.execute();
                            }

                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (eventListener != null)
                                    eventListener.onAddCalendarEventAttemptCancelled();
                                uiHandler.post(new CloseDialogTask(dialog));

                            }
                        });

                // The show is posted to uiHandler only after the builder is fully configured.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        /** Before showing a modal view, we need to notify the modal manager **/
                        ModalWindowManager.getInstance().onModalPresenting();
                        builder.show();

                    }
                });


            }
        }

        /**
         * Builds one two-line entry per event: the summary, then start date and time, a dash, and
         * end date and time in the device's locale formats. For two events the result is the
         * prompt line followed by four lines; with no events it is the empty string.
         */
        private String getEventsInfo(ICal calendar) throws WSCalendarException {

            List<ICalEvent> events = calendar.getEvents();

            String message = "";
            StringBuilder dialogMessage = new StringBuilder();


            DateFormat dateFormatter =
                    android.text.format.DateFormat.getDateFormat(calendarContext);
            DateFormat timeFormatter = android.text.format.DateFormat.getTimeFormat(calendarContext);

            for (ICalEvent event : events) {
                dialogMessage.append(event.getSummary()).append( "\n")
                        .append(dateFormatter.format(event.getStartDate())).append( " ")
                        .append(timeFormatter.format(event.getStartDate())).append( " - ")
                        .append(dateFormatter.format(event.getEndDate())).append( " ")
                        .append(timeFormatter.format(event.getEndDate())).append( "\n");
            }

            // The prompt is added only when at least one event was listed.
            if (dialogMessage.toString().length() > 0)
                message = "Are you sure you want to add following event(s)? \n" + dialogMessage.toString();

            return message;
        }

        private InputStream getDownloadCalendarStream(String calendarUrl, String calendarClickUrl) throws IOException, NetworkException {
            return getDownloadStream(calendarUrl, calendarClickUrl);
        }

        private InputStream getDownloadStream(String calendarUrl, String calendarClickUrl) throws IOException, NetworkException {

            //Request the click URL, then open the calendar URL
            // The click URL is requested only for its side effect; its response is discarded. Only
            // the calendar URL's stream is parsed.
            httpManager.getResponseFromHttpRequest(calendarClickUrl, userAgent);
            return httpManager.getResponseStream(calendarUrl, userAgent);
        }

        /**
         * The whole response is read into a string before parsing.
         */
        private ICal getCalendar(InputStream in) throws IOException, ICalParseException {
            ICalParser parser = new ICalParser();
            String calendarString = IOUtils.convertInputStreamToString(in);
            return parser.parseICal(calendarString);
        }
    }

    private class StoreCalendarEventsTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;
        ICal calendar;
        /**
         * Set in doInBackground and read in onPostExecute to choose between the error listener and
         * the success dialog.
         */
        WSCalendarException storeException;

        public StoreCalendarEventsTask(ICal calendar) {
            this.calendar = calendar;
        }

        @Override
        protected void onPreExecute() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // This four-argument show is not cancelable, so the dialog stays until
                    // onPostExecute dismisses it.
                    progressDialog = ProgressDialog.show(calendarContext, "", "Saving calendar events...", true);
                }
            });
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                // Runs the insertion loop off the UI thread; a WSCalendarException ends it and is
                // kept for onPostExecute.
                adCalendar.storeCalendarEvents(calendar);
            } catch (WSCalendarException e) {
                storeException = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is dismissed before either outcome is shown.
                    progressDialog.dismiss();
                    // A failed store goes to the error listener instead of the success dialog.
                    if (storeException != null) {
                        if (errorListener != null)
                            errorListener.onFailedWithError(StoreCalendarEventsTask.this, ExceptionTypes.SDK_ERROR, storeException.getErrorMessage(), storeException);
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(calendarContext);
                    builder.setTitle("Add calendar events").setMessage("Event(s) added successfully.").setCancelable(false)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // onCalendarItemSaved fires when the user acknowledges the
                                    // success dialog, not when storing finishes.
                                    if (eventListener != null)
                                        eventListener.onCalendarItemSaved();
                                    uiHandler.post(new CloseDialogTask(dialog));

                                }
                            }).show();

                }
            });


        }

    }

    private class CloseDialogTask implements Runnable {
        DialogInterface dialog;

        CloseDialogTask(DialogInterface dialog) {
            this.dialog = dialog;
        }

        public void run() {
            // cancel, not dismiss: Dialog.cancel also dismisses, so the confirmation dialog's
            // dismiss listener still tells ModalWindowManager it closed.
            dialog.cancel();
        }
    }

}

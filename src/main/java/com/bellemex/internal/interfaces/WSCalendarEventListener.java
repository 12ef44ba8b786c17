package com.bellemex.internal.interfaces;

/**
 * Interface used to transfer calendar state between 2 classes.
 *
 */
public interface WSCalendarEventListener {
    /**
     * Exactly one of these two ends an add-to-calendar attempt: saved or cancelled.
     */
    void onCalendarItemSaved();
    void onAddCalendarEventAttemptCancelled();
}

/*
 * Counts modal windows on screen and tells one listener when the count leaves zero and when it
 * returns to zero. One eagerly created instance is shared through getInstance.
 */
package com.bellemex.internal.managers;

import com.bellemex.internal.interfaces.ModalWindowEventListener;

import java.util.concurrent.atomic.AtomicInteger;

public class ModalWindowManager {

    /**
     * Number of modals currently presented; each onModalPresenting must be matched by one
     * onModalDismissed, as nothing stops the count going below zero.
     */
    private final AtomicInteger value = new AtomicInteger();
    private static ModalWindowManager instance = null;
    private ModalWindowEventListener modalWindowEventListener = null;

    static {

        instance = new ModalWindowManager();
    }

    private ModalWindowManager() {

    }

    public static ModalWindowManager getInstance() {

        return instance;
    }
    
    public void setModalWindowEventListener(ModalWindowEventListener modalWindowEventListener){
    	this.modalWindowEventListener  = modalWindowEventListener;
    }

    public void onModalPresenting() {
        // The check runs before the increment, so only the first of nested modals notifies: 0 to 1
        // notifies, 1 to 2 does not.
        if (value.get() == 0 && modalWindowEventListener != null) {
            modalWindowEventListener.onModalPresenting(this);
        }
        value.incrementAndGet();
    }

    public void onModalDismissed() {
        value.decrementAndGet();
        if (value.get() == 0 && modalWindowEventListener != null) {
            modalWindowEventListener.onModalDismissed(this);
        }
    }

    public synchronized boolean hasOnScreenModal() {

        return value.get() > 0;
    }
}

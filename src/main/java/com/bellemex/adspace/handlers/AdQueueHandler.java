/*
 * Wraps a bounded AdQueue of AdInfo entries, adding bulk replacement, a peek that returns null
 * when the queue is empty, and removal through poll.
 */
package com.bellemex.adspace.handlers;

import com.bellemex.AdInfo;
import com.bellemex.exception.QueueOverflowException;
import com.bellemex.internal.util.AdQueue;

public class AdQueueHandler {

    private AdQueue adQueue;

    public AdQueueHandler() {
        adQueue = new AdQueue();
    }

    /**
     * Returns the maximum size, not the number of queued ads.
     */
    public int getQueueSize(){
        return adQueue.getMaxQueueSize();
    }

    public AdInfo[] getAdQueue(){
        return adQueue.getAdQueue();
    }

    public void setQueue(AdInfo[] adQueue) throws QueueOverflowException {
        // A null or empty array is ignored and leaves the current queue as it is.
        if(adQueue != null && adQueue.length > 0){
            // Checked before clearing, so an oversized array throws and the queue keeps its old
            // contents.
            if(adQueue.length > this.adQueue.getMaxQueueSize()){
                throw new QueueOverflowException();
            }
            clearQueue();
            for(AdInfo ad: adQueue){
                this.adQueue.add(ad);
            }
        }
    }

    public boolean setQueueSize(int maxQueueSize){
        return adQueue.setQueueSize(maxQueueSize);
    }

    public void clearQueue() {
        if(adQueue != null){
            adQueue.clear();
        }
    }

    public void addElement(AdInfo adInfo){
        adQueue.add(adInfo);
    }

    /**
     * Reads the head without removing it; poll() is what removes it.
     */
    public AdInfo getNextElement(){
        if(adQueue != null && !adQueue.isEmpty()){
            return adQueue.element();
        }
        return null;
    }

    public boolean isQueueEmpty(){
        return adQueue.isEmpty();
    }

    public AdInfo poll(){
        return adQueue.poll();
    }

    public boolean isQueueFull() {
        return adQueue.isFull();
    }
}

/*
 * Keeps a synchronized, duplicate-free list of RPCAudioController objects and passes each
 * lifecycle call to every one of them in the order they were added. Destroying and clearing are
 * separate steps. A caller that wants the players released and the list emptied must call
 * destroyAllControllers before clearAllControllers, since clearing first leaves nothing to
 * destroy.
 */
package com.bellemex.internal.views.avrpc;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio and video controllers an ad space's creative has made, so that closing the ad can
 * stop them all.
 */
public class AvInstanceHandler {

    /**
     * Every method is synchronized, so this object's lock guards the list; contains compares with
     * equals, so adding the same controller twice keeps it once.
     */
    private final List<RPCAudioController> controllers = new ArrayList<RPCAudioController>();

    public synchronized void addController(RPCAudioController controller) {
        if (!controllers.contains(controller)) {
            controllers.add(controller);
        }
    }

    /**
     * Stops and releases each player; the controllers stay listed until clearAllControllers.
     */
    public synchronized void destroyAllControllers() {
        for (RPCAudioController controller : controllers) {
            controller.destruct();
        }
    }

    /**
     * The ad space has been paused or resumed by the app.
     */
    public synchronized void adSpacePaused() {
        for (RPCAudioController controller : controllers) {
            controller.adSpacePaused();
        }
    }

    public synchronized void adSpaceResumed() {
        for (RPCAudioController controller : controllers) {
            controller.adSpaceResumed();
        }
    }

    /**
     * The activity holding the players has gone to the background or come back.
     */
    public synchronized void activityPaused() {
        for (RPCAudioController controller : controllers) {
            controller.onPause();
        }
    }

    public synchronized void activityResumed() {
        for (RPCAudioController controller : controllers) {
            controller.onResume();
        }
    }

    /**
     * Drops the references without calling destruct on them.
     */
    public synchronized void clearAllControllers() {
        controllers.clear();
    }

}

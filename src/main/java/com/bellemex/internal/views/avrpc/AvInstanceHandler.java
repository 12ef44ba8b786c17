package com.bellemex.internal.views.avrpc;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio and video controllers an ad space's creative has made, so that closing the ad can
 * stop them all.
 */
public class AvInstanceHandler {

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

    public synchronized void clearAllControllers() {
        controllers.clear();
    }

}

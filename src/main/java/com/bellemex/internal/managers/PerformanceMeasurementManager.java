/*
 * Tracks performance requests that have been started and hands back finished ones, one per call,
 * in the order they were created.
 */
package com.bellemex.internal.managers;

import com.bellemex.internal.entity.PerfReq;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PerformanceMeasurementManager {

    private List<PerfReq> activeRequests = new CopyOnWriteArrayList<PerfReq>();

    public PerfReq getNewPerfRequest() {
        PerfReq perfReq = new PerfReq();
        perfReq.start();
        addActivePerfReq(perfReq);
        return perfReq;
    }

    public PerfReq getFinishedRequest() {

        // Returns the first entry whose status has left UNKNOWN, or null; the copy-on-write list
        // lets it remove that entry mid-loop because the loop walks a snapshot.
        for (PerfReq perReq : activeRequests) {
            if (perReq.getStatus() != PerfReq.PerformanceStatus.UNKNOWN) {
                activeRequests.remove(perReq);
                return perReq;
            }
        }

        return null;
    }

    private void addActivePerfReq(PerfReq perfReq) {
        activeRequests.add(perfReq);
    }
}

/*
 * Runs one delayed task on the main thread and lets it be paused, resumed or stopped. scheduleTask
 * posts the task and records its delay and start time, and pause removes it. resume reposts it for
 * the part of the delay that has not yet passed, but never less than five seconds. An optional
 * pending-pause task is posted right after scheduling and is cleared by resume.
 */
package com.bellemex.internal.util;

import android.os.Handler;
import android.os.Looper;

public class WSTaskScheduler
{
    private Handler taskHandler;
    private long waitingTime;
    private long timerStartTime;
    private Runnable taskTobeExecuted;
    private Runnable pendingPauseTaskToBeExecuted;
    private static final String TAG = WSTaskScheduler.class.getSimpleName();
    /**
     * Buffer time wait value in milli seconds.
     */
    private static final int BUFFER_WAIT_TIME = 5 * 1000;

    private State currentState;

    public static enum State {
        RUNNING, PAUSED, STOPPED
    }

    public WSTaskScheduler()
    {
        // The main looper makes tasks run on the UI thread, whatever thread schedules them.
        taskHandler = new Handler(Looper.getMainLooper());
    }

    public void scheduleTask(Runnable taskToExecuted, long updateFrequency)
    {
        waitingTime = updateFrequency;
        timerStartTime = System.currentTimeMillis();
        // The runnable runs once; running it again needs another scheduleTask call.
        taskHandler.postDelayed(taskToExecuted, updateFrequency);
        taskTobeExecuted = taskToExecuted;
        currentState = State.RUNNING;
        if (pendingPauseTaskToBeExecuted != null) {
            // Posted with no delay, so it runs right after the scheduling call.
            taskHandler.post(pendingPauseTaskToBeExecuted);
        }
    }

    public void setPendingPauseTask(Runnable task){
        this.pendingPauseTaskToBeExecuted = task;
    }
    
    public synchronized void pause()
    {
        taskHandler.removeCallbacks(taskTobeExecuted);
        currentState = State.PAUSED;
    }

    public synchronized void resume()
    {

        if (pendingPauseTaskToBeExecuted != null) {
            pendingPauseTaskToBeExecuted = null;
        }

        // Nothing happens unless the state is PAUSED, so calling resume after stop or while
        // running posts nothing.
        if (currentState == State.PAUSED) {
            // Remaining delay is the wait minus the elapsed time. With a 30000 ms wait, pausing
            // after 10000 ms resumes with 20000 ms; pausing after 27000 ms gives 3000 ms, which is
            // raised to 5000.
            long delay = waitingTime - (System.currentTimeMillis() - timerStartTime);
            // Add Buffer value of 5 seconds if current wait time for task
            // execution is less than 5 seconds from now
            if (delay < BUFFER_WAIT_TIME) {
                delay = BUFFER_WAIT_TIME;
            }
            // A later pause measures the time elapsed since this resume against the original
            // waitingTime.
            timerStartTime = System.currentTimeMillis();
            if (taskTobeExecuted != null) {
                taskHandler.postDelayed(taskTobeExecuted, delay);
            }
            currentState = State.RUNNING;
        }
    }

    public State getSchedulerState()
    {
        return currentState;
    }

    public synchronized void stop()
    {
        if (taskTobeExecuted != null) {
            taskHandler.removeCallbacks(taskTobeExecuted);
        }
        currentState = State.STOPPED;
    }
}

/*
 * Base for polling worker threads: a subclass supplies handler(), and run() calls it again and
 * again until stopRunning() raises the stop flag. Between passes it sleeps mSleepTime ms, but only
 * when that is positive. Both flags are volatile so that other threads see changes to them.
 */
package com.jalnovio.t100.remote;

/**
 * A thread that calls handler() over and over, sleeping the given time between passes, from
 * startRunning() until stopRunning().
 */
public abstract class EasyThread extends Thread {
    private int mSleepTime;
    private volatile boolean mRunning = false;
    private volatile boolean mStopping = false;

    public EasyThread(int sleep_time) {
        mSleepTime = sleep_time;
    }

    public abstract void handler();

    public void startRunning() {
        mStopping = false;
        // mRunning is set before start(), so isRunning() is already true when startRunning
        // returns. A Thread can be started only once, so each instance runs one loop.
        mRunning = true;
        start();
    }

    public void stopRunning() {
        mStopping = true;
    }

    /* true until the loop has ended */
    public boolean isRunning() {
        return mRunning;
    }

    /* true once a stop was asked for */
    public boolean isStopping() {
        return mStopping;
    }

    @Override
    public void run() {
        try {
            while (!mStopping) {
                handler();
                // Checking the stop flag again here skips a final sleep once stop has been asked
                // for, so the loop ends sooner.
                if (mSleepTime > 0 && !mStopping) {
                    try {
                        Thread.sleep(mSleepTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } finally {
            // In finally, so the flag drops even if handler() throws; callers that wait on
            // isRunning() rely on this.
            mRunning = false;
        }
    }
}

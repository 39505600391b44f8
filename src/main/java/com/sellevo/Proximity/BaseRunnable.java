/*
 * Keeps one background thread that idles in 500 ms waits until it is destroyed. startServiceThread
 * creates the thread, or wakes it if it already exists. destroy sets the flag, notifies the thread
 * and yields until it has ended. Both paths share this object's monitor.
 */
package com.sellevo.Proximity;

public class BaseRunnable implements Runnable{
    protected Thread                  thread;

    protected volatile boolean        destroyed = false;

    public Thread destroy() {
        Thread localT = thread;
        // The flag is volatile, so run sees it without holding the lock, and notifyAll ends the
        // current wait early.
        destroyed     = true;
        synchronized (this) {
            notifyAll();
        }
        if (localT != null) {
            while (localT.isAlive()) {
                Thread.yield();
            }
        }
        return thread;
    }

    public synchronized void startServiceThread() {
        destroyed = false;
        // A second call while the thread exists only wakes it and does not start another one.
        if (thread == null) {
            thread = new Thread(this);
            Thread threadLocal = thread;

            while ((threadLocal != null) && threadLocal.isAlive()) {
                Thread.yield();
            }
            thread.start();
        }else{
            notifyAll();
        }
    }

    public synchronized void run() {
        try {
            while (!destroyed) {

                if (!destroyed) {
                    try {
                        wait(500);
                    } catch (Exception e) {}
                }
            }
        } catch (Throwable e) {}

        // Clearing thread lets a later startServiceThread create a fresh one.
        thread = null;
    }

}

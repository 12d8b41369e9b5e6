package com.ZENDAVEL.VMobile.Service;

/**
 * Shared count of new event logs, as the older service's log-count query last read it.
 */
public class LogCounter {

    private static final LogCounter sCounter = new LogCounter();

    private int mCount = 0;

    public static LogCounter sharedCounter() {
        return sCounter;
    }

    public synchronized void setCount(int count) {
        mCount = count;
    }
}

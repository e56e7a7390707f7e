/*
 * Mutable counter that starts at zero and is read and written only through static accessors;
 * setCount returns the value it stored.
 */
package com.apptimize;

class ThreadState {
    private int count;

    private ThreadState() {
        this.count = 0;
    }

    ThreadState(ThreadLocalFactory threadLocalFactory) {
        this();
    }

    static int getCount(ThreadState threadState) {
        return threadState.count;
    }

    static int setCount(ThreadState threadState, int count) {
        threadState.count = count;
        return count;
    }
}

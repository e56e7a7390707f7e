/*
 * Tracks a nesting depth for each thread: enter and exit change only the calling thread's counter,
 * so they must be paired on the same thread to bring it back to zero.
 */
package com.apptimize;

public class ReentrancyCounter
{
    public void enter() {
        ThreadState counter = depth.get();
        ThreadState.setCount(counter, ThreadState.getCount(counter) + 1);
    }

    public void exit() {
        ThreadState counter = depth.get();
        ThreadState.setCount(counter, ThreadState.getCount(counter) - 1);
    }

    public int getDepth() {
        return ThreadState.getCount(depth.get());
    }

    private ThreadLocal<ThreadState> depth = new ThreadLocalFactory(this);
}

package com.apptimize;

public class ReentrancyCounter
{
    public void enter() {
        Counter counter = depth.get();
        counter.count = counter.count + 1;
    }

    public void exit() {
        Counter counter = depth.get();
        counter.count = counter.count - 1;
    }

    public int getDepth() {
        return depth.get().count;
    }

    private ThreadLocal<Counter> depth = new ThreadLocalFactory(this);
}

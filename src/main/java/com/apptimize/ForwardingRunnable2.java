package com.apptimize;

class ForwardingRunnable2 implements Runnable {
    final ExecutionWrapper wrapper;
    ForwardingRunnable2 (ExecutionWrapper wrapper) {
        this.wrapper = wrapper;
    }
    @Override
    public void run () {
        this.wrapper.runnable.run();
    }
}

/*
 * Adapts an ExecutionWrapper to Runnable by running the wrapper's own runnable field.
 */
package com.apptimize;

class WrappedTaskRunner implements Runnable {
    final ExecutionWrapper wrapper;
    WrappedTaskRunner (ExecutionWrapper wrapper) {
        this.wrapper = wrapper;
    }
    @Override
    public void run () {
        this.wrapper.runnable.run();
    }
}

/*
 * Wraps a runnable so each run first records the current wall-clock time on its owner, under the
 * owner's lock, then runs the wrapped work.
 */
package com.apptimize;

class TimestampingRunnable implements Runnable {
  final TimedTask owner;
  final Runnable runnable;

  TimestampingRunnable(TimedTask timestampOwner, Runnable runnable) {
    owner = timestampOwner;
    this.runnable = runnable;
  }

  @Override
  public void run() {
    synchronized (owner) {
      owner.lastRunMillis = System.currentTimeMillis();
    }
    runnable.run();
  }
}

/*
 * When run, posts a notifier wrapping this runnable to the dispatcher, which reaches the stored
 * listener instead of this runnable calling it directly.
 */
package com.apptimize;

final class ExperimentsProcessedRunnable implements Runnable {
  final Apptimize.OnExperimentsProcessedListener listener;

  ExperimentsProcessedRunnable(Apptimize.OnExperimentsProcessedListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    Dispatcher.post(new ProcessedListenerNotifier(this));
  }
}

/*
 * Wraps one adapter view node so that its refresh can be posted or run later as a Runnable, on
 * whichever thread executes it.
 */
package com.apptimize;

/** Refreshes an adapter view node for an AdapterObserver. */
class AdapterViewRefresh implements Runnable {
    final AdapterObserver observer;
    final AdapterViewNode adapterViewNode;

    AdapterViewRefresh(AdapterObserver observer, AdapterViewNode adapterViewNode) {
        this.observer = observer;
        this.adapterViewNode = adapterViewNode;
    }

    @Override
    public void run() {
        adapterViewNode.refresh();
    }
}

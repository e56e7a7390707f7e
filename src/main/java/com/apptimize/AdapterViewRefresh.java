package com.apptimize;

/** Refreshes an adapter view node for an AdapterHolder. */
class AdapterViewRefresh implements Runnable {
    final AdapterHolder holder;
    final AdapterViewNode adapterViewNode;

    AdapterViewRefresh(AdapterHolder holder, AdapterViewNode adapterViewNode) {
        this.holder = holder;
        this.adapterViewNode = adapterViewNode;
    }

    @Override
    public void run() {
        adapterViewNode.refresh();
    }
}

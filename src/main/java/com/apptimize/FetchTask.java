/*
 * Runnable that starts the owner's fetcher on the owner's URL, passing a FetchCallback tied back
 * to this task.
 */
package com.apptimize;

class FetchTask implements Runnable {
    final FetchRequest owner;

    FetchTask(FetchRequest owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.fetcher.fetch(owner.url, new FetchCallback(this));
    }
}

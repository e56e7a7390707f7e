/*
 * When run, it sets the owner's current reference to null, so later reads of that reference get
 * null.
 */
package com.apptimize;

class ClearReferenceTask implements Runnable {
    final ReferenceHolder owner;

    ClearReferenceTask(ReferenceHolder owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.current.set(null);
    }
}

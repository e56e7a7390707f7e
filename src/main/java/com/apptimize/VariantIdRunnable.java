/*
 * When run, posts a VariantIdTask built from this runnable, and so carrying its variantId, to
 * Dispatcher.
 */
package com.apptimize;

final class VariantIdRunnable implements Runnable {

    final Long variantId;

    VariantIdRunnable(Long variantId) {
        this.variantId = variantId;
    }

    @Override // java.lang.Runnable
    public void run() {
        Dispatcher.post(new VariantIdTask(this));
    }
}

package com.apptimize;

final class VariantIdRunnable implements Runnable {

    final Long variantId;

    VariantIdRunnable(Long l) {
        this.variantId = l;
    }

    @Override // java.lang.Runnable
    public void run() {
        Dispatcher.post(new VariantIdTask(this));
    }
}

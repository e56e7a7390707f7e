/*
 * Runnable that flushes the controller's flushable, which it reads at run time rather than at
 * construction. It does nothing when the environment's settings report disabled or no flushable is
 * set.
 */
package com.apptimize;

class FlushTask implements Runnable {
    final FlushController owner;
    final Environment env;
    FlushTask(FlushController owner, Environment env) {
        this.owner = owner;
        this.env = env;
    }
    @Override
    public void run() {
        if(!this.env.getSettings().isEnabled()) {
            return;
        }
        if (this.owner.flushable != null) {
            this.owner.flushable.flush();
        }
    }
}

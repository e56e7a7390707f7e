/*
 * Holds a customer user id; running it posts a SetUserIdTask built from this task to the
 * Dispatcher.
 */
package com.apptimize;

final class CustomerUserIdTask implements Runnable {
    final String customerUserId;

    CustomerUserIdTask(String customerUserId) {
        this.customerUserId = customerUserId;
    }

    @Override
    public void run() {
        Dispatcher.post(new SetUserIdTask(this));
    }
}

/*
 * Passes each activity reported through the callback straight to the session held by the owning
 * event handler.
 */
package com.apptimize;

import android.app.Activity;

class ActivityForwarder implements ActivityCallback {
    final ActivityEventHandler owner;

    ActivityForwarder(ActivityEventHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onActivity(Activity activity) {
        owner.session.handleActivity(activity);
    }

}

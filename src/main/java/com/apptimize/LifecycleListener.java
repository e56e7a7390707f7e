package com.apptimize;

import android.app.Activity;

/** The steps of each activity, as the Application reports them (ActivityCallbacks). */
interface LifecycleListener
{
	void onActivityCreated(Activity activity);

	void onActivityStarted(Activity activity);

	void onActivityResumed(Activity activity);

	void onActivityPaused(Activity activity);

	void onActivityStopped(Activity activity);

	void onActivitySaveInstanceState(Activity activity);

	void onActivityDestroyed(Activity activity);
}

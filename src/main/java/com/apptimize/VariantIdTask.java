/*
 * Adds a variant id to the core store's forced experiments, and does nothing while the task is
 * blocked or before the core exists.
 */
package com.apptimize;

/** Forces a variant on this device (QA). */
class VariantIdTask implements Runnable
{
	final VariantIdRunnable call;

	VariantIdTask(final VariantIdRunnable call)
	{
		this.call = call;
	}

	@Override
	public void run()
	{
		if (Apptimize.blocked(VariantIdTask.class.getSimpleName()) || Apptimize.core == null)
		{
			return;
		}
		Apptimize.core.getStore().addForcedExperiment(this.call.variantId);
	}
}

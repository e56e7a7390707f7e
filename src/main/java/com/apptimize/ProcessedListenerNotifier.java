/*
 * Runnable that, when run, tells the listener held by its ExperimentsProcessedRunnable that
 * experiments were processed.
 */
package com.apptimize;

class ProcessedListenerNotifier implements Runnable
{
	final ExperimentsProcessedRunnable call;

	ProcessedListenerNotifier(final ExperimentsProcessedRunnable call)
	{
		this.call = call;
	}

	@Override
	public void run()
	{
		this.call.listener.onExperimentsProcessed();
	}
}

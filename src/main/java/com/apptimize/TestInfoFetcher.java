/*
 * A Runnable that stores Apptimize.core's test infos in the shared AtomicReference. It leaves the
 * reference unchanged when the call is blocked or the core is null.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

class TestInfoFetcher implements Runnable
{
	final TestInfoSupplier supplier;
	final AtomicReference<Map<String, ApptimizeTestInfo>> result;

	TestInfoFetcher(final TestInfoSupplier supplier, final AtomicReference<Map<String, ApptimizeTestInfo>> result)
	{
		this.supplier = supplier;
		this.result = result;
	}

	@Override
	public void run()
	{
		if (Apptimize.blocked(TestInfoFetcher.class.getSimpleName()) || Apptimize.core == null)
		{
			return;
		}
		this.result.set(Apptimize.core.getTestInfos());
	}
}

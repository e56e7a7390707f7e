package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/** Holds a value until a ClearReferenceTask drops it. */
class ReferenceHolder<T>
{
	final AtomicReference<T> current = new AtomicReference<T>(null);
}

package com.apptimize;

import java.lang.ref.WeakReference;

/** A weak reference to a window's root view, equal by the view's identity (a map key). */
final class WindowRef
{
	private final WeakReference<Object> ref;
	private final int hash;

	WindowRef(final Object view)
	{
		this.ref = new WeakReference<>(view);
		this.hash = System.identityHashCode(view);
	}

	Object get()
	{
		return this.ref.get();
	}

	@Override
	public boolean equals(final Object o)
	{
		return o == this || o instanceof WindowRef && ((WindowRef) o).hash == this.hash && ((WindowRef) o).get() == this.get() && this.get() != null;
	}

	@Override
	public int hashCode()
	{
		return this.hash;
	}
}

package com.apptimize;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A value computed per node of the metadata tree during the decision walk. Entering a node of type T pushes
 * {@link #convert}'s value, other nodes inherit their parent's; leaving a node pops it.
 */
public abstract class Filter<T, R>
{
	/** Opaque switch; stays 0. */
	static final int mode = 0;

	private final Class<T> type;
	private final R initial;
	private final Deque<Object> values = new ArrayDeque<>();

	protected Filter(final Class<T> type, final R initial)
	{
		this.type = type;
		this.initial = initial;
	}

	protected abstract R convert(T item);

	/** @return the value of the node being walked (the initial value outside any node) */
	@SuppressWarnings("unchecked")
	public R getValue()
	{
		return this.values.isEmpty() ? this.initial : (R) unwrap(this.values.peek());
	}

	public R getDefaultValue()
	{
		return this.initial;
	}

	final void enter(final Object node)
	{
		final R value = this.type.isInstance(node) ? this.convert(this.type.cast(node)) : this.getValue();
		this.values.push(value == null ? this : value);
	}

	final void exit()
	{
		this.values.pop();
	}

	// ArrayDeque takes no nulls: the filter itself stands for a null value
	private Object unwrap(final Object value)
	{
		return value == this ? null : value;
	}
}

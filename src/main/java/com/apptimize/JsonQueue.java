package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/** Holds the latest items up to a capacity, dropping the oldest, until they are taken. */
final class JsonQueue<E>
{
	private final int capacity;
	private final ArrayDeque<E> items = new ArrayDeque<>();

	JsonQueue(final int capacity)
	{
		this.capacity = capacity;
	}

	synchronized void add(final E item)
	{
		if (this.items.size() == this.capacity)
		{
			this.items.removeFirst();
		}
		this.items.addLast(item);
	}

	/** Takes every held item, oldest first. */
	synchronized Iterable<E> getAll()
	{
		final List<E> all = new ArrayList<>(this.items);
		this.items.clear();
		return all;
	}
}

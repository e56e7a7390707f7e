package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** A node of a RuleTrie: a gate key, the entries of paths that end here, and the rules below. */
class Rule
{
	private static final AtomicInteger nextId = new AtomicInteger();

	private final Integer id = nextId.incrementAndGet();
	private final Key gate;
	private final List<Entry> entries = new ArrayList<>();
	private final RuleTrie children = RuleTrie.create();
	private int generation;

	private Rule(final Key gate, final int generation)
	{
		this.gate = gate;
		this.generation = generation;
	}

	static Rule create(final List<Key> keys, final List<Entry> entries, final Key gate, final int generation)
	{
		final Rule rule = new Rule(gate, generation);
		rule.addPath(keys, entries, 0, generation);
		return rule;
	}

	Integer getId()
	{
		return this.id;
	}

	Key getGate()
	{
		return this.gate;
	}

	Collection<Entry> getEntries()
	{
		return this.entries;
	}

	RuleTrie goesTo()
	{
		return this.children;
	}

	/** Adds the path keys[start..] below this rule; entries of an older generation are replaced. */
	void addPath(final List<Key> keys, final List<Entry> entries, final int start, final int generation)
	{
		if (this.generation != generation)
		{
			this.entries.clear();
			this.generation = generation;
		}
		if (start >= keys.size())
		{
			this.entries.addAll(entries);
		}
		else
		{
			this.children.addPath(keys, entries, start, generation);
		}
	}

	/** @return whether a path of this generation runs through the rule; drops the rules below that have none */
	boolean retainMatching(final int generation)
	{
		if (this.generation != generation)
		{
			return false;
		}
		this.children.retainMatching(generation);
		return true;
	}
}

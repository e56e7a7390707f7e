package com.apptimize;

/** Applies something to the nodes below a metadata node. */
public abstract class NodeWalker
{
	public abstract void applyAll(RuleSource node);
}

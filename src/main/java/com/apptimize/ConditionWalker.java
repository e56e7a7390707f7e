package com.apptimize;

/** Applies something to the nodes below a metadata node. */
public abstract class ConditionWalker
{
	public abstract void applyAll(RuleSource node);
}

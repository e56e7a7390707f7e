/*
 * Passes one RuleVisitor to the children of a RuleSource by calling accept on them in order, so
 * the visitor decides what each child does.
 */
package com.apptimize;

public class ApplyingVisitor extends NodeWalker
{
	private final RuleVisitor visitor;

	public ApplyingVisitor(final RuleVisitor visitor)
	{
		super();
		this.visitor = visitor;
	}

	@Override
	public void applyAll(final RuleSource node)
	{
		final int flowControl = Filter.mode;
		for (final RuleSource child : node.getChildren())
		{
			child.accept(this.visitor);
			if (flowControl != 0)
			{
				break;
			}
		}
	}
}

package com.apptimize;

public class ApplyingVisitor extends ConditionWalker
{
	private final RuleVisitor visitor;

	public ApplyingVisitor(final RuleVisitor rv)
	{
		super();
		this.visitor = rv;
	}

	@Override
	public void applyAll(final RuleSource condition)
	{
		final int flowControl = Filter.mode;
		for (final RuleSource child : condition.getChildren())
		{
			child.accept(this.visitor);
			if (flowControl != 0)
			{
				break;
			}
		}
	}
}

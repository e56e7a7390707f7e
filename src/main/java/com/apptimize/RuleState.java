package com.apptimize;

/** StateResolver's value for a metadata node. */
class RuleState
{
	final boolean enabled;
	/** no hide condition holds */
	final boolean visible;
	/** the node has show conditions and all of them hold */
	final boolean tracked;

	RuleState(final EnabledState enabled, final HiddenState hidden, final VisibleState visible)
	{
		this.enabled = enabled == EnabledState.ENABLED;
		this.visible = hidden == HiddenState.SHOWN;
		this.tracked = visible == VisibleState.VISIBLE;
	}

	/** The state above the root: enabled and shown, nothing shown by a condition yet. */
	static RuleState initial()
	{
		return new RuleState(EnabledState.ENABLED, HiddenState.SHOWN, VisibleState.NOT_VISIBLE);
	}
}

package com.apptimize;

/** A config item that a test decides by name: a variable's value or a code block's method. */
abstract class ExperimentValue extends ConfigItem
{
	private final String name;
	private final boolean usesDefault;

	ExperimentValue(final String name, final boolean usesDefault, final HideConditions attributes,
			final ShowConditions actions)
	{
		super(attributes, actions);
		this.name = name;
		this.usesDefault = usesDefault;
	}

	String getName()
	{
		return this.name;
	}

	/** Whether the variant keeps the default (the caller's value applies). */
	boolean usesDefault()
	{
		return this.usesDefault;
	}

	abstract Object getValue();
}

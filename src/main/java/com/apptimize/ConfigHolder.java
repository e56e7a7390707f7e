package com.apptimize;

/** A named visual change with a value; written by ConfigHolderJson. */
class ConfigHolder
{
	final Input input;
	final String name;
	final Object value;

	ConfigHolder(final Input input, final String name, final Object value)
	{
		this.input = input;
		this.name = name;
		this.value = value;
	}
}

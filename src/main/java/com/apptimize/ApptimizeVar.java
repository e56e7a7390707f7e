package com.apptimize;

/** A dynamic variable: its value comes from the running variant, else the default. */
public class ApptimizeVar<T>
{
	// the type name is a hidden string, empty like the config items' type names
	static final String TYPE_DOUBLE = "";

	final String name;
	final String type;
	final T defaultValue;
	final Object qualifier;
	final String requiredValue;

	ApptimizeVar(final String name, final String type, final T defaultValue, final Object qualifier,
			final String requiredValue)
	{
		this.name = name;
		this.type = type;
		this.defaultValue = defaultValue;
		this.qualifier = qualifier;
		this.requiredValue = requiredValue;
	}

	/** Creates the variable, or returns the one already registered under its name. */
	public static ApptimizeVar<Double> createDouble(final String name, final double defaultValue)
	{
		return register(new ApptimizeVar<Double>(name, TYPE_DOUBLE, defaultValue, null, null));
	}

	@SuppressWarnings("unchecked")
	private static <T> ApptimizeVar<T> register(final ApptimizeVar<T> variable)
	{
		return (ApptimizeVar<T>) Invoker.invoke(Apptimize.TAG, variable, new VariableRegistration(variable));
	}

	public T value()
	{
		return Apptimize.valueOf(this);
	}
}

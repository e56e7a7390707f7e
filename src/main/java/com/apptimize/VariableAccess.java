/*
 * Static readers of an ApptimizeVar's fields for the rest of the SDK; the private constructor
 * keeps the class from being instantiated.
 */
package com.apptimize;

/** The SDK's reads of an ApptimizeVar's fields. */
final class VariableAccess
{
	private VariableAccess()
	{
	}

	static String getKey(final ApptimizeVar<?> variable)
	{
		// Builds the lookup key from the session key prefix, the variable's type and its name, in
		// that order.
		return ConfigItem.joinParts(ApptimizeSession.keyPrefix, variable.type, variable.name);
	}

	static String getName(final ApptimizeVar<?> variable)
	{
		return variable.name;
	}

	static String getType(final ApptimizeVar<?> variable)
	{
		return variable.type;
	}

	static Object getDefaultValue(final ApptimizeVar<?> variable)
	{
		return variable.defaultValue;
	}

	static Object getQualifier(final ApptimizeVar<?> variable)
	{
		return variable.qualifier;
	}

	static String getRequiredValue(final ApptimizeVar<?> variable)
	{
		return variable.requiredValue;
	}

	static Object getValue(final ApptimizeVar<?> variable)
	{
		return variable.value();
	}
}

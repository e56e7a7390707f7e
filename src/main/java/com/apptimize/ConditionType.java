package com.apptimize;

/** The type of a targeting condition; its category is Condition.categoryOf. */
public enum ConditionType
{
	EQUALS, NOT_EQUALS, MATCHES_REGEX, NOT_MATCHES_REGEX, GREATER_THAN, GREATER_THAN_OR_EQUAL, LESS_THAN,
	LESS_THAN_OR_EQUAL, IS_TRUE, MATCHES_ANY_MAP, IN_LIST, NOT_IN_LIST, INTERSECTS, AND, OR, NOT, IS_UNDETERMINED,
	IS_DETERMINED, NOT_SET, IS_SET, HAS_KEY, MISSING_KEY, IS_KNOWN_TYPE, IS_UNKNOWN_TYPE, UNKNOWN;

	/** @return the type whose wire name (toString) is name, UNKNOWN when there is none */
	public static ConditionType fromString(final String name)
	{
		for (final ConditionType type : values())
		{
			if (type != UNKNOWN && type.toString().equalsIgnoreCase(name))
			{
				return type;
			}
		}
		return UNKNOWN;
	}
}

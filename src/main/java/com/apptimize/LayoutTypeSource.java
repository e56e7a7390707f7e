package com.apptimize;

/** The type source of integer layout properties. */
class LayoutTypeSource
{
	Class<? extends Number> getNumberType()
	{
		return Integer.class;
	}
}

package com.apptimize;

import java.util.HashSet;

/**
 * The names of the properties whose values are images. The names are hidden strings,
 * so the set stays empty and no variant value is taken for an image.
 */
final class AllowedNameSet extends HashSet<String>
{
	AllowedNameSet()
	{
		super();
	}
}

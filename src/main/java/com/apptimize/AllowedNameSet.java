package com.apptimize;

import java.util.HashSet;

/**
 * The names of the properties whose values are images. The first commit's list of names is
 * hidden, so the set stays empty here and no variant value is taken for an image.
 */
final class AllowedNameSet extends HashSet<String>
{
	AllowedNameSet()
	{
		super();
	}
}

package com.apptimize;

import java.util.List;

/** Holder of two condition lists (targeting of an experiment variant). */
public interface PrimaryItemsHolder
{
	List<Condition> getPrimaryItems();

	List<Condition> getSecondaryItems();
}

package com.apptimize;

import java.util.List;

/** A node of the metadata tree that carries targeting conditions and can be visited. */
public interface RuleSource
{
	/** @return the conditions of which any one, when it holds, hides the node */
	List<Condition> getHideConditions();

	/** @return the conditions that must all hold for the node to show */
	List<Condition> getShowConditions();

	boolean accept(RuleVisitor visitor);

	List<RuleSource> getChildren();
}

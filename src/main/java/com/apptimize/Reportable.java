package com.apptimize;

import java.util.List;

import org.json.JSONArray;

/** A node of the metadata tree that reports its targeting against a context. */
public interface Reportable extends RuleSource
{
	JSONArray toJsonPrimary(EvaluationContext context);

	JSONArray toJsonSecondary(EvaluationContext context);

	boolean accept(Visitor visitor);

	List<RuleSource> copyItems();
}

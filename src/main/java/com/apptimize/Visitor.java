package com.apptimize;

/** Visitor of the metadata tree: experiments (Event) as well as config items (RuleVisitor). */
interface Visitor extends RuleVisitor
{
	boolean visit(Event event);
}

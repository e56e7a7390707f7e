package com.apptimize;

/** The category of a ConditionType: how a condition's value and operand are evaluated. */
public enum ConditionCategory
{
	COMPARISON, MAP, LIST, SET, COMBINATOR, LOCAL, INVALID
}

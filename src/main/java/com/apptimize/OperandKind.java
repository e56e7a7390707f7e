package com.apptimize;

/** The category of a ConditionType: how a condition's value and operand are evaluated. */
public enum OperandKind
{
	COMPARISON, MAP, LIST, SET, COMBINATOR, LOCAL, INVALID
}

package com.apptimize;

/** Owner of the ParametersListener the decision walk runs. */
class ParamsFactory
{
	/** Opaque switch; stays false. */
	static boolean toggled;
}

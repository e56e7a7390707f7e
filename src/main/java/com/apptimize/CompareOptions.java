package com.apptimize;

/** Options of Key.compare; the default compares every attribute of the needle exactly. */
class CompareOptions
{
}

package com.apptimize;

/** The scheduler a NodeRunTask belongs to. */
class NodeScheduler
{
}

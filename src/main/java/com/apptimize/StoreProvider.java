package com.apptimize;

/** Gives access to the SDK's DataStore (for SettingsStore and EventManager). */
interface StoreProvider
{
	DataStore getStore();
}

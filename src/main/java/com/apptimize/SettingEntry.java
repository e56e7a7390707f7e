package com.apptimize;

/** A registered setting: its parser and its owner. */
final class SettingEntry<T>
{
	Setting<T> setting;
	SettingCallback<T> callback;
}

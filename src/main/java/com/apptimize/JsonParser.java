package com.apptimize;

/** Parses a JSON text into its JSON value; the settings store reads its JSON settings with these. */
interface JsonParser<T> extends Setting<T>
{
}

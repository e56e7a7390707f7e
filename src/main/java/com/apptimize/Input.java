/*
 * Parses, serialises and flattens visual changes. fromJson builds an Input from the "keys" path
 * and the "values" entries of a JSON object, and listFromJson does the same for each element of an
 * array. serialize and toJson write the same two fields back out. setExperimentId stamps one id on
 * an input and its entries, and collectEntries merges the entries of many inputs into one list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** A visual change: the view path (keys) and the entries applied there. */
public class Input extends Entry
{
	public final List<Key> keys;
	public final List<Entry> values;

	/**
	 * Keeps the given lists without copying them, so later changes the caller makes to those lists
	 * show through here.
	 */
	Input(final List<Key> keys, final List<Entry> values)
	{
		this.keys = keys;
		this.values = values;
	}

	@Override
	public void setExperimentId(final long experimentId)
	{
		super.setExperimentId(experimentId);
		// Each child entry gets the same id, so entries that collectEntries pulls out later still
		// carry it.
		for (final Entry entry : this.values)
		{
			entry.setExperimentId(experimentId);
		}
	}

	public static List<Entry> collectEntries(final List<Input> inputs)
	{
		final List<Entry> entries = new ArrayList<>();
		for (final Input input : inputs)
		{
			entries.addAll(input.values);
		}
		return entries;
	}

	public static Input fromJson(final JSONObject json) throws org.json.JSONException
	{
		final List<Entry> values = new ArrayList<>();
		final JSONArray array = json.optJSONArray("values");
		for (int i = 0; array != null && i < array.length(); i++)
		{
			values.add(Entry.fromJson(array.optJSONObject(i)));
		}
		return new Input(Key.listFromJson(json.optJSONArray("keys")), values);
	}

	public static List<Input> listFromJson(final JSONArray array) throws org.json.JSONException
	{
		final List<Input> inputs = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++)
		{
			inputs.add(fromJson(array.optJSONObject(i)));
		}
		return inputs;
	}

	public static JSONObject serialize(final Input input)
	{
		final JSONArray values = new JSONArray();
		for (final Entry entry : input.values)
		{
			values.put(entry.toJson());
		}
		final JSONObject json = new JSONObject();
		try
		{
			json.put("keys", Key.serialize(input.keys));
			json.put("values", values);
		}
		catch (final org.json.JSONException e)
		{
			// The checked JSONException becomes an unchecked IllegalStateException, so serialize
			// and toJson need no throws clause.
			throw new IllegalStateException(e);
		}
		return json;
	}

	public static JSONArray toJson(final List<Input> inputs)
	{
		final JSONArray array = new JSONArray();
		for (final Input input : inputs)
		{
			array.put(serialize(input));
		}
		return array;
	}

	@Override
	public JSONObject toJson()
	{
		return serialize(this);
	}
}

/*
 * Describes one step of a view path, either as attribute values or as a reflective target, and
 * matches one step against another. compare counts how many of this key's attributes another key
 * shares, and matchDepth returns that count as the match score. The JSON helpers choose the
 * reflective form whenever a "type" field is present.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A step of a view path: a set of attributes, or a reflective target. */
public class Key
{
	private final Map<String, Object> attributes;
	private final ReflectionTarget target;

	public Key(final Map<String, Object> attributes)
	{
		// Copies the map so the caller's later changes cannot reach the key; a null map becomes an
		// empty one.
		this.attributes = attributes == null ? new HashMap<String, Object>() : new HashMap<>(attributes);
		this.target = null;
	}

	public Key(final ReflectionTarget target)
	{
		this.attributes = new HashMap<>();
		this.target = target;
	}

	/** @return the number of this key's attributes the other key carries, or -1 if one differs */
	public int compare(final Key other, final CompareOptions options)
	{
		// The two targets must be equal first; two null targets count as equal.
		if (!Objects.equals(this.target, other.target))
		{
			return -1;
		}
		for (final Map.Entry<String, Object> entry : this.attributes.entrySet())
		{
			// A name the other key lacks reads as null, so it fails unless this key's value is
			// null too. Example: {a=1, b=2} against {a=1, b=2, c=3} gives 2, and against {a=1}
			// gives -1. Extra attributes on the other key never matter.
			if (!Objects.equals(entry.getValue(), other.attributes.get(entry.getKey())))
			{
				return -1;
			}
		}
		return this.attributes.size();
	}

	/** @return how specifically this key (a rule's gate) matches the given node, negative for no match */
	public int matchDepth(final Key node, final BindingContext bindings)
	{
		return this.compare(node, new CompareOptions());
	}

	public JSONObject toJson() throws JSONException
	{
		final JSONObject json = new JSONObject(this.attributes);
		if (this.target != null)
		{
			// org.json drops any key that is put with a null value, so a null qualifier leaves no
			// "qualifier" field, and fromJson then reads it back as null.
			json.put("returnClassName", this.target.returnClassName).put("type", this.target.type.getName())
					.put("qualifier", this.target.qualifier == null ? null : this.target.qualifier.getName()).put("index", this.target.index);
		}
		return json;
	}

	public static Key fromJson(final JSONObject json) throws JSONException
	{
		if (json.has("type"))
		{
			try
			{
				return ReflectionCache.getCached(json.getString("returnClassName"), Class.forName(json.getString("type")),
						json.has("qualifier") ? Class.forName(json.getString("qualifier")) : null, json.has("index") ? json.getInt("index") : null);
			}
			catch (final ClassNotFoundException e)
			{
				// Rewraps a missing class as a JSONException, so callers handle only one exception
				// type.
				throw new JSONException(e.toString());
			}
		}
		final Map<String, Object> map = new HashMap<>();
		final JSONArray names = json.names();
		for (int i = 0; names != null && i < names.length(); i++)
		{
			final String name = names.optString(i);
			map.put(name, json.opt(name));
		}
		return new Key(map);
	}

	public static JSONArray serialize(final List<Key> keys) throws JSONException
	{
		final JSONArray array = new JSONArray();
		for (final Key key : keys)
		{
			array.put(key.toJson());
		}
		return array;
	}

	static List<Key> listFromJson(final JSONArray array) throws JSONException
	{
		final List<Key> keys = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++)
		{
			keys.add(fromJson(array.optJSONObject(i)));
		}
		return keys;
	}

	@Override
	public boolean equals(final Object o)
	{
		// Uses the same two fields as hashCode, so keys that are equal also hash alike.
		return o instanceof Key && this.attributes.equals(((Key) o).attributes) && Objects.equals(this.target, ((Key) o).target);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(this.attributes, this.target);
	}
}

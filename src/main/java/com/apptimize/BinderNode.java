package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A node of the bound view tree: its rules, its key path and its editor JSON. */
interface BinderNode
{
	RuleTrie getSnapshot();

	List<Key> getNodeList();

	JSONObject toJson() throws JSONException;
}

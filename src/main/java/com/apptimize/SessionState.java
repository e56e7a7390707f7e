package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** The state of one session of an experiment action: when and where it was taken, and what it needs loaded. */
class SessionState
{
	// the JSON keys are hidden strings, empty as in StateJson's table
	private static final String KEY = "";

	/** The Inputs (images, visual changes) a state needs before it can be shown. */
	static final class Dependencies
	{
		final List<Input> inputs;

		Dependencies(final List<Input> inputs)
		{
			this.inputs = inputs;
		}
	}

	final Clock clock;
	final int sessionId;
	final String environment;
	final Dependencies dependencies;

	SessionState(final Clock clock, final int sessionId, final String environment, final List<Input> inputs)
	{
		this.clock = clock;
		this.sessionId = sessionId;
		this.environment = environment;
		this.dependencies = new Dependencies(inputs);
	}

	static SessionState fromJson(final JSONObject json) throws JSONException
	{
		return new SessionState(new Clock(), json.optInt(KEY), json.optString(KEY), Input.listFromJson(json.optJSONArray(KEY)));
	}

	JSONObject toJson() throws JSONException
	{
		final JSONObject json = new StateJson(this);
		json.put(KEY, Input.toJson(this.dependencies.inputs));
		return json;
	}
}

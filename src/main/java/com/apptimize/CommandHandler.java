package com.apptimize;

import org.json.JSONObject;

/** The visual editor's handler of the server's editor commands. */
public interface CommandHandler
{
	void refresh();

	void handleInspect(JSONObject message);

	void handleHighlight(JSONObject message);

	void handleCapture(JSONObject message);

	void handleEdit(JSONObject message);

	void handleUpdate(JSONObject message);

	void handleSelect(JSONObject message);
}

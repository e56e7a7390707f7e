/*
 * Persists SDK data in two places: settings in SharedPreferences, read through a cursor over
 * getAll and changed through a writer over an editor, and one JSON file holding the stored state
 * and pending events. Readers and batches each start from a single read() of that file, and
 * batches hand their result back through write(). The file methods synchronize on the store, so
 * within one store a read does not interleave with a write.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's persisted data: settings strings (read by cursors, changed by writers) in
 * SharedPreferences, and the events waiting for upload with the last event's state in one
 * JSON file {"state": {...}, "events": [...]} (read by readers, changed by batches).
 */
final class DataStore
{
	private static final String TAG = DataStore.class.getSimpleName();

	private final SharedPreferences preferences;
	private final File eventsFile;

	DataStore(final SharedPreferences preferences, final File eventsFile)
	{
		this.preferences = preferences;
		this.eventsFile = eventsFile;
	}

	StorageCursor openCursor()
	{
		return new StorageCursor(this.preferences.getAll());
	}

	StorageWriter openWriter()
	{
		return new StorageWriter(this.preferences.edit());
	}

	StoredState openReader()
	{
		return new StoredState(read());
	}

	EventBatch openBatch()
	{
		return new EventBatch(this, read());
	}

	/** The stored events, oldest first. */
	synchronized List<JSONObject> readEvents()
	{
		final JSONArray events = read().optJSONArray("events");
		final List<JSONObject> list = new ArrayList<>();
		// A missing or non-array "events" value gives an empty list; non-object elements come back
		// from optJSONObject as null entries.
		for (int i = 0; events != null && i < events.length(); i++)
		{
			list.add(events.optJSONObject(i));
		}
		return list;
	}

	synchronized JSONObject read()
	{
		// No file yet means nothing stored, so an empty object stands for it.
		if (!this.eventsFile.isFile())
		{
			return new JSONObject();
		}
		try (InputStream input = new FileInputStream(this.eventsFile))
		{
			return new JSONObject(new String(IoUtils.readFully(input), StandardCharsets.UTF_8));
		}
		catch (final IOException | JSONException e)
		{
			// Unreadable or malformed content is logged and read as an empty object instead of
			// reaching the caller as an error.
			SdkLog.warn(TAG, this.eventsFile.getPath(), e);
			return new JSONObject();
		}
	}

	synchronized void write(final JSONObject content) throws IOException
	{
		// Writing to a sibling temp file and then renaming it over the target keeps the old file
		// whole if the write fails partway.
		final File temp = new File(this.eventsFile.getPath() + ".tmp");
		try (OutputStream output = new FileOutputStream(temp))
		{
			output.write(IoUtils.toBytes(content.toString()));
		}
		// If the rename fails, the previous file stays in place and the failure surfaces as an
		// IOException naming the target path.
		if (!temp.renameTo(this.eventsFile))
		{
			throw new IOException(this.eventsFile.getPath());
		}
	}
}

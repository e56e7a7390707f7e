package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** One variant assignment sent back to the editor: the variant id and its evaluated items. */
final class AssignmentEntry extends JSONObject
{
	AssignmentEntry(final ServerMessenger messenger, final Long variantId, final Event entry,
			final EvaluationContext context) throws JSONException
	{
		put("variantId", variantId);
		put("primary", entry.toJsonPrimary(context));
		put("secondary", entry.toJsonSecondary(context));
	}
}

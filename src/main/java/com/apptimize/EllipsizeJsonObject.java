/*
 * Builds a JSON object that maps entries of the keys array to the ordinal of each
 * TextUtils.TruncateAt mode, plus one entry holding Integer.MAX_VALUE, all filled in by the
 * constructor.
 */
package com.apptimize;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ellipsize configuration JSONObject
 */
@SuppressWarnings("CheckReturnValue")
final class EllipsizeJsonObject extends JSONObject {
    /**
     * Names are used by index: indexes 0, 1, 2, 3 and 5 are keys, and index 4 is the log message.
     */
    private static final String[] keys = {
            "".intern(),
            "".intern(),
            "".intern(),
            "".intern(),
            "".intern(),
            "".intern()
    };
    EllipsizeJsonObject() {
        super();
        try {
            put(keys[5], Integer.MAX_VALUE);
            put(keys[2], TextUtils.TruncateAt.START.ordinal());
            put(keys[3], TextUtils.TruncateAt.MIDDLE.ordinal());
            put(keys[0], TextUtils.TruncateAt.END.ordinal());
            put(keys[1], TextUtils.TruncateAt.MARQUEE.ordinal());
        } catch (JSONException e) {
            // A failed put is logged instead of thrown, so construction still returns, possibly
            // without some entries.
            SdkLog.error(TextViewConfig.TAG, keys[4], e);
        }
    }
}

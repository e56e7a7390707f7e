/*
 * Builds a Connection for a URI from a listener and header name-value pairs.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

public interface ConnectionFactory {
    Connection create(URI uri, ConnectionListener listener, List<Pair<String, String>> headers);
}

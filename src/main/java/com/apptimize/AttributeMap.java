/*
 * Read access to named attributes, key lookups and named flag checks.
 */
package com.apptimize;

import java.util.Map;

public interface AttributeMap {

    Map<String, Object> getAttributes();

    Object getAttribute(String key);

    boolean containsKey(String key);

    boolean isFlagSet(String flag);

}

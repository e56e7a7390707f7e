/*
 * Converts between a String value and a view's CharSequence: a null from the view becomes the
 * empty string, and the string goes to the view unchanged, null included.
 */
package com.apptimize;

public class StringCharSequenceConverter implements ValueConverter<String, CharSequence> {

    @Override
    public String fromViewValue(CharSequence charSequence) {
        return charSequence == null ? "" : charSequence.toString();
    }

    @Override
    public CharSequence toViewValue(String value) {
        return value;
    }

    @Override
    public Class<String> getSourceType() {
        return String.class;
    }

    @Override
    public Class<CharSequence> getTargetType() {
        return CharSequence.class;
    }
}

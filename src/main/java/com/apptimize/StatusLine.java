/*
 * Parses a status line into a three-digit code and a message, accepting one of two prefixes that
 * fix where the code starts, at index 9 or index 4. Malformed input raises ProtocolException,
 * thrown undeclared through sneakyThrow; null input returns null.
 */
package com.apptimize;

import java.net.ProtocolException;

/**
 * A parsed status line: a numeric code and an optional message.
 */
public final class StatusLine {
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    public static StatusLine parse(String statusLine) {
        int codeStart;
        if (statusLine == null)
        {
            return null;
        }
        if (statusLine.startsWith(strings[1])) {
            // The longer prefix needs a space at index 8, so the code begins at index 9.
            if (statusLine.length() < 9 || statusLine.charAt(8) != ' ') {
                throw sneakyThrow(new ProtocolException(strings[0] + statusLine));
            }
            codeStart = 9;
        } else if (statusLine.startsWith(strings[5])) {
            codeStart = 4;
        } else {
            throw sneakyThrow(new ProtocolException(strings[4] + statusLine));
        }

        // At least three characters are needed from codeStart; exactly that many gives an empty
        // message.
        if (statusLine.length() < codeStart + 3) {
            throw sneakyThrow(new ProtocolException(strings[3] + statusLine));
        }

        int code;
        try
        {
            // Example: with codeStart 4, indices 4 to 6 are parsed, and a line of length 7 ends
            // there.
            code = Integer.parseInt(statusLine.substring(codeStart, codeStart + 3));
        }
        catch (NumberFormatException e)
        {
            throw sneakyThrow(new ProtocolException(strings[6] + statusLine));
        }
        String message = "";
        if (statusLine.length() > codeStart + 3) {
            // Text after the code must follow one space that is not part of the message; with
            // codeStart 9 the message starts at index 13.
            if (statusLine.charAt(codeStart + 3) != ' ') {
                throw sneakyThrow(new ProtocolException(strings[2] + statusLine));
            }
            message = statusLine.substring(codeStart + 4);
        }

        return new StatusLine(code, message);
    }

    public final String reasonPhrase;

    public final int statusCode;

    public StatusLine(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(statusCode);
        // parse always supplies a non-null message, so its results print a space after the code
        // even when the message is empty.
        if (reasonPhrase != null) {
            result.append(' ').append(reasonPhrase);
        }
        return result.toString();
    }

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /** Reverses the XOR masking applied to the string table. */
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 123;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 90;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[i] ^= key;
            i++;
        }
        return new String(chars).intern();
    }
}

/*
 * Data input stream that reads an exact number of bytes or fails with an IOException.
 */
package com.apptimize;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ExactDataInputStream extends DataInputStream {

    private final static String readErrorFormat = "".intern();

    public ExactDataInputStream(InputStream in) {
        super(in);
    }

    public byte[] readFully(int nbytes) throws IOException {
        byte[] buff = new byte[nbytes];
        int bytesRead = 0;
        int bytes = 0;

        // A read may return fewer bytes than asked, so the loop keeps going until nbytes are in or
        // the stream ends with -1; for nbytes 10 with reads of 6 then 4, it makes two calls.
        while (bytesRead != nbytes && (bytes = read(buff, bytesRead, nbytes - bytesRead)) != -1) {
            bytesRead += bytes;
        }

        // An early end of stream leaves a short count, and the message reports both the count read
        // and the count requested.
        if (bytesRead != nbytes) {
            throw new IOException(String.format(readErrorFormat, bytesRead, nbytes));
        }

        return buff;
    }
}

/*
 * Writes one byte frame to the connection's socket while holding the connection lock, so writers
 * sharing that lock cannot interleave frames. If the socket is null, the frame is dropped.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;

class FrameWriter implements Runnable {
    final SocketConnection connection;
    final byte[] frame;

    FrameWriter(SocketConnection connection, byte[] frame) {
        this.connection = connection;
        this.frame = frame;
    }

    @Override
    public void run() {
        try {
            synchronized (this.connection.lock) {
                if (connection.socket == null) {
                    return;
                }
                OutputStream outputStream = connection.socket.getOutputStream();
                outputStream.write(frame);
                outputStream.flush();
            }
        } catch (IOException e) {
            connection.listener.onFailure(e);
        } catch (RuntimeException r) {
            connection.listener.onFailure(r);
        }
    }
}

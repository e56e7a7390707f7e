/*
 * Mutable state for one snapshot capture, holding an output buffer, a captured flag, a scale and
 * bounds; it starts uncaptured at scale 1.0.
 */
package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class SnapshotState {
    public ByteArrayOutputStream buffer;
    public boolean captured;
    public double scale;
    public Rect bounds;
    final Snapshot snapshot;
    public static boolean debugEnabled;

    public SnapshotState (Snapshot snapshot) {
        this.snapshot = snapshot;
        this.captured = false;
        this.scale = 1.0;
    }
}

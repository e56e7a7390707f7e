/*
 * Hears how a decision run ends: completed with its snapshot, or cancelled.
 */
package com.apptimize;

public interface DecisionCallback {
    public void onComplete(boolean complete, Snapshot snapshot);

    public void onCancel();
}

package com.apptimize;

public interface Callback2 {
    public void onComplete(boolean complete, Snapshot snapshot);

    public void onCancel();
}

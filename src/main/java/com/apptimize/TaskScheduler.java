package com.apptimize;

public interface TaskScheduler {
    void schedule(ImageRequest request, Runnable task);
    void scheduleDelayed(ImageRequest request, Runnable task);
}

package com.apptimize;

/** One step that new metadata passes before the variants are decided; it runs the task when it is done. */
public interface Preprocessor {
    void schedule(ImageRequest request, Runnable task);
    void scheduleDelayed(ImageRequest request, Runnable task);
}

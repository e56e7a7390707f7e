/*
 * Runs a chain of preprocessors for one ImageRequest, one node at a time. Each preprocessor is
 * scheduled with a continuation built from the next node and the completion callback. A null chain
 * runs the completion callback instead.
 */
package com.apptimize;

final class PreprocessRunnable implements Runnable {
    final ListNode preprocessors;
    final Runnable completionCallback;
    final ImageRequest metaData;

    PreprocessRunnable(ListNode preprocessors, Runnable completionCallback, ImageRequest
            metaData) {
        this.preprocessors = preprocessors;
        this.completionCallback = completionCallback;
        this.metaData = metaData;
    }

    @Override
    public void run() {
        // A null node means the chain has ended, so only the completion callback runs.
        if (preprocessors == null) {
            completionCallback.run();
            if (FlowState.flowMode == 0) {
                return;
            }
        }
        Preprocessor preprocessor = (Preprocessor) preprocessors.getValue();
        preprocessor.schedule(metaData, EnrollmentRegistry.createContinuation(metaData, preprocessors.getNext(),
                completionCallback));
    }
}

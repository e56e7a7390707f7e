/*
 * Holds a metric name and value; when run, it wraps itself in a MetricReportTask and posts that to
 * the Dispatcher.
 */
package com.apptimize;

final class MetricRecordTask implements Runnable {
    final double value;
    final String metricName;

    MetricRecordTask(final String metricName, final double value) {
        this.metricName = metricName;
        this.value = value;
    }

    @Override
    public void run() {
        Dispatcher.post(new MetricReportTask(this));
    }
}

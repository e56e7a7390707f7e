/*
 * Applies a metric recorded by the enclosing MetricRecordTask to the SDK core, reading the task's
 * name and value at run time. A true result from the verbose config log ends the run first. A
 * missing core or a null metric name is logged and stops the run. decode mirrors the other tasks'
 * helper but uses its own five masks.
 */
package com.apptimize;

class MetricReportTask implements Runnable {
    final MetricRecordTask outer;

    MetricReportTask(MetricRecordTask metricRecordTask) {
        outer = metricRecordTask;
    }

    @Override
    public void run() {
        if(com.apptimize.Apptimize.config != null) {
            // Config may be null at this point, in which case the log gate is skipped.
            if(com.apptimize.Apptimize.config.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, strings[2])) {
                return;
            }
        }

        if (com.apptimize.Apptimize.core == null) {
            SdkLog.info(com.apptimize.Apptimize.TAG, strings[1]);
            return;
        }
        if (outer.metricName == null) {
            SdkLog.info(com.apptimize.Apptimize.TAG, strings[0]);
            return;
        }

        // Reached only when the core exists and the metric name is non-null.
        com.apptimize.Apptimize.core.setMetric(outer.metricName, outer.value);
    }

    private static final String[] strings = new String[] {
        decode(""),
        decode(""),
        decode("")
    };

    // Reverses the character-wise XOR applied to the stored strings
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            // For example, index 6 takes 6 % 5 = 1, which is mask 23.
            switch (index % 5) {
                case 0:
                    mask = 54;
                    break;
                case 1:
                    mask = 23;
                    break;
                case 2:
                    mask = 58;
                    break;
                case 3:
                    mask = 69;
                    break;
                default:
                    mask = 126;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }
}

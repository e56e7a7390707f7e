/*
 * Orders threads by the ids that ThreadHelper.getId returns, using their compareTo.
 */
package com.apptimize;

import java.util.Comparator;

final class ThreadIdComparator implements Comparator<Thread> {
    @Override // java.util.Comparator
    public int compare(Thread first, Thread second) {
        return ThreadHelper.getId(first).compareTo(ThreadHelper.getId(second));
    }
}

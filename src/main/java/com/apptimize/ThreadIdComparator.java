package com.apptimize;

import java.util.Comparator;

final class ThreadIdComparator implements Comparator<Thread> {
    @Override // java.util.Comparator
    public int compare(Thread thread, Thread thread2) {
        return ThreadHelper.getId(thread).compareTo(ThreadHelper.getId(thread2));
    }
}

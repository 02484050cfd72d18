package com.caltanix.sdk.internal;

import java.util.LinkedList;

/**
 * Jobs held back until their time comes, in the order they were added.
 */
public class JobQueue {

    public interface Job {
        void run();
    }

    private final LinkedList<Job> jobs = new LinkedList<Job>();

    /**
     * All access is synchronized, so one thread can add while another polls or clears.
     */
    public synchronized void add(Job job) {
        jobs.add(job);
    }

    public synchronized void clear() {
        jobs.clear();
    }

    /** The oldest job, taken out of the queue; null when there is none. */
    public synchronized Job poll() {
        return jobs.poll();
    }
}

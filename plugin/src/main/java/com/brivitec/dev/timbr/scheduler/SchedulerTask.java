package com.brivitec.dev.timbr.scheduler;

/**
 * Handle for a scheduled task.
 * Provides a common API for cancelling and checking task status.
 */
public interface SchedulerTask {
    /**
     * Cancel this task.
     */
    void cancel();

    /**
     * Check if this task has been cancelled.
     *
     * @return true if cancelled, false otherwise
     */
    boolean isCancelled();
}

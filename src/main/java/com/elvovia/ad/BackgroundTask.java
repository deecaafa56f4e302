/*
 * Subclasses implement execute, and the runner calls run, which records the outcome for
 * isSucceeded. A retry is a new task built with the three-argument constructor, which carries its
 * due time and attempt count. Returning false from isRetriable marks a one-shot task.
 */
package com.elvovia.ad;

/**
 * A unit of work for a TaskRunner. A task that fails or throws is retried by the runner.
 */
abstract class BackgroundTask {
    enum Type {
        AD_CONFIG,
        REQUEST,
        BEACON,
        PLAIN_URL,
        SYNC
    }

    final Type taskType;
    /**
     * When a retry becomes due, in milliseconds since the epoch; 0 for a first attempt.
     */
    final long scheduledTime;
    final int retryCount;
    /**
     * volatile because run may happen on a worker thread while isSucceeded is read on another.
     */
    private volatile boolean succeeded = false;

    BackgroundTask(Type taskType) {
        // A first attempt has no due time and a count of 0.
        this(taskType, 0L, 0);
    }

    BackgroundTask(Type taskType, long scheduledTime, int retryCount) {
        this.taskType = taskType;
        this.scheduledTime = scheduledTime;
        this.retryCount = retryCount;
    }

    /**
     * @return true when the work is done, false when it should be retried
     */
    abstract boolean execute() throws Exception;

    final void run() {
        try {
            this.succeeded = execute();
        } catch (Throwable t) {
            this.succeeded = false;
            Logger.reportError(t);
        }
    }

    /**
     * @return false for a task that is tried once, however it ends
     */
    boolean isRetriable() {
        return true;
    }

    final boolean isSucceeded() {
        return this.succeeded;
    }
}

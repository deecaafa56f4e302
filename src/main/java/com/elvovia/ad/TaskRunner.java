/*
 * Contract for starting a worker pool, queueing BackgroundTask work and waking idle workers.
 */
package com.elvovia.ad;

/**
 * Runs background tasks on worker threads.
 */
interface TaskRunner {
    void start();

    void enqueue(BackgroundTask task);

    /**
     * Wakes idle workers so that newly enqueued tasks run.
     */
    void notifyWorkers();
}

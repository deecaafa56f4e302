package com.elvovia.ad;

import com.elvovia.ad.internal.util.Clock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * This class implements the automatic retry behavior.
 */
class RetryingTaskPool implements TaskRunner {
    /**
     * Workers are registered only after their thread has started, so a worker can already be
     * running before its handle is in this list.
     */
    private static final String logTag = RetryingTaskPool.class.toString();
    // If a task fails, retry the task after this period of time (in milliseconds).
    private static final long RETRY_INTERVAL = 60L * 1000L;
    // automatically retry at most NUM_RETRY.
    private static final int NUM_RETRY = 3;
    private final List<WorkerHandle> workers = Collections.synchronizedList(new ArrayList<WorkerHandle>());
    private final int threadCount;
    final BlockingDeque<BackgroundTask> pendingTasks = new LinkedBlockingDeque<>();
    /**
     * Failed tasks waiting until their scheduled retry time.
     */
    private final List<BackgroundTask> waitingTasks = Collections.synchronizedList(new ArrayList<BackgroundTask>());
    private final Clock timer;

    RetryingTaskPool(int threadCount, Clock timer) {
        this.threadCount = threadCount;
        this.timer = timer;
    }

    // Blocks the calling worker until it is notified or the timeout elapses (0 waits without limit).
    private void awaitWorker(int timeout) throws InterruptedException {
        // Until start() has registered all threadCount workers this returns at once, so an early
        // worker loops again instead of blocking.
        if (this.workers.size() != this.threadCount) {
            return;
        }
        for (WorkerHandle workerHandle : this.workers) {
            if (workerHandle.thread == Thread.currentThread()) {
                synchronized (workerHandle.lock) {
                    // The timeout is in milliseconds, and Object.wait(0) waits until notified.
                    // A notification sent while the worker was busy ends the wait at once.
                    if (!workerHandle.notified) {
                        workerHandle.lock.wait(timeout);
                    }
                    workerHandle.notified = false;
                }
            }
        }
    }

    static final class WorkerHandle {
        final Thread thread;
        final Object lock;
        /**
         * Guarded by lock.
         */
        boolean notified;

        WorkerHandle(Thread thread, Object lock) {
            this.thread = thread;
            this.lock = lock;
        }
    }

    @Override
    public final void start() {
        // Each worker gets its own lock object, and notifyWorkers wakes every one of them.
        for (int i = 0; i < this.threadCount; ++i) {
            final Object lock = new Object();
            Thread thread = new Thread(new SafeRunnable() {
                @Override
                final void execute() {
                    while (true) {
                        try {
                            long current = System.currentTimeMillis();
                            List<BackgroundTask> redispatchTasks = new ArrayList<>();
                            // Due tasks are collected first and removed afterwards, so the list is
                            // not changed while it is being iterated. Both happen under the list's
                            // lock, so no other worker adds to it or takes the same task meanwhile.
                            synchronized (waitingTasks) {
                                for (BackgroundTask t : waitingTasks) {
                                    if (t.scheduledTime <= current) {
                                        enqueue(t);
                                        redispatchTasks.add(t);
                                    }
                                }
                                waitingTasks.removeAll(redispatchTasks);
                            }
                            if (pendingTasks.isEmpty()) {
                                BackgroundTask nextTask;
                                synchronized (waitingTasks) {
                                    nextTask = waitingTasks.isEmpty() ? null : waitingTasks.get(0);
                                }
                                if (nextTask != null) {
                                    //
                                    // wait until the front task of the waiting list is due
                                    //
                                    // The wait is bounded by the first entry, which is the oldest
                                    // one added to the waiting list.
                                    awaitWorker((int)(nextTask.scheduledTime - current));
                                } else {
                                    awaitWorker(0);
                                }
                            } else {
                                // Another worker may have taken the task since the isEmpty check,
                                // in which case poll returns null and the loop starts over.
                                BackgroundTask task = pendingTasks.poll();
                                if (task == null) {
                                    continue;
                                }
                                task.run();
                                if (!task.isSucceeded()) {
                                    // a task that has reached NUM_RETRY, or is not retriable, is dropped
                                    if (task.retryCount < NUM_RETRY && task.isRetriable()) {
                                        // The retry reuses the original execute and carries an
                                        // incremented count. It is scheduled RETRY_INTERVAL after
                                        // the time read at the start of this loop pass.
                                        BackgroundTask retryTask = new BackgroundTask(task.taskType, current + RETRY_INTERVAL, task.retryCount + 1) {
                                            @Override
                                            final boolean execute() throws Exception {
                                                return task.execute();
                                            }
                                        };
                                        switch (task.taskType) {
                                            case AD_CONFIG:
                                                // An AD_CONFIG retry goes to the front of the queue at
                                                // once, and this worker then waits up to
                                                // RETRY_INTERVAL unless notified. Other idle workers
                                                // may pick it up sooner.
                                                pendingTasks.addFirst(retryTask);
                                                awaitWorker((int) RETRY_INTERVAL);
                                                break;
                                            default:
                                                // Other task types wait in waitingTasks until their
                                                // scheduledTime has passed.
                                                waitingTasks.add(retryTask);
                                                break;
                                        }
                                    }
                                }
                            }
                        } catch (InterruptedException ex) {
                            // Interrupting a worker ends its thread.
                            return;
                        }
                    }
                }
            });
            thread.start();
            this.workers.add(new WorkerHandle(thread, lock));
        }
    }

    @Override
    public final void enqueue(BackgroundTask task) {
        this.pendingTasks.addLast(task);
    }

    @Override
    public final void notifyWorkers() {
        // Notifications sent before every worker is registered are dropped.
        if (this.workers.size() != this.threadCount) {
            return;
        }
        for (WorkerHandle workerHandle : this.workers) {
            synchronized (workerHandle.lock) {
                workerHandle.notified = true;
                workerHandle.lock.notify();
            }
        }
    }
}

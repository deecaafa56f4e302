/*
 * Runnable base whose run() calls execute() and sends any Throwable to Logger.reportError instead
 * of letting it propagate.
 */
package com.elvovia.ad;

abstract class SafeRunnable implements Runnable {
    abstract void execute() throws Exception;

    @Override
    public final void run() {
        try {
            execute();
        }
        catch (Throwable e) {
            Logger.reportError(e);
        }
    }
}

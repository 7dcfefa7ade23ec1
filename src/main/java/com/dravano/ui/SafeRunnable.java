/*
 * Runnable base whose run() calls the subclass's execute() and swallows any Throwable, Errors
 * included.
 */
package com.dravano.ui;

public abstract class SafeRunnable implements Runnable {
    @Override
    public void run() {
        try {
            execute();
        } catch (Throwable e) {
            // any failure is deliberately ignored
        }
    }
    
    public abstract void execute();
}

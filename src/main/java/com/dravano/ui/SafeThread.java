/*
 * Thread base whose run() calls execute() on the new thread and swallows any Throwable it throws.
 */
package com.dravano.ui;

public abstract class SafeThread extends Thread {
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

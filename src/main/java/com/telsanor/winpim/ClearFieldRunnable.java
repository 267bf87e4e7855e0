package com.telsanor.winpim;

/**
 * Empties the listener's target field when run.
 */
public class ClearFieldRunnable implements Runnable {

    public final ClearButtonListener outer;

    public ClearFieldRunnable(ClearButtonListener outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.target.setText("");
    }
}

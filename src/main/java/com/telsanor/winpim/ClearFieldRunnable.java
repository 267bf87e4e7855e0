/*
 * Empties the text field held by its ClearButtonListener when run, as posted from that listener's
 * click.
 */
package com.telsanor.winpim;

public class ClearFieldRunnable implements Runnable {

    public final ClearButtonListener listener;

    public ClearFieldRunnable(ClearButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.target.setText("");
    }
}

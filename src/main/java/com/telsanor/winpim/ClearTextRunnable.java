/*
 * Empties the text box held by the given ClearTextListener once the view's queue runs it.
 */
package com.telsanor.winpim;

class ClearTextRunnable implements Runnable {
	private final ClearTextListener listener;

	ClearTextRunnable(ClearTextListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.editText.setText("");
	}
}

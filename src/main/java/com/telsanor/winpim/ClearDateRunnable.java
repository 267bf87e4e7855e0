/*
 * Posted by ClearDateClickListener to the date field; when run, it empties the field's text.
 */
package com.telsanor.winpim;

public class ClearDateRunnable implements Runnable {
	public final ClearDateClickListener clickListener;
	
	public ClearDateRunnable(ClearDateClickListener clickListener) {
		this.clickListener = clickListener;
	}
	
	public void run() {
		clickListener.clickListener.dateField.setText("");
	}
}

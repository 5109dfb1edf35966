/*
 * Checked exception the UI system throws for a missing proxy or an unmapped state.
 */
package com.evsalio.foreground;

public class ZUIException extends Exception {
	private static final long serialVersionUID = 1L;

	public ZUIException(String message) {
		super(message);
	}
}

/*
 * Checked exception carrying only an optional message, nothing more.
 */
package de.brataLio.platform;

public class ProcessOpenFailedException extends Exception {

	public ProcessOpenFailedException() {
		super();
	}

	public ProcessOpenFailedException(String message) {
		super(message);
	}

}

/*
 * Registers the Just Dial client dialer as the DialEvent listener at startup.
 */
package de.brataLio.dialer;

public class Dialer {
	public static void createEventListeners() {
		new JustDialClientDialer().createEventListener();
	}

}

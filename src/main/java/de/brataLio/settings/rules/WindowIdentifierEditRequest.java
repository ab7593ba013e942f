/*
 * Carries an edit of a WindowIdentifier: the value before editing and a listener that receives the
 * new identifier. The constructor takes no arguments, so both fields stay null until their setters
 * are called before the request is used.
 */
package de.brataLio.settings.rules;

import de.brataLio.config.WindowIdentifier;

public class WindowIdentifierEditRequest extends EditRequest {

	protected WindowIdentifier oldValue;

	protected WindowIdentifierEditRequestListener windowIdentifierEditRequestListener;

	public interface WindowIdentifierEditRequestListener {
		public void onSetWindowIdentifier(WindowIdentifier value);
	}

	public WindowIdentifierEditRequest() {
		super();
	}

	public WindowIdentifier getOldValue() {
		return oldValue;
	}

	public void setOldValue(WindowIdentifier oldValue) {
		this.oldValue = oldValue;
	}

	public WindowIdentifierEditRequestListener getWindowIdentifierEditRequestListener() {
		return windowIdentifierEditRequestListener;
	}

	public void setWindowIdentifierEditRequestListener(WindowIdentifierEditRequestListener windowIdentifierEditRequestListener) {
		this.windowIdentifierEditRequestListener = windowIdentifierEditRequestListener;
	}

}

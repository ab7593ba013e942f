/*
 * Carries a string edit: the value before editing and a listener that receives the new string. The
 * constructor takes no arguments, so both stay null until their setters are called.
 */
package de.brataLio.settings.rules;

public class StringEditRequest extends EditRequest {

	protected String oldValue;
	
	protected StringEditRequestListener stringEditRequestListener;
	
	public interface StringEditRequestListener {
		public void onSetString(String value);
	}
	
	public StringEditRequest() {
		super();
	}

	public String getOldValue() {
		return oldValue;
	}

	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}

	public StringEditRequestListener getStringEditRequestListener() {
		return stringEditRequestListener;
	}

	public void setStringEditRequestListener(StringEditRequestListener stringEditRequestListener) {
		this.stringEditRequestListener = stringEditRequestListener;
	}

}

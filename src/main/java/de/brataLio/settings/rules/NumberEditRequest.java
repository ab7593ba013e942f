package de.brataLio.settings.rules;

/**
 * Describes a request to edit a whole number. The listener gets the new value, oldValue holds the
 * value before editing, and min and max (null for no limit) bound the input.
 */
public class NumberEditRequest extends EditRequest {

	protected Long oldValue;
	protected Long min;
	protected Long max;

	protected NumberEditRequestListener numberEditRequestListener;

	public interface NumberEditRequestListener {
		public void onSetNumber(long value);
	}

	public NumberEditRequest() {
		super();
	}

	public Long getOldValue() {
		return oldValue;
	}

	public void setOldValue(Long oldValue) {
		this.oldValue = oldValue;
	}

	public Long getMin() {
		return min;
	}

	public void setMin(Long min) {
		this.min = min;
	}

	public Long getMax() {
		return max;
	}

	public void setMax(Long max) {
		this.max = max;
	}

	public NumberEditRequestListener getNumberEditRequestListener() {
		return numberEditRequestListener;
	}

	public void setNumberEditRequestListener(NumberEditRequestListener numberEditRequestListener) {
		this.numberEditRequestListener = numberEditRequestListener;
	}

}

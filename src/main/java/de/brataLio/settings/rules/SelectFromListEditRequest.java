/*
 * Describes an edit in which one item is picked from a list. The constructor fixes the current
 * selection, the candidate items, a converter that gives each item its display text, and a
 * listener for the result.
 */
package de.brataLio.settings.rules;

import java.util.List;

public class SelectFromListEditRequest<E> extends EditRequest {

	protected E oldSelection;

	protected List<E> items;

	protected SelectFromListSelectionListener<E> setAttributeListener;

	protected StringConverter<E> stringConverter;

	public interface StringConverter<E> {
		public String getTextToDisplay(E item);
	}

	public interface SelectFromListSelectionListener<E> {
		/**
		 * The request is passed back with the new selection, so the handler can read this
		 * request's items or converter.
		 */
		public void onSetAttribute(SelectFromListEditRequest<E> editRequest, E newSelection);
	}

	public SelectFromListEditRequest(E oldSelection, List<E> items, SelectFromListSelectionListener<E> setAttributeListener,
			StringConverter<E> stringConverter) {
		super();
		this.oldSelection = oldSelection;
		this.items = items;
		this.setAttributeListener = setAttributeListener;
		this.stringConverter = stringConverter;
	}

	public List<E> getItems() {
		return items;
	}

	public SelectFromListSelectionListener<E> getSetAttributeListener() {
		return setAttributeListener;
	}

	public StringConverter<E> getStringConverter() {
		return stringConverter;
	}

}

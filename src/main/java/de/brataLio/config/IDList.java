package de.brataLio.config;

import java.util.ArrayList;
import java.util.Objects;

/**
 * The list of windows or views, looked up by id. Rules and events match windows and views by id
 * (a null id means all of them), so every element added gets an id of its own: one added with no
 * id or with an id already in the list gets a fresh one.
 */
public class IDList<T extends IDInterface> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	public IDList() {
		super();
	}

	@Override
	public boolean add(T element) {
		if (element.getId() == null || getFromID(element.getId()) != null) {
			element.setId(getNextID());
		}
		return super.add(element);
	}

	/**
	 * Returns null when no element has this id.
	 */
	public T getFromID(String id) {
		for (T element : this) {
			if (Objects.equals(id, element.getId())) {
				return element;
			}
		}
		return null;
	}

	/**
	 * One more than the largest numeric id, "1" for a list without one. Ids contain no '.',
	 * because setValueByString splits paths like "windows.2.positionX" at the dots.
	 */
	public String getNextID() {
		long max = 0;
		for (T element : this) {
			try {
				max = Math.max(max, Long.parseLong(element.getId()));
			} catch (NumberFormatException e) {
				// not a numeric id
			}
		}
		return String.valueOf(max + 1);
	}

	/**
	 * Replaces the element with the same id in its place, or adds the element if there is none.
	 */
	public void put(T element) {
		for (int i = 0; i < size(); i++) {
			if (Objects.equals(get(i).getId(), element.getId())) {
				set(i, element);
				return;
			}
		}
		add(element);
	}
}

package de.brataLio;

import org.apache.logging.log4j.MarkerManager;

/**
 * The log marker of one window or view, named by its id. Unlike MarkerManager.getMarker it is not
 * shared by name, so window and view ids that are equal do not meet in one marker, and adding
 * parents changes only this one.
 */
public class IDMarker extends MarkerManager.Log4jMarker {

	private static final long serialVersionUID = 1L;

	public IDMarker(String id) {
		super(String.valueOf(id));
	}
}

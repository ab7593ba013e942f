/*
 * Contract for objects that carry a string ID which can be read and set.
 */
package de.brataLio.config;

public interface IDInterface {
	public String getId();
	public void setId(String id);
}

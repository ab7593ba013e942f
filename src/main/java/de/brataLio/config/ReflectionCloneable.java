/*
 * Gives subclasses a public clone that delegates copying to DesktopClient.cloneObject.
 */
package de.brataLio.config;

import de.brataLio.DesktopClient;

public class ReflectionCloneable implements Cloneable {
	@Override
	public Object clone() {
		return DesktopClient.cloneObject(this);
	}
}

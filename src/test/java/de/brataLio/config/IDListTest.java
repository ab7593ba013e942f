/*
 * Checks that IDList gives each added window configuration, and its views, an id of its own, even
 * when the added item already carries one that is taken. It also checks that put with a known id
 * replaces the item in place.
 */
package de.brataLio.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class IDListTest {
	@Test
	void addedWindowsAndViewsGetFreshIds() {
		IDList<WindowConfiguration> windows = new IDList<>();
		WindowConfiguration first = new WindowConfiguration();
		first.initDefaults();
		windows.add(first);
		// as the settings' clone: a copy that keeps its source's id
		WindowConfiguration copy = new WindowConfiguration();
		copy.initDefaults();
		copy.setId(first.getId());
		windows.add(copy);

		assertNotNull(first.getId());
		assertNotNull(first.getViews().get(0).getId());
		assertNotEquals(first.getId(), copy.getId());
		assertSame(copy, windows.getFromID(copy.getId()));

		WindowConfiguration replacement = new WindowConfiguration();
		replacement.setId(first.getId());
		// put keeps the list at two items and places the replacement at index 0, where first
		// stood.
		windows.put(replacement);
		assertEquals(2, windows.size());
		assertSame(replacement, windows.get(0));
	}
}

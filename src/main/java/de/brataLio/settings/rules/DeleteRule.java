package de.brataLio.settings.rules;

import de.brataLio.rules.Rule;

/**
 * Pseudo rule to recognize the menu item which is responsible to delete a
 * rule.
 *
 */
public class DeleteRule extends Rule {

	/**
	 * The menu sorts and groups entries by category, so this pseudo rule gets its own DELETE
	 * group.
	 */
	@Override
	public Category getCategory() {
		return Category.DELETE;
	}

}

package de.brataLio.settings.rules;

import de.brataLio.settings.SettingsController;

/**
 * Super class to notify any {@link SettingsController} (not only the
 * {@link RulesController}) about user interaction on some rule.
 *
 */
public abstract class InteractiveEditRequest extends EditRequest {

	/**
	 * Called as a consequence of {@link RuleEditListener#onEditRule(MouseEvent,
	 * EditRequest)}.
	 * 
	 * @param settingsController
	 *            the current {@link SettingsController}.
	 */
	public abstract void onEdit(SettingsController settingsController);
}

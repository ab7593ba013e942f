package de.brataLio.settings.rules;

import javafx.scene.input.MouseEvent;

/**
 * Super class for all subclasses which notify the {@link RulesController} about
 * changes within the rule tree.
 *
 */
public class EditRequest {

	/**
	 * The mouse event supplies the screen position where the editor popup or menu opens.
	 */
	public interface RuleEditListener {
		void onEditRule(MouseEvent mouseEvent, EditRequest editRequest);
	}
}

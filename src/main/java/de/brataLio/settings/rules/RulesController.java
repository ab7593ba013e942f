/*
 * Renders each configured rule as a row with an enable checkbox, a clickable pane of the rule's
 * own option nodes and a remove button, and handles the edit requests those nodes raise.
 * onEditRule dispatches on the request's type: it opens a context menu of replacement rule types,
 * a list menu, a number, text or hotkey popup, or a window selection dialog, and hands the chosen
 * value to the request's listener. After a change is applied, addRules rebuilds the whole rule
 * list from desktopClientConfiguration, so no row state survives a rebuild. A listener on the root
 * pane's bounds keeps the option panes' width tracking the dialog width.
 */
package de.brataLio.settings.rules;

import de.brataLio.Helper;
import de.brataLio.config.UserRight;
import de.brataLio.jfxExtensions.HotkeyTextField;
import de.brataLio.jfxExtensions.IntTextField;
import de.brataLio.rules.ChildRuleAnnotation;
import de.brataLio.rules.IfThenElseRule;
import de.brataLio.rules.IfThenRule;
import de.brataLio.rules.Rule;
import de.brataLio.rules.WhileRule;
import de.brataLio.settings.ControllerBase;
import de.brataLio.settings.window.parent.windowSelectionDialog.WindowSelectionDialogController;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;

import org.apache.commons.lang3.reflect.ConstructorUtils;

/**
 * Controller for settings dialog category Rules.
 *
 */
public class RulesController extends ControllerBase implements EditRequest.RuleEditListener {

	/**
	 * Each right is tested on its own: a rule is blocked when, for any right the user lacks,
	 * requiresRights for that single right returns true.
	 */
	protected final EnumSet<UserRight> allUserRights = EnumSet.allOf(UserRight.class);
	@SuppressWarnings("unchecked")
	protected Class<? extends Rule>[] allowedBaseRules = new Class[] { IfThenRule.class, IfThenElseRule.class, WhileRule.class };
	@FXML
	protected VBox rulesBox;
	@FXML
	protected ScrollPane scrollPane;

	@Override
	public void init() {
		super.init();
		addRules();
		((Node) getRootPane()).boundsInLocalProperty().addListener(new ChangeListener<Bounds>() {

			@Override
			public void changed(ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newValue) {
				// Relies on addRules placing the option FlowPane at index 1 of each row HBox,
				// after the checkbox; the add button is not an HBox and is skipped. Subtracting
				// 200 leaves room for the checkbox and the remove button, which is at least 140
				// wide. For example, a width of 800 gives panes 600 wide.
				for (Node node : rulesBox.getChildrenUnmodifiable()) {
					if (node instanceof HBox) {
						((Region) ((HBox) node).getChildrenUnmodifiable().get(1)).setPrefWidth(newValue.getWidth() - 200);
					}
				}
			}
		});
	}

	protected void addRules() {
		// The root pane's bounds at build time size the new panes; later resizes are handled by
		// the listener registered in init.
		Bounds bounds = ((Node) getRootPane()).getBoundsInLocal();
		List<Node> contents = new ArrayList<Node>();
		for (Rule rule : desktopClientConfiguration.getRules()) {
			// A rule that needs a right the user lacks keeps its row but the row is disabled, so
			// the rule stays visible and stays in the configuration.
			boolean userHasRights = true;
			for (UserRight userRight : allUserRights) {
				if (!hasRightTo(userRight)) {
					if (rule.requiresRights(EnumSet.of(userRight))) {
						userHasRights = false;
						break;
					}
				}
			}

			final HBox hBox = new HBox();
			if (!userHasRights) {
				hBox.setDisable(true);
			}
			hBox.setAlignment(Pos.CENTER_LEFT);
			hBox.setPadding(new Insets(8, 8, 8, 8));

			final CheckBox enabled = new CheckBox();
			enabled.setSelected(rule.isEnabled());
			// The checkbox writes straight to the rule without a rebuild, since nothing else in
			// the row depends on the flag.
			enabled.selectedProperty().addListener((observable, oldValue, newValue) -> {
				rule.setEnabled(newValue);
			});
			hBox.getChildren().add(enabled);
			HBox.setMargin(enabled, new Insets(0, 8, 0, 0));

			final FlowPane flowPane = new FlowPane();
			flowPane.setPrefWidth(bounds.getWidth() - 200);
			flowPane.setAlignment(Pos.CENTER_LEFT);
			// The hover highlight marks the pane as clickable; clicking it offers to replace the
			// whole top-level rule with one of allowedBaseRules.
			flowPane.setOnMouseMoved(event -> {
				flowPane.setStyle("-fx-background-color: #69BE28;");
			});
			flowPane.setOnMouseExited(event -> {
				flowPane.setStyle("");
			});
			flowPane.setOnMouseClicked(event -> {
				RuleEditRequest editRequest = new RuleEditRequest();
				editRequest.setOldSelection(rule);
				editRequest.setAllowed(allowedBaseRules);
				// Replaces the rule at its own index, keeping its position. oldRule must still be
				// in the rules list, because indexOf returns -1 otherwise and set then throws.
				editRequest.setExchangeRuleListener((oldRule, newRule) -> {
					desktopClientConfiguration.getRules().set(desktopClientConfiguration.getRules().indexOf(oldRule), newRule);
				});
				onEditRule(event, editRequest);
			});
			List<Node> items = new ArrayList<Node>();
			// The rule fills items with its option nodes and receives this controller, an
			// EditRequest.RuleEditListener, which is how clicks on nested options reach
			// onEditRule.
			rule.displayOptions(desktopClientConfiguration, items, this);
			flowPane.getChildren().setAll(items);
			hBox.getChildren().add(flowPane);

			final Button removeButton = new Button(resources.getString("removeButton"));
			removeButton.setMinSize(140, 25);
			// Removing a rule rebuilds the whole list instead of dropping just this row.
			removeButton.setOnAction(actionEvent -> {
				desktopClientConfiguration.getRules().remove(rule);
				addRules();
			});
			hBox.getChildren().add(removeButton);
			HBox.setMargin(removeButton, new Insets(0, 0, 0, 8));

			contents.add(hBox);
		}

		final Button addButton = new Button(resources.getString("addButton"));
		addButton.setPadding(new Insets(8, 8, 8, 8));
		// A new IfThenRule is appended at the end, and the list is then rebuilt so it gets its own
		// row.
		addButton.setOnAction(actionEvent -> {
			desktopClientConfiguration.getRules().add(new IfThenRule());
			addRules();
		});
		contents.add(addButton);

		// setAll replaces every earlier row at once, discarding the old rows' nodes and listeners.
		rulesBox.getChildren().setAll(contents);
		VBox.setMargin(addButton, new Insets(8, 0, 0, 8));
	}

	/**
	 * Returns true when clazz is one of the allowed classes or a subclass of one. An empty allowed
	 * array yields false, so no types are offered.
	 */
	private boolean isDisplayThisRule(Class<? extends Rule> clazz, Class<? extends Rule>[] allowed) {
		for (Class<? extends Rule> c : allowed) {
			if (c.isAssignableFrom(clazz)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onEditRule(MouseEvent event, EditRequest editRequest) {
		if (editRequest instanceof RuleEditRequest) {

			final ContextMenu contextMenu = new ContextMenu();

			List<MenuItem> menuItems = new ArrayList<MenuItem>();
			// The delete entry is offered only when the old rule is not in the top-level list,
			// i.e. for a nested rule; top-level rows are removed with their remove button.
			// Deleting passes null as the new rule to the exchange listener.
			if (((RuleEditRequest) editRequest).getOldSelection() != null && !desktopClientConfiguration.getRules().contains(((RuleEditRequest) editRequest).getOldSelection())) {
				final MenuItemWrapper<Rule> menuItem = new MenuItemWrapper<Rule>(new DeleteRule());
				menuItems.add(menuItem);
				menuItem.setOnAction(actionEvent -> {
					Rule oldRule = ((RuleEditRequest) editRequest).getOldSelection();
					if (oldRule != null) {
						transferAttributes(oldRule, null);
					}
					((RuleEditRequest) editRequest).getExchangeRuleListener().onExchangeRule(oldRule, null);
					addRules();
				});
			}
			// Abstract classes are skipped. Each remaining allowed class is instantiated once
			// through its no-argument constructor so the menu can read its category, required
			// rights and display name; a class whose construction fails is logged and left out.
			for (final Class<? extends Rule> r : Rule.getListOfAllAvailableRules()) {
				if (!Modifier.isAbstract(r.getModifiers())) {
					if (isDisplayThisRule(r, ((RuleEditRequest) editRequest).getAllowed())) {
						Rule rule;
						try {
							rule = ConstructorUtils.invokeConstructor(r);
							// check rights for rule
							boolean userHasRights = true;
							for (UserRight userRight : allUserRights) {
								if (!hasRightTo(userRight)) {
									if (rule.requiresRights(EnumSet.of(userRight))) {
										userHasRights = false;
										break;
									}
								}
							}
							final MenuItemWrapper<Rule> menuItem = new MenuItemWrapper<Rule>(rule);
							// Rule types that need a right the user lacks are still listed, but
							// disabled.
							menuItem.setDisable(!userHasRights);
							menuItems.add(menuItem);
							menuItem.setOnAction(actionEvent -> {
								try {
									Rule oldRule = ((RuleEditRequest) editRequest).getOldSelection();
									// A second, fresh instance is built on selection, so the
									// menu's sample object never enters the configuration. The
									// enabled flag and the child rules move over from the old
									// rule.
									Rule newRule = ConstructorUtils.invokeConstructor(r);
									if (oldRule != null) {
										newRule.setEnabled(oldRule.isEnabled());
										transferAttributes(oldRule, newRule);
									}
									((RuleEditRequest) editRequest).getExchangeRuleListener().onExchangeRule(oldRule, newRule);
								} catch (Exception error) {
									logger.error("Error creating rule {}", r.getSimpleName(), error);
								}
								// The rebuild runs even when creation failed, so the view always
								// matches the configuration.
								addRules();
							});
						} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException error) {
							logger.error("Error creating rule", error);
						}
					}
				}
			}
			// Sorting runs before any separator is inserted, so the casts in the comparator only
			// meet MenuItemWrapper items. Items are ordered by Rule.Category enum order, then by
			// display text using the locale-aware Collator.
			int lastIndex = menuItems.size();
			if (lastIndex > 0) {
				// sort according to category
				final Collator collator = Collator.getInstance();
				Collections.sort(menuItems, new Comparator<MenuItem>() {
					@Override
					public int compare(MenuItem o1, MenuItem o2) {
						int categoryCompare = ((MenuItemWrapper<Rule>) o1).getWrappedContent().getCategory().compareTo(((MenuItemWrapper<Rule>) o2).getWrappedContent().getCategory());
						if (categoryCompare == 0) {
							return collator.compare(o1.getText(), o2.getText());
						}
						return categoryCompare;
					}
				});
				// Walks backwards from the second-to-last item and inserts a separator after
				// position i whenever its category differs from the one after it. Going backwards
				// means insertions never shift the indices still to visit. Example: categories A,
				// A, B become A, A, separator, B.
				lastIndex--;
				Rule.Category category = ((MenuItemWrapper<Rule>) menuItems.get(lastIndex)).getWrappedContent().getCategory();
				for (int i = lastIndex - 1; i >= 0; i--) {
					MenuItem menuItem = menuItems.get(i);
					if (menuItem instanceof MenuItemWrapper) {
						Rule.Category c = ((MenuItemWrapper<Rule>) menuItems.get(i)).getWrappedContent().getCategory();
						if (!category.equals(c)) {
							category = c;
							menuItems.add(i + 1, new SeparatorMenuItem());
						}
					}
				}
			}
			contextMenu.getItems().setAll(menuItems);
			// The menu opens at the click's screen position, owned by the rules box's window.
			contextMenu.show(((Node) rulesBox).getScene().getWindow(), event.getScreenX(), event.getScreenY());
		} else if (editRequest instanceof SelectFromListEditRequest) {
			final SelectFromListEditRequest selectFromListEditRequest = (SelectFromListEditRequest) editRequest;
			final ContextMenu contextMenu = new ContextMenu();
			// Items are typed as Object here, so the converter is cast to match. The callback
			// receives both the request and the chosen item.
			SelectFromListEditRequest.StringConverter<Object> converter = (SelectFromListEditRequest.StringConverter<Object>) selectFromListEditRequest.getStringConverter();
			List<MenuItem> menuItems = new ArrayList<MenuItem>();
			for (final Object selection : selectFromListEditRequest.getItems()) {
				MenuItem menuItem = new MenuItem(converter.getTextToDisplay(selection));
				menuItems.add(menuItem);
				menuItem.setOnAction(actionEvent -> {
					selectFromListEditRequest.getSetAttributeListener().onSetAttribute(selectFromListEditRequest, selection);
					addRules();
				});
			}
			contextMenu.getItems().setAll(menuItems);
			contextMenu.show(((Node) rulesBox).getScene().getWindow(), event.getScreenX(), event.getScreenY());
		} else if (editRequest instanceof NumberEditRequest) {
			final NumberEditRequest numberEditRequest = (NumberEditRequest) editRequest;
			final Popup popup = new Popup();
			// The field limits input to the request's min and max. Enter commits only when isValid
			// holds, otherwise the popup stays open; Escape or auto-hide closes it without a
			// change.
			final IntTextField textField = new IntTextField(numberEditRequest.getOldValue());
			textField.setMinValue(numberEditRequest.getMin());
			textField.setMaxValue(numberEditRequest.getMax());
			textField.setOnKeyPressed(keyEvent -> {
				boolean closeWindow = KeyCode.ESCAPE.equals(keyEvent.getCode());
				if (KeyCode.ENTER.equals(keyEvent.getCode())) {
					if (textField.isValid()) {
						closeWindow = true;
						// The text is parsed as a long only after validation has passed.
						numberEditRequest.getNumberEditRequestListener().onSetNumber(Long.parseLong(textField.getText()));
						addRules();
					}
				}
				if (closeWindow) {
					popup.hide();
				}
			});
			popup.setHideOnEscape(true);
			popup.setAutoHide(true);
			popup.getContent().add(textField);
			popup.show(rulesBox, event.getScreenX(), event.getScreenY());
		} else if (editRequest instanceof StringEditRequest) {
			final StringEditRequest stringEditRequest = (StringEditRequest) editRequest;
			final Popup popup = new Popup();
			final TextField textField = new TextField(stringEditRequest.getOldValue());
			// Unlike the number popup, Enter here commits any text, including an empty one.
			textField.setOnKeyPressed(keyEvent -> {
				boolean closeWindow = KeyCode.ESCAPE.equals(keyEvent.getCode());
				if (KeyCode.ENTER.equals(keyEvent.getCode())) {
					closeWindow = true;
					stringEditRequest.getStringEditRequestListener().onSetString(textField.getText());
					addRules();
				}
				if (closeWindow) {
					popup.hide();
				}
			});
			popup.setHideOnEscape(true);
			popup.setAutoHide(true);
			popup.getContent().add(textField);
			popup.show(rulesBox, event.getScreenX(), event.getScreenY());
		} else if (editRequest instanceof HotkeyEditRequest) {
			final HotkeyEditRequest hotkeyEditRequest = (HotkeyEditRequest) editRequest;
			// The popup is anchored to a temporary empty VBox added to rulesBox, and the
			// overridden hide removes that VBox again whenever hide is called.
			final VBox popupParent = new VBox();
			rulesBox.getChildren().add(popupParent);
			final Popup popup = new Popup() {
				@Override
				public void hide() {
					super.hide();
					rulesBox.getChildren().remove(popupParent);
				}
			};
			final HotkeyTextField hotkeyTextField = new HotkeyTextField(hotkeyEditRequest.getOldValue());
			hotkeyTextField.addEventFilter(KeyEvent.KEY_RELEASED, keyEvent -> {
				// finish only when a non-modifier key is released
				if (!KeyCode.CONTROL.equals(keyEvent.getCode()) && !KeyCode.SHIFT.equals(keyEvent.getCode()) && !KeyCode.ALT.equals(keyEvent.getCode())
						&& !KeyCode.ALT_GRAPH.equals(keyEvent.getCode()) && !KeyCode.WINDOWS.equals(keyEvent.getCode()) && !KeyCode.META.equals(keyEvent.getCode())) {
					// Hiding first removes the temporary anchor before the listener runs and the
					// list is rebuilt.
					popup.hide();
					hotkeyEditRequest.getHotkeyEditRequestListener().onSetHotkey(hotkeyTextField.getHotkey());
					addRules();
				}
			});
			popup.setHideOnEscape(true);
			popup.setAutoHide(true);
			popup.getContent().add(hotkeyTextField);
			popup.show(popupParent, event.getScreenX(), event.getScreenY());
		} else if (editRequest instanceof WindowIdentifierEditRequest) {
			final WindowIdentifierEditRequest windowIdentifierEditRequest = (WindowIdentifierEditRequest) editRequest;
			// The dialog's result goes to the listener exactly as returned, then the list is
			// rebuilt.
			windowIdentifierEditRequest.getWindowIdentifierEditRequestListener()
					.onSetWindowIdentifier(WindowSelectionDialogController.showWindowSelectionDialog(settingsController.getStage(), windowIdentifierEditRequest.getOldValue()));
			addRules();
		} else if (editRequest instanceof InteractiveEditRequest) {
			((InteractiveEditRequest) editRequest).onEdit(settingsController);
		}
	}

	private void transferAttributes(Rule from, Rule to) {
		// transfer child rules
		if (to != null) {
			try {
				// Walks the source class and each superclass below Object, so inherited child
				// fields are transferred too.
				for (Class<?> clazz = from.getClass(); clazz != Object.class; clazz = clazz.getSuperclass()) {
					Field[] childRuleFields = clazz.getDeclaredFields();

					for (Field childRuleField : childRuleFields) {
						// check if field is child
						if (childRuleField.getAnnotation(ChildRuleAnnotation.class) != null) {
							try {
								// check if target field is also annotated as child
								Field candidate = Helper.getDeclaredFieldInTree(to, childRuleField.getName());
								if (candidate.getAnnotation(ChildRuleAnnotation.class) != null) {
									childRuleField.setAccessible(true);
									candidate.setAccessible(true);
									// The child rule object is moved by reference; it is not
									// copied.
									candidate.set(to, childRuleField.get(from));
								}
							} catch (NoSuchFieldException noSuchFieldError) {
								// ignored
							}
						}
					}
				}
			} catch (Exception error) {
				logger.error("Error transfering fields", error);
			}
		}
	}

	/**
	 * Extension of {@link MenuItem} which is capable of wrapping any object.
	 *
	 * @param <E>
	 *            type of the wrapped object.
	 */
	protected class MenuItemWrapper<E> extends MenuItem {

		/**
		 * The wrapped object, used for the category sort and for equality.
		 */
		protected E wrappedContent;

		/**
		 * Default constructor.
		 * 
		 * @param wrappedContent
		 *            wrapped object.
		 */
		public MenuItemWrapper(E wrappedContent) {
			this(null, wrappedContent);
		}

		/**
		 * Default constructor. Dependending on the object a name is set which will
		 * be shown by the menu item.
		 * 
		 * @param prefix
		 *            optional prefix for resource name.
		 * @param wrappedContent
		 *            wrapped object.
		 */
		public MenuItemWrapper(String prefix, E wrappedContent) {
			super();
			this.wrappedContent = wrappedContent;
			// The resource key is the optional prefix plus a dot, followed by the simple name of
			// the wrapped class, or of the wrapped object's class. For example, prefix "menu" with
			// a DeleteRule instance gives "menu.DeleteRule", and no prefix gives "DeleteRule".
			StringBuilder resourceName = new StringBuilder();
			if (prefix != null) {
				resourceName.append(prefix);
				resourceName.append('.');
			}
			if (wrappedContent instanceof Class<?>) {
				resourceName.append(((Class<?>) wrappedContent).getSimpleName());
			} else {
				resourceName.append(wrappedContent.getClass().getSimpleName());
			}
			setText(resources.getString(resourceName.toString()));
		}

		public E getWrappedContent() {
			return wrappedContent;
		}

		/**
		 * Hash and equality depend only on the wrapped content, so two wrappers around equal
		 * objects compare equal whatever their menu item state.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((wrappedContent == null) ? 0 : wrappedContent.hashCode());
			return result;
		}

		@SuppressWarnings("rawtypes")
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			// Requires an exact class match, so an instance of a subclass never equals a plain
			// MenuItemWrapper.
			if (getClass() != obj.getClass()) {
				return false;
			}
			MenuItemWrapper other = (MenuItemWrapper) obj;
			if (wrappedContent == null) {
				if (other.wrappedContent != null) {
					return false;
				}
			} else if (!wrappedContent.equals(other.wrappedContent)) {
				return false;
			}
			return true;
		}
	}
}

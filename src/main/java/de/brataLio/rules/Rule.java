package de.brataLio.rules;

import com.google.common.base.Strings;

import de.brataLio.DesktopClient;
import de.brataLio.Helper;
import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.config.UserRight;
import de.brataLio.config.WindowIdentifier;
import de.brataLio.eventBus.EventBus;
import de.brataLio.eventBus.events.DefaultLocaleChangedEvent;
import de.brataLio.jfxExtensions.Hotkey;
import de.brataLio.rules.consumer.AlarmConsumerRule;
import de.brataLio.rules.consumer.AndConsumerRule;
import de.brataLio.rules.consumer.ConsumerRule;
import de.brataLio.rules.consumer.DelayConsumerRule;
import de.brataLio.rules.consumer.ExitApplicationConsumerRule;
import de.brataLio.rules.consumer.ForTimeConsumerRule;
import de.brataLio.rules.consumer.HideWindowConsumerRule;
import de.brataLio.rules.consumer.MoveWindowConsumerRule;
import de.brataLio.rules.consumer.MoveWindowIntoPopupPositionConsumerRule;
import de.brataLio.rules.consumer.OpenConsumerRule;
import de.brataLio.rules.consumer.RandomConsumerRule;
import de.brataLio.rules.consumer.ScaleWindowConsumerRule;
import de.brataLio.rules.consumer.SequentialCycleConsumerRule;
import de.brataLio.rules.consumer.SetScreenConsumerRule;
import de.brataLio.rules.consumer.SetUrlConsumerRule;
import de.brataLio.rules.consumer.ShowSettingsConsumerRule;
import de.brataLio.rules.consumer.ShowWindowConsumerRule;
import de.brataLio.rules.consumer.SizeWindowConsumerRule;
import de.brataLio.rules.producer.AndProducerRule;
import de.brataLio.rules.producer.ConnectionErrorProducerRule;
import de.brataLio.rules.producer.ContentLoadedProducerRule;
import de.brataLio.rules.producer.ForeignWindowExistsProducerRule;
import de.brataLio.rules.producer.HotkeyProducerRule;
import de.brataLio.rules.producer.MouseClickRule;
import de.brataLio.rules.producer.MouseOverRule;
import de.brataLio.rules.producer.NotProducerRule;
import de.brataLio.rules.producer.OrProducerRule;
import de.brataLio.rules.producer.ScreenHeightProducerRule;
import de.brataLio.rules.producer.ScreenWidthProducerRule;
import de.brataLio.rules.producer.WindowClosedByUserProducerRule;
import de.brataLio.rules.producer.WindowExistsProducerRule;
import de.brataLio.rules.producer.WindowMovedProducerRule;
import de.brataLio.settings.rules.EditRequest;
import de.brataLio.settings.rules.HotkeyEditRequest;
import de.brataLio.settings.rules.NumberEditRequest;
import de.brataLio.settings.rules.RuleEditRequest;
import de.brataLio.settings.rules.SelectFromListEditRequest;
import de.brataLio.settings.rules.StringEditRequest;
import de.brataLio.settings.rules.WindowIdentifierEditRequest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of all rules. Subclasses expose editable fields by name through getOptionTextElements, and
 * the editor reads and writes those fields by reflection, so renaming a field without updating its
 * name string breaks its display and editing.
 */
public abstract class Rule {

	/**
	 * The logger
	 */
	protected static final Logger logger = LogManager.getLogger(Rule.class);

	/**
	 * The category of the rule
	 */
	public enum Category {
		/**
		 * Deletes something
		 */
		DELETE,
		/**
		 * Has a child
		 */
		HASCHILD,
		/**
		 * Normal
		 */
		NORMAL
	}

	/**
	 * A class containing a child rule
	 */
	public static class NamedChildRule {

		/**
		 * The name of the rule
		 */
		protected String name;

		/**
		 * Creates a new named child rule
		 *
		 * @param name
		 *            The name of the rule
		 */
		public NamedChildRule(String name) {
			this.name = name;
		}

		/**
		 * @return The name of the rule
		 */
		public String getName() {
			return name;
		}
	}

	/**
	 * Represents an attribute displaying selectable items
	 */
	public static abstract class NamedSelectionAttribute<E> {

		/**
		 * The name of the attribute
		 */
		protected String name;

		/**
		 * @return The items that can be selected
		 */
		protected abstract List<E> getItems();

		/**
		 * @param name
		 *            The name of the attribute
		 */
		public NamedSelectionAttribute(String name) {
			this.name = name;
		}

		/**
		 * @return The name of the attribute
		 */
		public String getName() {
			return name;
		}
	}

	/**
	 * Represents an attribute displaying a number
	 */
	public static class NamedNumberAttribute {

		/**
		 * The name of the attribute
		 */
		protected String name;
		/**
		 * The minimum value
		 */
		protected Long min;
		/**
		 * The maximum value
		 */
		protected Long max;

		/**
		 * Creates a new named attribute
		 *
		 * @param name
		 *            The name
		 * @param min
		 *            The min value
		 * @param max
		 *            The max value
		 */
		public NamedNumberAttribute(String name, Long min, Long max) {
			this.name = name;
			this.min = min;
			this.max = max;
		}

		/**
		 * @return The name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return The min value
		 */
		public Long getMin() {
			return min;
		}

		/**
		 * @return The max value
		 */
		public Long getMax() {
			return max;
		}
	}

	/**
	 * Represents an attribute displaying a string
	 */
	public static class NamedStringAttribute {

		/**
		 * The name of the attribute
		 */
		protected String name;

		/**
		 * Creates a new named string attribute
		 *
		 * @param name
		 *            The name
		 */
		public NamedStringAttribute(String name) {
			this.name = name;
		}

		/**
		 * @return The name
		 */
		public String getName() {
			return name;
		}
	}

	/**
	 * Represents an attribute that can be toggled on and off
	 */
	public static class NamedBooleanAttribute {

		/**
		 * The name of the attribute
		 */
		protected String name;

		/**
		 * The name when it is active
		 */
		protected String activeText;

		/**
		 * The name when it is disabled
		 */
		protected String disabledText;

		/**
		 * Creates a new named attribute
		 *
		 * @param name
		 *            The name
		 * @param activeText
		 *            The text if active
		 * @param disabledText
		 *            The text if disabled
		 */
		public NamedBooleanAttribute(String name, String activeText, String disabledText) {
			this.name = name;
			this.activeText = activeText;
			this.disabledText = disabledText;
		}

		/**
		 * @return The name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return The active text
		 */
		public String getActiveText() {
			return activeText;
		}

		/**
		 * @return The disabled text
		 */
		public String getDisabledText() {
			return disabledText;
		}
	}

	/**
	 * Represents an attribute displaying a hotkey
	 */
	public static class NamedHotkeyAttribute {

		/**
		 * The name of the attribute
		 */
		protected String name;

		/**
		 * Creates a new named hotkey attribute
		 *
		 * @param name
		 *            The name
		 */
		public NamedHotkeyAttribute(String name) {
			this.name = name;
		}

		/**
		 * @return The name
		 */
		public String getName() {
			return name;
		}
	}

	/**
	 * Represents an attribute displaying a window identifier
	 */
	public static class NamedWindowIdentifierAttribute {

		/**
		 * The name of the attribute
		 */
		protected String name;

		/**
		 * Creates a new named window identifier attribute
		 *
		 * @param name
		 *            The name
		 */
		public NamedWindowIdentifierAttribute(String name) {
			this.name = name;
		}

		/**
		 * @return The name
		 */
		public String getName() {
			return name;
		}
	}

	/**
	 * The resource bundle with the translations
	 */
	private static ResourceBundle resources;

	/**
	 * The id of this rule instance
	 */
	protected String id;

	/**
	 * True if this rule is enabled, false if not
	 */
	protected boolean enabled;

	/**
	 * Resets the resource bundle when the default locale changes.
	 */
	static {
		// The listener runs immediately on the locale change and only drops the cached bundle. The
		// next getResources() call then loads the bundle for the new default locale.
		EventBus.get().addEventListener(DefaultLocaleChangedEvent.class, EventBus.ExecutionContext.IMMEDIATE, event -> {
			resources = null;
		});
	}

	/**
	 * @return The resource bundle created lazily
	 */
	protected static ResourceBundle getResources() {
		if (resources == null) {
			// The bundle's base name is this class's fully qualified name, and it is loaded for
			// the default locale current at this call.
			resources = ResourceBundle.getBundle(Rule.class.getName());
		}

		return resources;
	}

	/**
	 * Translates all given texts using the current locale; texts without a
	 * translation stay unchanged
	 *
	 * @param texts
	 *            The texts to be translated
	 * @return an array with the translated texts in the same order
	 */
	public static String[] translate(String[] texts) {
		final String[] result = new String[texts.length];

		ResourceBundle resources = getResources();
		String original;
		// Walking backwards does not change the order, since result[i] always corresponds to
		// texts[i]. A null entry makes containsKey throw NullPointerException.
		for (int i = texts.length - 1; i >= 0; i--) {
			// Fill translated value or original text in result
			original = texts[i];
			if (resources.containsKey(original)) {
				result[i] = resources.getString(original);
			} else {
				result[i] = original;
			}
		}

		return result;
	}

	/**
	 * Translates the given text using the current locale; a text without a
	 * translation stays unchanged
	 *
	 * @param original
	 *            The original text
	 * @return the translated text
	 */
	public static String translate(String original) {
		ResourceBundle resources;
		// A null text makes containsKey throw NullPointerException.
		if ((resources = getResources()).containsKey(original)) {
			return resources.getString(original);
		} else {
			return original;
		}
	}

	/**
	 * Translates the text and splits it at placeholders in curly brackets,
	 * inserting the arguments. An empty placeholder uses the next argument, a
	 * number selects the argument by index. Lists are inserted element by
	 * element; arguments are not translated.
	 *
	 * @param text
	 *            The text to translate
	 * @param args
	 *            The arguments to use
	 * @return The array of text parts and arguments.
	 */
	public static Object[] translateAndFormat(String text, Object... args) {
		text = translate(text);
		final List<Object> list = new ArrayList<>();

		int argIndex = 0;
		int oldIndex = 0;

		int startIndex;
		while (true) {
			if ((startIndex = text.indexOf('{', oldIndex)) == -1) {
				// No more placeholders: add the rest of the text
				list.add(text.substring(oldIndex));
				break;
			}

			// Text: Here add to text
			list.add(text.substring(oldIndex, startIndex));

			// Search for bracket end
			int endIndexBracket = text.indexOf('}', startIndex + 1);
			if (endIndexBracket == -1) {
				// A '{' without a later '}' fails the whole call; there is no escape for a literal
				// bracket.
				throw new IllegalArgumentException("No closing bracket.");
			}

			String indexText = text.substring(startIndex + 1, endIndexBracket);

			// If no index was specified, increase number.
			int index = argIndex++;

			// If index was specified, override index
			if (indexText.length() > 0) {
				// A non-numeric index throws NumberFormatException, and an index beyond args
				// throws ArrayIndexOutOfBoundsException; neither is caught here.
				index = Integer.parseInt(indexText);
			}

			// Lists are added element by element
			if (args[index] instanceof List) {
				list.addAll((List<?>) args[index]);
			} else {
				list.add(args[index]);
			}

			// Check if end reached
			if ((oldIndex = endIndexBracket + 1) >= text.length()) {
				break;
			}
		}

		return list.toArray();
	}

	/**
	 * @return A list of all available rules that can be used
	 */
	public static List<Class<? extends Rule>> getListOfAllAvailableRules() {
		// A new list is built on each call, so callers may change it freely. A rule class appears
		// here only if it is added explicitly.
		List<Class<? extends Rule>> rules = new ArrayList<>();

		// Control and producer rules
		rules.add(IfThenRule.class);
		rules.add(IfThenElseRule.class);
		rules.add(WhileRule.class);
		rules.add(OrProducerRule.class);
		rules.add(AndProducerRule.class);
		rules.add(NotProducerRule.class);
		rules.add(HotkeyProducerRule.class);
		rules.add(MouseOverRule.class);
		rules.add(MouseClickRule.class);
		rules.add(WindowExistsProducerRule.class);
		rules.add(WindowClosedByUserProducerRule.class);
		rules.add(WindowMovedProducerRule.class);
		rules.add(ContentLoadedProducerRule.class);
		rules.add(ConnectionErrorProducerRule.class);
		rules.add(ScreenWidthProducerRule.class);
		rules.add(ScreenHeightProducerRule.class);
		rules.add(ForeignWindowExistsProducerRule.class);

		// Consumer rules
		rules.add(AndConsumerRule.class);
		rules.add(SequentialCycleConsumerRule.class);
		rules.add(RandomConsumerRule.class);
		rules.add(DelayConsumerRule.class);
		rules.add(ForTimeConsumerRule.class);
		rules.add(ShowWindowConsumerRule.class);
		rules.add(HideWindowConsumerRule.class);
		rules.add(MoveWindowConsumerRule.class);
		rules.add(ScaleWindowConsumerRule.class);
		rules.add(SizeWindowConsumerRule.class);
		rules.add(SetScreenConsumerRule.class);
		rules.add(SetUrlConsumerRule.class);
		rules.add(AlarmConsumerRule.class);
		rules.add(ShowSettingsConsumerRule.class);
		rules.add(ExitApplicationConsumerRule.class);
		rules.add(OpenConsumerRule.class);
		rules.add(MoveWindowIntoPopupPositionConsumerRule.class);
		return rules;
	}

	/**
	 * Starts the rule.
	 */
	public void start() {
		// Do nothing
	}

	/**
	 * Stops the rule.
	 */
	public void stop() {
		// Do nothing
	}

	/**
	 * @return True if the rule is enabled, false otherwise
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @param enabled
	 *            True if the rule is enabled, false otherwise
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Makes a node interactive
	 *
	 * @param node
	 *            The node to make interactive
	 * @param listener
	 *            The listener to get notified of the change
	 * @param request
	 *            The request that is fired
	 */
	protected void makeNodeInteractive(final Node node, final EditRequest.RuleEditListener listener, final EditRequest request) {
		// Already interactive
		if (node.getOnMouseMoved() != null) {
			// A non-null mouse-moved handler marks a node as interactive. The first request
			// attached to a node wins, and later calls with another request do nothing.
			return;
		}

		node.setOnMouseMoved(event -> {
			node.setStyle("-fx-background-color: #69BE28;");
			event.consume();

			// Remove the highlight of the enclosing flow panes
			Node parent = node.getParent();
			while (parent instanceof FlowPane) {
				if (parent.getOnMouseExited() != null) {
					// Calling the exit handlers of the enclosing FlowPanes clears their highlight,
					// so only the innermost hovered element stays highlighted. These handlers
					// receive a null event and must not use it.
					parent.getOnMouseExited().handle(null);
				}

				parent = parent.getParent();
			}
		});
		node.setOnMouseExited(event -> {
			node.setStyle("");
		});
		node.setOnMouseClicked(event -> {
			event.consume();

			// The click is consumed even without a request, so it never reaches enclosing nodes.
			if (request != null) {
				listener.onEditRule(event, request);
			}
		});
	}

	/**
	 * Makes a node interactive
	 *
	 * @param node
	 *            The node to make interactive
	 * @param listener
	 *            The listener to get notified of the change
	 * @param request
	 *            The request that is fired
	 * @param allNodes
	 *            The nodes that are highlighted together
	 */
	protected void makeNodeInteractive(final Node node, final EditRequest.RuleEditListener listener, final EditRequest request, final List<Node> allNodes) {
		// Already interactive
		if (node.getOnMouseMoved() != null) {
			return;
		}

		node.setOnMouseMoved(event -> {
			// The whole group is highlighted and cleared together, so hovering any part of a
			// displayed child rule marks the entire child.
			for (Node n : allNodes) {
				n.setStyle("-fx-background-color: #69BE28;");
			}

			event.consume();

			// Remove the highlight of the enclosing flow panes
			Node parent = node.getParent();
			while (parent instanceof FlowPane) {
				if (parent.getOnMouseExited() != null) {
					parent.getOnMouseExited().handle(null);
				}

				parent = parent.getParent();
			}
		});
		node.setOnMouseExited(event -> {
			for (Node n : allNodes) {
				n.setStyle("");
			}
		});
		node.setOnMouseClicked(event -> {
			event.consume();
			// Unlike the three-argument version, this calls the listener even when request is
			// null.
			listener.onEditRule(event, request);
		});
	}

	/**
	 * Adds a new text element to display in the rule view
	 *
	 * @param nodes
	 *            The nodes to add the text to
	 * @param text
	 *            The text to add
	 */
	protected void addText(final List<Node> nodes, final String text) {
		final Label ta = new Label(text);
		nodes.add(ta);
	}

	/**
	 * Creates a new rule exchange listener for a specified field name
	 *
	 * @param ruleContext
	 *            The rule to exchange
	 * @param ruleFieldName
	 *            The field containing the rule to exchange
	 * @return A new rule exchange listener
	 */
	protected static RuleEditRequest.RuleExchangeListener createSelectionRuleExchangeListener(final Rule ruleContext, final String ruleFieldName) {
		return (oldRule, newRule) -> {
			try {
				// Class.getField finds only public fields, declared or inherited, so ruleFieldName
				// must name a public field. A failure is only logged and leaves the rule
				// unchanged.
				Field field = ruleContext.getClass().getField(ruleFieldName);
				field.setAccessible(true);
				field.set(ruleContext, newRule);
			} catch (Exception e) {
				logger.error("Error setting field {}", ruleFieldName, e);
			}
		};
	}

	/**
	 * Displays a rule as a child element
	 *
	 * @param configuration
	 *            The current configuration
	 * @param nodes
	 *            The nodes to add to
	 * @param child
	 *            The child to add
	 * @param listener
	 *            The listener for the child
	 * @param request
	 *            The request
	 */
	private void addChildRule(DesktopClientConfiguration configuration, final List<Node> nodes, Rule child, final EditRequest.RuleEditListener listener,
			final RuleEditRequest request) {
		List<Node> childNodes = new ArrayList<>();

		// If no rule, add to highlight
		if (child == null) {
			childNodes.add(new Label("..."));
		}
		// Otherwise display rule
		else {
			child.displayOptions(configuration, childNodes, listener);
		}

		// Add interaction support for each rule
		for (Node p : childNodes) {
			// Nodes that already have handlers, such as attribute labels inside the child, keep
			// their own edit request. Only the remaining nodes open this child-rule request and
			// highlight as one group.
			if (p.getOnMouseMoved() != null) {
				// Already interactive (e.g. interactive children)
				continue;
			}

			makeNodeInteractive(p, listener, request, childNodes);
		}

		// Add to nodes
		nodes.addAll(childNodes);
	}

	/**
	 * @return The options that are visible for the rule
	 */
	protected Object[] getOptionTextElements(DesktopClientConfiguration configuration, EditRequest.RuleEditListener listener) {
		// The default shows nothing; subclasses return strings, Named* attributes, NamedChildRule
		// or Node elements in display order.
		return new Object[] {};
	}

	/**
	 * Calls all option getter and prints them as options for the node.
	 *
	 * @param configuration
	 *            The configuration
	 */
	public void displayOptions(DesktopClientConfiguration configuration, List<Node> nodes, EditRequest.RuleEditListener listener) {
		// Subclasses describe their display through getOptionTextElements; with the default empty
		// array nothing is added.
		Object[] options = getOptionTextElements(configuration, listener);
		// Elements are dispatched by type in this order. Anything unmatched, including null, is
		// skipped without adding a node.
		for (Object param : options) {
			// If text
			if (param instanceof String) {
				addText(nodes, (String) param);
			}
			// If child rule
			else if (param instanceof NamedChildRule) {
				addChildRule(configuration, nodes, (NamedChildRule) param, listener);
			}
			// If number attribute
			else if (param instanceof NamedNumberAttribute) {
				addAttribute(configuration, nodes, (NamedNumberAttribute) param, listener);
			}
			// If string attribute
			else if (param instanceof NamedStringAttribute) {
				addAttribute(configuration, nodes, (NamedStringAttribute) param, listener);
			}
			// If selection attribute
			else if (param instanceof NamedSelectionAttribute<?>) {
				addAttribute(configuration, nodes, (NamedSelectionAttribute<?>) param, listener);
			}
			// If hotkey attribute
			else if (param instanceof NamedHotkeyAttribute) {
				addAttribute(configuration, nodes, (NamedHotkeyAttribute) param, listener);
			}
			// If window identifier attribute
			else if (param instanceof NamedWindowIdentifierAttribute) {
				addAttribute(configuration, nodes, (NamedWindowIdentifierAttribute) param, listener);
			}
			// If boolean attribute
			else if (param instanceof NamedBooleanAttribute) {
				addAttribute(configuration, nodes, (NamedBooleanAttribute) param, listener);
			}
			// If node (e.g. a panel)
			else if (param instanceof Node) {
				nodes.add((Node) param);
			}
		}
	}

	/**
	 * Adds a child rule to the nodes
	 *
	 * @param configuration
	 *            The configuration
	 * @param nodes
	 *            The nodes to add to
	 * @param rule
	 *            The rule to add
	 */
	private void addChildRule(DesktopClientConfiguration configuration, List<Node> nodes, NamedChildRule rule, EditRequest.RuleEditListener listener) {
		try {
			// The name given in NamedChildRule must match the field name exactly, since the field
			// is looked up by reflection.
			Field field = Helper.getDeclaredFieldInTree(this, rule.getName());
			field.setAccessible(true);
			final Rule oldRule = (Rule) field.get(this);
			// The field must carry ChildRuleAnnotation. Without it, annotation is null, and the
			// NullPointerException is caught below, so the child is not displayed at all.
			final ChildRuleAnnotation annotation = field.getAnnotation(ChildRuleAnnotation.class);
			RuleEditRequest request = new RuleEditRequest();
			request.setOldSelection(oldRule);
			request.setAllowed(annotation.allowed());
			// The exchange listener writes into this rule's field, so picking a replacement in the
			// editor swaps the child in place.
			request.setExchangeRuleListener((oldRule2, newRule2) -> {
				try {
					field.set(Rule.this, newRule2);
				} catch (Exception e) {
					logger.error("Error setting child rule.", e);
				}
			});
			addChildRule(configuration, nodes, oldRule, listener, request);
		} catch (Exception e) {
			logger.error("Error displaying child rule.", e);
		}
	}

	/**
	 * Adds an attribute to the nodes
	 *
	 * @param configuration
	 *            The configuration
	 * @param nodes
	 *            The nodes to add to
	 * @param attribute
	 *            The attribute to display
	 * @param listener
	 *            The listener for the attribute
	 */
	private void addAttribute(DesktopClientConfiguration configuration, List<Node> nodes, NamedNumberAttribute attribute, EditRequest.RuleEditListener listener) {
		try {
			Field field = Helper.getDeclaredFieldInTree(this, attribute.getName());
			field.setAccessible(true);
			// getLong reads only primitive fields of type long or a narrower integral type. A Long
			// wrapper field throws IllegalArgumentException, which is logged, and the attribute is
			// left out.
			long value = field.getLong(this);
			NumberEditRequest request = new NumberEditRequest();
			request.setOldValue(value);
			request.setMax(attribute.getMax());
			request.setMin(attribute.getMin());
			request.setNumberEditRequestListener((newValue) -> {
				try {
					Helper.setField(this, field, newValue);
				} catch (Exception e) {
					logger.error("Error setting attribute.", e);
				}
			});
			final Label label = new Label(String.valueOf(value));
			makeNodeInteractive(label, listener, request);
			nodes.add(label);
		} catch (Exception e) {
			logger.error("Error displaying child rule.", e);
		}
	}

	/**
	 * Adds an attribute to the nodes
	 *
	 * @param configuration
	 *            The configuration
	 * @param nodes
	 *            The nodes to add to
	 * @param attribute
	 *            The attribute to display
	 * @param listener
	 *            The listener for the attribute
	 */
	private void addAttribute(DesktopClientConfiguration configuration, List<Node> nodes, NamedSelectionAttribute<?> attribute, EditRequest.RuleEditListener listener) {
		try {
			Field field = Helper.getDeclaredFieldInTree(this, attribute.getName());
			field.setAccessible(true);
			Object value = Helper.getField(this, field);
			SelectFromListEditRequest<?> request = new SelectFromListEditRequest<>(value, (List<Object>) attribute.getItems(), (request2, selection) -> {
				try {
					Helper.setField(this, field, selection);
				} catch (Exception e) {
					logger.error("Error setting attribute.", e);
				}
			}, (object) -> {
				// List items are translated by their runtime class's simple name, not the field
				// type, using the same "<name>.<value>" key scheme.
				return resources.getString(object.getClass().getSimpleName() + "." + object.toString());
			});
			// A String value is shown as is. Any other value is looked up under "<field type
			// simple name>.<value>"; for example, a Category field holding NORMAL uses the key
			// "Category.NORMAL". A missing key throws MissingResourceException, which is logged,
			// and the attribute is left out.
			final Label label = new Label(value instanceof String ? (String) value : resources.getString(field.getType().getSimpleName() + "." + value));
			makeNodeInteractive(label, listener, request);
			nodes.add(label);
		} catch (Exception e) {
			logger.error("Error displaying child rule.", e);
		}
	}

	/**
	 * Adds an attribute to the nodes
	 *
	 * @param configuration
	 *            The configuration
	 * @param nodes
	 *            The nodes to add to
	 * @param attribute
	 *            The attribute to display
	 * @param listener
	 *            The listener for the attribute
	 */
	private void addAttribute(DesktopClientConfiguration configuration, List<Node> nodes, NamedStringAttribute attribute, EditRequest.RuleEditListener listener) {
		try {
			Field field = Helper.getDeclaredFieldInTree(this, attribute.getName());
			field.setAccessible(true);
			String value = (String) field.get(this);
			StringEditRequest request = new StringEditRequest();
			request.setOldValue(Strings.nullToEmpty(value));
			request.setStringEditRequestListener((newValue) -> {
				try {
					Helper.setField(this, field, newValue);
				} catch (Exception e) {
					logger.error("Error setting attribute.", e);
				}
			});
			// The value is shown in quotes. When Strings.isNullOrEmpty(value) holds, "..." is shown in its place so
			// the label stays clickable.
			final Label label = new Label(Strings.isNullOrEmpty(value) ? "\"...\"" : "\"" + value + "\"");
			makeNodeInteractive(label, listener, request);
			nodes.add(label);
		} catch (Exception e) {
			logger.error("Error displaying child rule.", e);
		}
	}

	/**
	 * Adds an attribute to the nodes
	 *
	 * @param configuration
	 *            The configuration
	 * @param nodes
	 *            The nodes to add to
	 * @param attribute
	 *            The attribute to display
	 * @param listener
	 *            The listener for the attribute
	 */
	private void addAttribute(DesktopClientConfiguration configuration, List<Node> nodes, NamedHotkeyAttribute attribute, EditRequest.RuleEditListener listener) {
		try {
			Field field = Helper.getDeclaredFieldInTree(this, attribute.getName());
			field.setAccessible(true);
			Hotkey value = (Hotkey) field.get(this);
			HotkeyEditRequest request = new HotkeyEditRequest();
			request.setOldValue(value);
			request.setHotkeyEditRequestListener((newValue) -> {
				try {
					Helper.setField(this, field, newValue);
				} catch (Exception e) {
					logger.error("Error setting attribute.", e);
				}
			});
			// An unset hotkey shows as "..." so the label can still be clicked to assign one.
			final Label label = new Label(value == null ? "..." : value.toString());
			makeNodeInteractive(label, listener, request);
			nodes.add(label);
		} catch (Exception e) {
			logger.error("Error displaying child rule.", e);
		}
	}

	/**
	 * Adds an attribute to the nodes
	 *
	 * @param configuration
	 *            The configuration
	 * @param nodes
	 *            The nodes to add to
	 * @param attribute
	 *            The attribute to display
	 * @param listener
	 *            The listener for the attribute
	 */
	private void addAttribute(DesktopClientConfiguration configuration, List<Node> nodes, NamedWindowIdentifierAttribute attribute, EditRequest.RuleEditListener listener) {
		try {
			Field field = Helper.getDeclaredFieldInTree(this, attribute.getName());
			field.setAccessible(true);
			WindowIdentifier value = (WindowIdentifier) field.get(this);
			WindowIdentifierEditRequest request = new WindowIdentifierEditRequest();
			request.setOldValue(value);
			request.setWindowIdentifierEditRequestListener((newValue) -> {
				try {
					Helper.setField(this, field, newValue);
				} catch (Exception e) {
					logger.error("Error setting attribute.", e);
				}
			});
			// The identifier itself is not rendered. Any set value shows the same translated
			// "detail" text, and an unset one shows "..." so it can still be clicked.
			final Label label = new Label(value == null ? "..." : resources.getString("detail"));
			makeNodeInteractive(label, listener, request);
			nodes.add(label);
		} catch (Exception e) {
			logger.error("Error displaying child rule.", e);
		}
	}

	/**
	 * Adds an attribute to the nodes
	 *
	 * @param configuration
	 *            The configuration
	 * @param nodes
	 *            The nodes to add to
	 * @param attribute
	 *            The attribute to display
	 * @param listener
	 *            The listener for the attribute
	 */
	private void addAttribute(DesktopClientConfiguration configuration, final List<Node> nodes, final NamedBooleanAttribute attribute, EditRequest.RuleEditListener listener) {
		try {
			final Field field = Helper.getDeclaredFieldInTree(this, attribute.getName());
			field.setAccessible(true);

			// getBoolean requires a primitive boolean field; anything else throws and the
			// attribute is left out.
			final boolean value = field.getBoolean(this);
			final Label label = new Label(value ? attribute.getActiveText() : attribute.getDisabledText());
			// No edit dialog is opened for a boolean: the click itself flips the value. The
			// listener keeps its own copy of the state, starting from the field value at display
			// time. It updates the label and writes the field. A bare new EditRequest() is passed
			// because the three-argument makeNodeInteractive calls the listener only when the
			// request is non-null.
			makeNodeInteractive(label, new EditRequest.RuleEditListener() {
				boolean toggle = value;

				@Override
				public void onEditRule(MouseEvent event, EditRequest request) {
					toggle = !toggle;
					label.setText(toggle ? attribute.getActiveText() : attribute.getDisabledText());

					try {
						Helper.setField(Rule.this, field, toggle);
					} catch (Exception e) {
						logger.error("Error setting attribute.", e);
					}
				}
			}, new EditRequest());
			nodes.add(label);
		} catch (Exception e) {
			logger.error("Error displaying child rule.", e);
		}
	}

	/**
	 * Adds a rule to the rule group. Is child rule or rule it self
	 *
	 * @param rules
	 *            The rule to add it to
	 * @param r
	 *            The rule to add
	 */
	protected void addConsumerOrChildRule(List<ConsumerRule> rules, Rule r) {
		if (r instanceof ConsumerRule) {
			// A consumer rule is added before the consumer rules it reports as active, so each
			// parent precedes its children in the list. A rule that is not a consumer is ignored
			// along with everything below it.
			rules.add((ConsumerRule) r);
			r.addCurrentlyActiveConsumerRules(rules);
		}
	}

	/**
	 * Adds all currently active consumer rules to the list
	 *
	 * @param rules
	 *            The rules to add it to
	 */
	public void addCurrentlyActiveConsumerRules(List<ConsumerRule> rules) {
		// Nothing to do here
	}

	/**
	 * Adds all child rules
	 *
	 * @param childRules
	 *            The list to add them to
	 */
	public void addChildRules(List<Rule> childRules) {
		// Nothing to do here
	}

	/**
	 * Clones the rule
	 */
	@Override
	public Object clone() {
		// Copying is delegated to DesktopClient.cloneObject; Object.clone is not called.
		return DesktopClient.cloneObject(this);
	}

	/**
	 * @param type
	 *            The rule type to search for
	 * @return True if the rule if it is type or contains a child with that type,
	 *         false otherwise
	 */
	public boolean containsRuleOfType(Class<? extends Rule> type) {
		if (type.isInstance(this)) {
			return true;
		}

		List<Rule> rules = new ArrayList<>();
		// Only this rule and the rules that addChildRules puts into the list are checked. This
		// method does not descend into those children itself.
		addChildRules(rules);
		for (Rule r : rules) {
			if (type.isInstance(r)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @param pRights
	 *            The permissions to check for
	 * @return Checks if one of the given rights is set for this class or any
	 *         sub rule.
	 */
	public boolean requiresRights(final EnumSet<UserRight> pRights) {
		// Returns true on the first right found in both sets, so an empty pRights always yields
		// false.
		for (final UserRight right : getRequiredRights()) {
			if (pRights.contains(right)) {
				return true;
			}
		}

		final List<Rule> rules = new ArrayList<>();
		// Each child is asked only for its own required rights; no further recursion happens here.
		addChildRules(rules);
		for (final Rule r : rules) {
			for (final UserRight rightOfChild : r.getRequiredRights()) {
				if (pRights.contains(rightOfChild)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return The set of all rights required for this rule
	 */
	public Set<UserRight> getRequiredRights() {
		// By default no rights are required, and a new empty set is returned on each call.
		return EnumSet.noneOf(UserRight.class);
	}

	/**
	 * @return The category of the rule
	 */
	public Category getCategory() {
		return Category.NORMAL;
	}

	/**
	 * @return The id of the rule
	 */
	public String getId() {
		return id;
	}
}

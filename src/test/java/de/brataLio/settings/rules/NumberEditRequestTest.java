/*
 * Checks the number editing of ScreenWidthProducerRule on the Rules page. The rule's
 * displayOptions builds nodes, a click on each node raises requests, and the single
 * NumberEditRequest carries the current value, the allowed range and a listener that writes a new
 * value back into the rule.
 */
package de.brataLio.settings.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.rules.producer.ScreenWidthProducerRule;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.Test;

class NumberEditRequestTest {
	/**
	 * Clicks every element of the rule's text, as on the Rules page, and returns the number edits.
	 */
	static List<NumberEditRequest> clickNumbers(ScreenWidthProducerRule rule, DesktopClientConfiguration configuration) {
		List<Node> nodes = new ArrayList<>();
		List<NumberEditRequest> requests = new ArrayList<>();
		// The callback receives every edit request a click raises; only number edits are kept.
		rule.displayOptions(configuration, nodes, (event, request) -> {
			if (request instanceof NumberEditRequest)
				requests.add((NumberEditRequest) request);
		});
		// The event is a single primary-button click with stillSincePress true and no pick result,
		// fired at each node in turn.
		for (Node node : nodes)
			node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, false, false, false, false, false, true, null));
		return requests;
	}

	@Test
	void numberEditSetsTheRuleAttribute() {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException e) {
			// already started
		}
		DesktopClientConfiguration configuration = new DesktopClientConfiguration();
		configuration.initDefaults();
		ScreenWidthProducerRule rule = new ScreenWidthProducerRule();

		List<NumberEditRequest> requests = clickNumbers(rule, configuration);
		assertEquals(1, requests.size());
		NumberEditRequest request = requests.get(0);
		// A fresh rule shows 0, inside the range 0 to Integer.MAX_VALUE, with all three values as
		// Long.
		assertEquals(0L, request.getOldValue());
		assertEquals(0L, request.getMin());
		assertEquals((long) Integer.MAX_VALUE, request.getMax());

		request.getNumberEditRequestListener().onSetNumber(1280);
		// A second round of clicks sees 1280, which shows the listener stored the value on the
		// rule.
		assertEquals(1280L, clickNumbers(rule, configuration).get(0).getOldValue());
	}
}

/*
 * Drives the rules directly. Recorder consumers log each action and cancel into calls, private
 * rule fields are filled by reflection, and events go through the EventBus, whose listeners run on
 * the Swing thread. Each test compares the logged order with what IfThenElseRule, WhileRule or
 * DelayConsumerRule must produce, and one test checks the indented rule dump.
 */
package de.brataLio.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.brataLio.Helper;
import de.brataLio.eventBus.EventBus;
import de.brataLio.eventBus.events.Event;
import de.brataLio.eventBus.events.MouseEnteredWindowEvent;
import de.brataLio.eventBus.events.WindowCreatedEvent;
import de.brataLio.rules.consumer.AlarmConsumerRule;
import de.brataLio.rules.consumer.ConsumerRule;
import de.brataLio.rules.consumer.DelayConsumerRule;
import de.brataLio.rules.producer.AndProducerRule;
import de.brataLio.rules.producer.MouseOverRule;
import de.brataLio.rules.producer.NotProducerRule;

import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class RuleEngineTest {
	/**
	 * Copy-on-write because entries may be added off the test thread while the test thread reads
	 * the list.
	 */
	final List<String> calls = new CopyOnWriteArrayList<>();

	/**
	 * Each entry is the name, with " held" added when the action runs until cancelled, or with "
	 * cancelled"; the super call runs before each entry is logged.
	 */
	ConsumerRule recorder(String name) {
		return new ConsumerRule() {
			@Override
			public void action(boolean untilCancelActionCalled) {
				super.action(untilCancelActionCalled);
				calls.add(name + (untilCancelActionCalled ? " held" : ""));
			}

			@Override
			public void cancelAction() {
				super.cancelAction();
				calls.add(name + " cancelled");
			}
		};
	}

	static void set(Object rule, String name, Object value) throws Exception {
		Field field = Helper.getDeclaredFieldInTree(rule, name);
		field.setAccessible(true);
		field.set(rule, value);
	}

	static MouseOverRule mouseOver(String windowId) throws Exception {
		MouseOverRule rule = new MouseOverRule();
		set(rule, "windowId", windowId);
		return rule;
	}

	/** Fires on the bus and waits for the listeners, which run on the Swing thread. */
	static void fire(Event event) throws Exception {
		EventBus.get().fireEvent(event);
		// The empty task queues behind the listener work the event put on the Swing thread, so it
		// returns once that work has run.
		SwingUtilities.invokeAndWait(() -> {});
	}

	@Test
	void ifThenElseFollowsTheMouseOverEvents() throws Exception {
		IfThenElseRule rule = new IfThenElseRule();
		rule.ifInput = mouseOver("1");
		rule.thenOutput = recorder("then");
		rule.elseOutput = recorder("else");
		rule.start();
		// The pointer over window 2 leaves window 1's condition false, which gives the first
		// entry, "else".
		fire(new MouseEnteredWindowEvent("2", true));
		// visibility is checked, so the pointer over the hidden window does not count
		fire(new MouseEnteredWindowEvent("1", false));
		fire(new MouseEnteredWindowEvent("1", true));
		// The test expects window creation to turn the condition off again, which gives the third
		// entry, "else".
		fire(new WindowCreatedEvent("1"));
		rule.stop();
		// After stop the rule gets no more events, so the list ends at three entries.
		fire(new MouseEnteredWindowEvent("1", true));
		assertEquals(List.of("else", "then", "else"), calls);
	}

	@Test
	void whileHoldsTheConsumerUntilTheProducerGoesOff() throws Exception {
		WhileRule rule = new WhileRule();
		rule.ifInput = mouseOver("1");
		ConsumerRule consumer = recorder("do");
		rule.thenOutput = consumer;
		// The expected list starts with "do cancelled", which comes from start, before any event.
		rule.start();
		fire(new MouseEnteredWindowEvent("1", true));
		assertTrue(consumer.isActive());
		fire(new WindowCreatedEvent("1"));
		assertFalse(consumer.isActive());
		// stop adds nothing: the three entries come from start, the pointer entering and the
		// window creation.
		rule.stop();
		assertEquals(List.of("do cancelled", "do held", "do cancelled"), calls);
	}

	@Test
	void delayForwardsTheActionAfterItsDelay() throws Exception {
		DelayConsumerRule delay = new DelayConsumerRule();
		set(delay, "activationDelay", 300);
		set(delay, "child", recorder("child"));
		long start = System.currentTimeMillis();
		SwingUtilities.invokeAndWait(() -> delay.action(true));
		// Polls for up to 3 seconds for the child's first call, then checks that at least 300 ms
		// have passed.
		while (calls.isEmpty() && System.currentTimeMillis() - start < 3000)
			Thread.sleep(10);
		assertTrue(System.currentTimeMillis() - start >= 300);
		// a cancel within the delay keeps the child from starting again
		SwingUtilities.invokeAndWait(() -> {
			delay.cancelAction();
			delay.action(true);
			delay.cancelAction();
		});
		// 600 ms is twice the delay, so any pending action would have reached the child by now.
		Thread.sleep(600);
		assertEquals(List.of("child held", "child cancelled", "child cancelled"), calls);
	}

	@Test
	void anActionWithinTheDeactivationDelayKeepsTheChildActive() throws Exception {
		DelayConsumerRule delay = new DelayConsumerRule();
		set(delay, "deActivationDelay", 300);
		set(delay, "child", recorder("child"));
		// With a 300 ms deactivation delay the cancel is held back and the second action falls
		// inside it, so the child gets two held actions and no cancel.
		SwingUtilities.invokeAndWait(() -> {
			delay.action(true);
			delay.cancelAction();
			delay.action(true);
		});
		Thread.sleep(600);
		assertEquals(List.of("child held", "child held"), calls);
	}

	@Test
	void theRuleDumpListsEachRuleOnceAtItsDepth() throws Exception {
		NotProducerRule not = new NotProducerRule();
		set(not, "child", mouseOver("1"));
		AndProducerRule and = new AndProducerRule();
		set(and, "left", mouseOver("1"));
		set(and, "right", not);
		WhileRule rule = new WhileRule();
		rule.ifInput = and;
		rule.thenOutput = new AlarmConsumerRule();
		StringWriter dump = new StringWriter();
		RuleHelper.dumpRuleActivityGraph(List.of(rule), dump);
		// One leading space per depth: the WhileRule at 0, its condition and consumer at 1, the
		// And's two sides at 2 and the Not's child at 3.
		assertEquals("WhileRule\n AndProducerRule\n  MouseOverRule\n  NotProducerRule\n   MouseOverRule\n AlarmConsumerRule\n", dump.toString());
	}
}

/*
 * Static queries over a list of rules. It collects the consumer rules that are currently acting
 * from each enabled rule, then scans that flat list to decide a window's visibility or to replay
 * its position rules, and it writes an indented tree of the rules. Both window queries rebuild the
 * active list on each call, so they reflect the state at that moment. Visibility reads the list
 * from the end and stops at the first match, while position runs from the start and fires every
 * match.
 */
package de.brataLio.rules;

import de.brataLio.rules.consumer.ConsumerRule;
import de.brataLio.rules.consumer.HideWindowConsumerRule;
import de.brataLio.rules.consumer.MoveWindowConsumerRule;
import de.brataLio.rules.consumer.SetScreenConsumerRule;
import de.brataLio.rules.consumer.ShowWindowConsumerRule;
import de.brataLio.rules.consumer.WindowBasedConsumerRule;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RuleHelper {

    /**
     * Each enabled rule appends its own active consumer rules to the shared list, so the order
     * follows the rules argument and then each rule's own appending order; disabled rules add
     * nothing, and an empty input gives an empty list.
     */
    public static List<ConsumerRule> getCurrentlyActiveRules(List<? extends Rule> rules) {
        List<ConsumerRule> result = new ArrayList<>();
        for (Rule rule : rules) {
            if (rule.isEnabled()) {
                rule.addCurrentlyActiveConsumerRules(result);
            }
        }
        return result;
    }

    public static RuleWindowVisibility getRuleWindowVisibility(List<? extends Rule> rules, String windowId) {
        List<ConsumerRule> currentlyActiveRules = getCurrentlyActiveRules(rules);
        // iterate through list in reverse order, to get the most recent state
        for (int i=currentlyActiveRules.size()-1; i>=0; i--) {
            ConsumerRule rule = currentlyActiveRules.get(i);
            // Example: with the active list [show w1, hide w1] the reverse scan meets hide w1
            // first and returns HIDE; a show or hide for another window id does not stop the scan.
            if (rule instanceof ShowWindowConsumerRule) {
                if (windowId.equals(((ShowWindowConsumerRule)rule).getWindowId())) {
                    return RuleWindowVisibility.SHOW;
                }
            } else if (rule instanceof HideWindowConsumerRule) {
                if (windowId.equals(((HideWindowConsumerRule)rule).getWindowId())) {
                    return RuleWindowVisibility.HIDE;
                }
            }
        }
        // Reached when no show or hide rule for this window is active, including when the rule
        // list is empty; other consumer types for the same window are skipped.
        return RuleWindowVisibility.DONTCARE;
    }

    public enum RuleWindowVisibility { SHOW, HIDE, DONTCARE }

    /**
     * Fires each matching move or set-screen rule once with action(false), walking forwards. The
     * most recent rule in the list therefore acts last.
     */
    public static void applyRuleWindowPosition(List<? extends Rule> rules, String windowId) {
        List<ConsumerRule> currentlyActiveRules = getCurrentlyActiveRules(rules);
        for (int i=0; i<currentlyActiveRules.size(); i++) {
            ConsumerRule rule = currentlyActiveRules.get(i);
            if (rule instanceof MoveWindowConsumerRule || rule instanceof SetScreenConsumerRule) {
                if (windowId.equals(((WindowBasedConsumerRule)rule).getWindowId())) {
                    // A one-shot call, so the base class leaves the rule's active flag unchanged.
                    rule.action(false);
                }
            }
        }
    }

    public static void dumpRuleActivityGraph(List<? extends Rule> rules, Writer w) throws IOException {
        dumpRuleActivityGraph(rules, w, 0);
    }

    private static void dumpRuleActivityGraph(List<? extends Rule> rules, Writer w, int depth) throws IOException {
        for (Rule rule : rules) {
            // Indents by one space per depth level.
            w.write(String.join("", Collections.nCopies(depth, " ")));
            w.write(rule.getClass().getSimpleName());

            if (rule instanceof ConsumerRule && ((ConsumerRule)rule).isActive()) {
                w.write(" (active)");
            }

            w.write("\n");
            List<Rule> children = new ArrayList<>();
            rule.addChildRules(children);
            // addChildRules lists every descendant: only the direct children are dumped here, each with its own subtree.
            List<Rule> grandChildren = new ArrayList<>();
            children.forEach(child -> child.addChildRules(grandChildren));
            // Removing every grandchild leaves only the direct children. Example: for A with child
            // B whose child is C, A yields [B, C] and B yields [C], so only B is recursed into and
            // C is printed under B.
            children.removeAll(grandChildren);
            dumpRuleActivityGraph(children, w, depth+1);
        }
    }
}

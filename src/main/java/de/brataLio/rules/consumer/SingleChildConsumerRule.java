/*
 * Holds at most one child rule, and its annotation limits that child to consumer rules. It reports
 * the HASCHILD category.
 */
package de.brataLio.rules.consumer;

import de.brataLio.rules.ChildRuleAnnotation;
import de.brataLio.rules.Rule;

import java.util.List;

public class SingleChildConsumerRule extends ConsumerRule
{
  @ChildRuleAnnotation(allowed = ConsumerRule.class)
  protected Rule child;
  
  @Override
  public void addChildRules(List<Rule> outList)
  {
    // Adds the child and then, through the child's own addChildRules, its descendants, so the
    // whole subtree is listed depth-first. A null child adds nothing.
    if (child != null)
    {
      outList.add(child);
      child.addChildRules(outList);
    }
  }
  
  @Override
  public Rule.Category getCategory()
  {
    return Rule.Category.HASCHILD;
  }
}

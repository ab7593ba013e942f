/*
 * Holds an ordered list of child consumer rules and, each time it fires, runs only the next one,
 * wrapping from the last child back to the first. In the editor it builds one sentence: a
 * clickable prefix label before each child inserts a new rule at that position, the child's own
 * option nodes replace or delete that child, and a trailing label appends a rule. actionIndex
 * tracks the child that ran last, and cancelAction and addCurrentlyActiveConsumerRules both act on
 * that child. finishCycle drives the remaining children until the last one has run.
 */
package de.brataLio.rules.consumer;

import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.rules.Rule;
import de.brataLio.settings.rules.EditRequest;
import de.brataLio.settings.rules.RuleEditRequest;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Label;

public class SequentialCycleConsumerRule
  extends MultipleChildsConsumerRule
{
  /**
   * Index of the child that ran last. It is -1 before any run, so the first action goes to child
   * 0.
   */
  protected transient int actionIndex = -1;
  
  @Override
  protected Object[] getOptionTextElements(DesktopClientConfiguration desktopClientConfiguration,
                                           EditRequest.RuleEditListener changeListener)
  {
    List<Object> elementList = new ArrayList<>();
  
  
    for (int i = 0; i < rules.size(); i++)
    {
      // The listeners below capture this index as it was when the sentence was built, and add, set
      // or remove at that position.
      final int index = i;
      Rule rule = rules.get(index);
      // The first child's prefix uses key ".1" and every later child uses ".2", followed by a
      // space.
      Label labelPlus = new Label((index == 0 ? getResources().getString("SequentialCycleConsumerRuler.1") :
                                   getResources().getString("SequentialCycleConsumerRuler.2"))  + " ");
      elementList.add(labelPlus);
      
      RuleEditRequest insertRuleEditRequest = new RuleEditRequest();
      insertRuleEditRequest.setOldSelection(null);
      insertRuleEditRequest.setAllowed(ConsumerRule.class);
      
      // Inserting at index puts the new rule before the current child. A null newRule, meaning
      // nothing was chosen, leaves the list unchanged.
      insertRuleEditRequest.setExchangeRuleListener((oldRule, newRule)->
                                                  {
                                                    try
                                                    {
                                                      if (newRule != null)
                                                      {
                                                        rules.add(index, newRule);
                                                      }
                                                    }
                                                    catch (Exception e)
                                                    {
                                                      logger.error("Error setting child rule.", e);
                                                    }
                                                  });
  
      makeNodeInteractive(labelPlus, changeListener, insertRuleEditRequest);
  
      List<Node> ruleNodes = new ArrayList<>();
  
      RuleEditRequest changeRuleEditRequest = new RuleEditRequest();
      changeRuleEditRequest.setOldSelection(rule);
      changeRuleEditRequest.setAllowed(ConsumerRule.class);
      // For an existing child, a null newRule deletes it and any other rule replaces it in place.
      changeRuleEditRequest.setExchangeRuleListener((oldRule, newRule)->
                                                    {
                                                      try
                                                      {
                                                        if (newRule != null)
                                                        {
                                                          rules.set(index, newRule);
                                                        }
                                                        else
                                                        {
                                                          rules.remove(index);
                                                        }
                                                      }
                                                      catch (Exception e)
                                                      {
                                                        logger.error("Error setting child rule.", e);
                                                      }
                                                    });
      // The child fills ruleNodes with its own display nodes. Each node gets the same change
      // request and is passed the whole group of the child's nodes.
      rule.displayOptions(desktopClientConfiguration, ruleNodes, changeListener);
      
      for (Node node : ruleNodes)
      {
        elementList.add(node);
  
        makeNodeInteractive(node, changeListener, changeRuleEditRequest, ruleNodes);
      }
    }
    
  
    // Trailing label: key ".3" when there are no children, ".4" otherwise. Its listener appends to
    // the end of the list.
    Label labelPlus = new Label(rules.isEmpty() ? getResources().getString("SequentialCycleConsumerRuler.3") :
                                 getResources().getString("SequentialCycleConsumerRuler.4"));
 
     RuleEditRequest insertRuleEditRequest = new RuleEditRequest();
     insertRuleEditRequest.setOldSelection(null);
    insertRuleEditRequest.setAllowed(ConsumerRule.class);
  
    insertRuleEditRequest.setExchangeRuleListener((oldRule, newRule)->
                                                  {
                                                    try
                                                    {
                                                      if (newRule != null)
                                                      {
                                                        rules.add(newRule);
                                                      }
                                                    }
                                                    catch (Exception e)
                                                    {
                                                      logger.error("Error setting child rule.", e);
                                                    }
                                                  });
  
    makeNodeInteractive(labelPlus, changeListener, insertRuleEditRequest);
    elementList.add(labelPlus);
  
      
  
    return translateAndFormat("SequentialCycleConsumerRule",elementList);
  }
  
  
  protected void moveToNextAction()
  {
    // Example with 3 children: -1 becomes 0, 1 becomes 2, 2 wraps to 0. With no children,
    // actionIndex is left unchanged.
    int size = rules.size();
    if (size > 0)
    {
      actionIndex++;
      if (actionIndex >= size)
      {
        actionIndex = 0;
      }
    }
  }
  
  @Override
  public void action(boolean immediate)
  {
    super.action(immediate);
    // After advancing, the index is within range whenever the list is not empty. The bounds check
    // covers an empty list, where the index stays -1.
    moveToNextAction();
    if (actionIndex >= 0 && actionIndex < rules.size())
    {
      ((ConsumerRule)rules.get(actionIndex)).action(immediate);
    }
  }
  
  @Override
  public void cancelAction()
  {
    super.cancelAction();
    // Only the child that ran last is cancelled. The bounds check also covers -1 and a list
    // shortened by editing.
    if (actionIndex >= 0 && actionIndex < rules.size())
    {
      ((ConsumerRule)rules.get(actionIndex)).cancelAction();
    }
  }
  
  
  @Override public void addCurrentlyActiveConsumerRules(List<ConsumerRule> outList)
  {
    // Only the child currently in turn is reported, through addConsumerOrChildRule.
    if (actionIndex >= 0 && actionIndex < rules.size())
    {
      addConsumerOrChildRule(outList,  rules.get(actionIndex));
    }
  }
  
  public void finishCycle()
  {
    // Runs non-immediate actions until the last child has run. With 3 children and actionIndex 0,
    // children 1 and 2 run; from -1, all three run. With no children, or when the last child
    // already ran, nothing happens.
    while (actionIndex < rules.size() - 1)
    {
      logger.info("RULEFOOO 3 "+actionIndex);
      action(false);
    }
    
  }
}

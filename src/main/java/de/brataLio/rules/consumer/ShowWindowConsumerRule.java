/*
 * Makes one window, chosen by windowId, visible when the rule fires. action calls a platform hook
 * on the first matching window and then shows it: tied to this rule when immediate, or without an
 * owner otherwise. cancelAction reverts only the visibility set by this rule.
 */
package de.brataLio.rules.consumer;

import de.brataLio.DesktopClient;
import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.config.UserRight;
import de.brataLio.config.WindowConfiguration;
import de.brataLio.platform.PlatformSpecific;
import de.brataLio.settings.rules.EditRequest;

import java.util.EnumSet;

public class ShowWindowConsumerRule extends WindowBasedConsumerRule
{
  @Override
  protected Object[] getOptionTextElements(DesktopClientConfiguration desktopClientConfiguration, EditRequest.RuleEditListener ruleEditListener)
  {
    return translateAndFormat("showWindow", getWindowSelectionElement(desktopClientConfiguration, ruleEditListener));
  }
  
  @Override
  public void action(boolean immediate)
  {
    super.action(immediate);
    for (DesktopClient desktop : DesktopClient.getDesktopClients())
    {
      WindowConfiguration windowConfig = desktop.getConfiguration();
      if (windowConfig.getId().equals(windowId))
      {
        // The platform hook runs before the visibility change in both branches.
        PlatformSpecific.get().preventZOrderBreakageOnShow(desktop.getSwingWindow());
        if (immediate)
        {
          // Passing this ties the visibility to the rule, so that revertSetVisible(this) in
          // cancelAction can undo it.
          desktop.getSwingWindow().setTemporaryVisibility(this, true);
        }
        else
        {
          desktop.getSwingWindow().setTemporaryVisibility(true);
        }
        break;
      }
    }
  }
  
  @Override
  public void cancelAction()
  {
    super.cancelAction();
  
    for (DesktopClient desktop : DesktopClient.getDesktopClients())
    {
      WindowConfiguration windowConfig = desktop.getConfiguration();
      if (windowConfig.getId().equals(windowId))
      {
        // Only the first desktop client with a matching id is reverted.
        desktop.getSwingWindow().revertSetVisible(this);
        break;
      }
    }
  }
  
  @Override
  public EnumSet<UserRight> getRequiredRights()
  {
    return EnumSet.of(UserRight.settingsWindowGeneral);
  }
  
}

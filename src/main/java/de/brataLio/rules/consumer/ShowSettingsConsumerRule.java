/*
 * Opens the settings window each time it fires. The sentence "showSettings" takes no parameters,
 * and the rule needs the openSettings right.
 */
package de.brataLio.rules.consumer;

import de.brataLio.DesktopClient;
import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.config.UserRight;
import de.brataLio.settings.rules.EditRequest;

import java.util.EnumSet;

public class ShowSettingsConsumerRule
  extends ConsumerRule
{
  @Override
  protected Object[] getOptionTextElements(DesktopClientConfiguration desktopClientConfiguration,
                                           EditRequest.RuleEditListener ruleEditListener)
  {
    return translateAndFormat("showSettings");
  }
  
  @Override
  public void action(boolean immediate)
  {
    super.action(immediate);
    // Called with null as its only argument.
    DesktopClient.showSettings(null);
  }
  
  @Override
  public EnumSet<UserRight> getRequiredRights()
  {
    return EnumSet.of(UserRight.openSettings);
  }
}

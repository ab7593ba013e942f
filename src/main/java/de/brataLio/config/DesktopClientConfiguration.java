/*
 * Holds a desktop client's settings: window configurations, user rights, rules and general
 * options, plus a transient chain of previous and super configurations. After loading, or via
 * initDefaults, afterReadingConfiguration fills in missing values and migrates rights, and later
 * calls dereference the collections it fills. String paths from setValueByString reach either a
 * top-level field or, through the windows prefix, a single window. Window lookups and replacements
 * walk the previousConfiguration chain, matching windows against the superConfiguration's windows
 * and then by ID in the local list.
 */
package de.brataLio.config;

import com.google.common.collect.Lists;

import de.brataLio.DesktopClient;
import de.brataLio.Helper;
import de.brataLio.rules.Rule;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class DesktopClientConfiguration implements Cloneable {

	/**
	 * getLocale uses these constant names as language codes; osdefault matches no locale and so
	 * yields the default locale.
	 */
	public enum Language {
		osdefault, en, de
	}

	public enum ProxyType {
		automatic, os, firefox, none
	}
	
	public enum ConfigurationFlag {
		OVERRIDE_URL,
		PRESERVE_GENERAL_SETTINGS,
		LINK_GENERAL_SETTINGS,
		PRESERVE_RULES,
		LINK_RULES,
		TRY_TO_PRESERVE_EXISTING_WINDOWS,
		LINK_PRESERVED_WINDOW_CONFIGURATION,
		IGNORE_SUPER_CONFIGURATION_CHANGE,
		LINK_OLD_WINDOW_CONFIGURATION_TO_NEW
	}

	public enum ResetFlag {
		DO_NOT_RESET_WEB_ENGINE
	}
	
	/**
	 * Captured once when the class loads, so a later Locale.setDefault does not change the
	 * fallback of getLocale.
	 */
	protected static final Locale defaultLocale = Locale.getDefault();

	protected transient EnumSet<ConfigurationFlag> configurationFlags;
	
	/**
	 * Link to an earlier configuration; the window lookup methods walk this chain, and
	 * removeConfigurationsWithDuplicateSuffix prunes it.
	 */
	protected transient DesktopClientConfiguration previousConfiguration;
	
	/**
	 * Its windows decide which local windows count as matching in
	 * replaceMatchingWindowConfiguration and findAndGetMatchingWindowConfiguration; the former
	 * dereferences it without a null check.
	 */
	protected transient DesktopClientConfiguration superConfiguration;
	
	// Suffix of the configuration; configurations with a duplicate suffix are purged from the chain of previous configurations.
	protected transient String configurationSuffix;
	
	protected String description;
	
	protected IDList<WindowConfiguration> windows;
	
	protected EnumSet<UserRight> userRights;

	protected EnumSet<UserRight> provisioningRights;
	
	protected EnumSet<ResetFlag> resetFlags;

	protected transient boolean resetPossible;

	@GeneralSetting
	protected String updateUrl;
	@GeneralSetting
	protected boolean resetOnScreenSizeChange;
	@GeneralSetting
	protected boolean settingsPreview;
	
	@GeneralSetting
	protected Language language;
	
	@GeneralSetting
	protected boolean autostartOnLogin;
	
	@GeneralSetting
	protected boolean trayVisible;
	
	@GeneralSetting
	protected ProxyType proxyType;

	/**
	 * Rights the stored configuration already knew; afterReadingConfiguration grants newer rights
	 * only when they are absent here, then sets it to all rights.
	 */
	protected EnumSet<UserRight> supportedRights;
	
	protected List<Rule> rules;

	/**
	 * Copies, by reflection, every field of this class annotated GeneralSetting from other,
	 * assigning the values directly so reference values such as updateUrl are shared. A reflection
	 * failure is reported through the application helper instead of thrown, and fields copied
	 * before it keep their new values.
	 */
	public void assignGeneralSettingsFrom(DesktopClientConfiguration other) {
		try {
			for (Field field : DesktopClientConfiguration.class.getDeclaredFields()) {
				Annotation annotation = field.getAnnotation(GeneralSetting.class);
				if (annotation != null) {
					field.set(this, field.get(other));
				}
			}
		} catch (Exception e) {
			DesktopClient.getApplicationHelper().showError("Reflection error", e, true);		
		}
	}

	/**
	 * Takes over the same list instance as other, so later changes to the list show in both
	 * configurations.
	 */
	public void assignRulesFrom(DesktopClientConfiguration other) {
		setRules(other.getRules());
	}

	/**
	 * Returns the first available locale whose language code equals the enum name, so de gives a
	 * German locale; without a match it falls back to defaultLocale.
	 */
	public Locale getLocale() {
		String localeString = language.toString();
		for (Locale locale : Locale.getAvailableLocales()) {
			if (locale.getLanguage().equals(localeString)) {
				return locale;
			}
		}
		return defaultLocale;
	}

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}
	
	/**
	 * Grants all rights before normalising; supportedRights is still null here, so the migration
	 * steps in afterReadingConfiguration run but only re-add rights already present.
	 */
	public void initDefaults() {
		userRights = EnumSet.allOf(UserRight.class);
		settingsPreview = true;
		trayVisible = true;
		afterReadingConfiguration();
	}
	
	public IDList<WindowConfiguration> getWindows() {
		return windows;
	}
	
	public EnumSet<UserRight> getUserRights() {
		return userRights;
	}

	public boolean hasRightTo(UserRight right) {
		return userRights.contains(right);
	}

	public void setUserRights(EnumSet<UserRight> userRights) {
		this.userRights = userRights;
	}

	public boolean isResetPossible() {
		return resetPossible;
	}

	public void setResetPossible(boolean resetPossible) {
		this.resetPossible = resetPossible;
	}

	public boolean isSettingsPreview() {
		return settingsPreview;
	}

	public void setSettingsPreview(boolean settingsPreview) {
		this.settingsPreview = settingsPreview;
	}

	/**
	 * Must run after loading and before methods such as clone, hasRightTo or isForceTray, which
	 * dereference the collections filled here.
	 */
	public void afterReadingConfiguration() {
		if (proxyType == null) {
			proxyType = ProxyType.automatic;
		}
		if (language == null) {
			language = Language.osdefault;
		}
		if (windows == null) {
			windows = new IDList<WindowConfiguration>();
		}
		// Windows without an ID get the next free ID from the list, so ID-based lookups can find
		// them.
		for (WindowConfiguration windowConfiguration : windows) {
			windowConfiguration.afterReadingConfiguration();
			if (windowConfiguration.getId() == null) {
				windowConfiguration.setId(windows.getNextID());
			}
		}
		if (provisioningRights == null) {
			provisioningRights = EnumSet.of(UserRight.reset);
		}
		if (resetFlags == null) {
			resetFlags = EnumSet.noneOf(ResetFlag.class);
		}
		if (supportedRights == null) {
			supportedRights = EnumSet.noneOf(UserRight.class);
		}
		if (userRights == null) {
			userRights = EnumSet.noneOf(UserRight.class);
		}
		if (rules == null) {
			rules = new ArrayList<Rule>();
		}
		// If the configuration does not know the right borderTypeNone yet, grant all border types.
		if (!supportedRights.contains(UserRight.borderTypeNone)) {
			userRights.add(UserRight.borderTypeNormal);
			userRights.add(UserRight.borderTypeSmall);
			userRights.add(UserRight.borderTypeNone);
		}
		// If the configuration does not know the right settingsWindowParent yet, grant it together with settingsWindowPosition.
		if (!supportedRights.contains(UserRight.settingsWindowParent) && hasRightTo(UserRight.settingsWindowPosition)) {
			userRights.add(UserRight.settingsWindowParent);
		}
		if (!supportedRights.contains(UserRight.alwaysOnTop) && hasRightTo(UserRight.settingsWindowGeneral)) {
			userRights.add(UserRight.alwaysOnTop);
		}
		// Marks every right as known, so a later call on this state skips the migrations above and
		// keeps rights removed since.
		supportedRights = EnumSet.allOf(UserRight.class);
	}

	/**
	 * A path such as windows.<id>.<field> is forwarded to that window; the three rights sets
	 * cannot be set this way and are silently ignored; any other path goes to Helper.setField.
	 */
	public void setValueByString(String path, String value) throws Exception {
		int firstDotIndex = path.indexOf('.');
		if (firstDotIndex != -1 && "windows".equals(path.substring(0, firstDotIndex))) {
			setWindowValueByString(path.substring(firstDotIndex + 1), value);
		} else if (!"userRights".equals(path) && !"provisioningRights".equals(path) && !"supportedRights".equals(path)) {
			Helper.setField(this, path, value);
		}
	}

	/**
	 * The remaining path must still contain a dot after the window ID, otherwise substring throws;
	 * an unknown ID is ignored.
	 */
	private void setWindowValueByString(String path, String value) throws Exception {
		int firstDotIndex = path.indexOf('.');
		String windowId = path.substring(0, firstDotIndex);
		WindowConfiguration windowConfiguration = windows.getFromID(windowId);
		if (windowConfiguration != null) {
			windowConfiguration.setValueByString(path.substring(firstDotIndex + 1), value);
		}	
	}

	/**
	 * Equality is decided by comparing the JSON that the application's configuration Gson produces
	 * for both objects.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof DesktopClientConfiguration) {
			return DesktopClient.getGsonForConfiguration().toJson(this).equals(DesktopClient.getGsonForConfiguration().toJson(o));
		}
		return false;
	}	
	
	/**
	 * Builds a deep copy: windows and rules are cloned one by one, the enum sets are copied, and
	 * the previous and super chains are cloned recursively. Only configurationFlags and the two
	 * links may be null; the other collections must be filled, as afterReadingConfiguration
	 * ensures.
	 */
	@Override
	public Object clone() {
		DesktopClientConfiguration configuration = new DesktopClientConfiguration();
		configuration.description = description;
		configuration.windows = new IDList<WindowConfiguration>();
		for (WindowConfiguration window : windows) {
			configuration.windows.add((WindowConfiguration)window.clone());
		}
		configuration.userRights = userRights.clone();
		configuration.provisioningRights = provisioningRights.clone();
		configuration.resetFlags = resetFlags.clone();
		configuration.supportedRights = supportedRights.clone();
		configuration.settingsPreview = settingsPreview;
		configuration.updateUrl = updateUrl;
		configuration.language = language;
		configuration.autostartOnLogin = autostartOnLogin;
		configuration.resetOnScreenSizeChange = resetOnScreenSizeChange;
		configuration.trayVisible = trayVisible;
		configuration.rules = new ArrayList<Rule>();
		for (Rule rule : rules) {
			configuration.rules.add((Rule)rule.clone());
		}
		configuration.proxyType = proxyType;
		configuration.configurationFlags = configurationFlags == null? null : configurationFlags.clone();
		configuration.previousConfiguration = previousConfiguration == null? null : (DesktopClientConfiguration)previousConfiguration.clone();
		configuration.superConfiguration = superConfiguration == null? null : (DesktopClientConfiguration)superConfiguration.clone();
		configuration.configurationSuffix = configurationSuffix;
		configuration.resetPossible = resetPossible;
		return configuration;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}

	public boolean isAutostartOnLogin() {
		return autostartOnLogin;
	}

	public void setAutostartOnLogin(boolean autostartOnLogin) {
		this.autostartOnLogin = autostartOnLogin;
	}

	public boolean isTrayVisible() {
		return trayVisible;
	}

	/**
	 * True if any window is not clickable, or is an app bar whose isPreventCursorFromEntering is
	 * set; with no windows the result is false.
	 */
	public boolean isForceTray() {
		for (WindowConfiguration windowConfiguration : windows) {
			if (!windowConfiguration.isClickable() || (windowConfiguration.isAppBar() && windowConfiguration.isPreventCursorFromEntering())) {
				return true;
			}
		}
		return false;
	}
	
	public void setTrayVisible(Boolean trayVisible) {
		this.trayVisible = trayVisible;
	}

	public EnumSet<UserRight> getProvisioningRights() {
		return provisioningRights;
	}

	public void setProvisioningRights(EnumSet<UserRight> provisioningRights) {
		this.provisioningRights = provisioningRights;
	}

	public EnumSet<ConfigurationFlag> getConfigurationFlags() {
		return configurationFlags;
	}

	public void setConfigurationFlags(EnumSet<ConfigurationFlag> configurationFlags) {
		this.configurationFlags = configurationFlags;
	}

	public DesktopClientConfiguration getPreviousConfiguration() {
		return this.previousConfiguration;
	}

	public void setPreviousConfiguration(DesktopClientConfiguration previousConfiguration) {
		this.previousConfiguration = previousConfiguration;
	}

	public String getConfigurationSuffix() {
		return configurationSuffix;
	}

	public void setConfigurationSuffix(String configurationSuffix) {
		this.configurationSuffix = configurationSuffix;
	}

	/**
	 * Removes all configurations with the same suffix as this one from the chain of previous configurations.
	 */
	public void removeConfigurationsWithDuplicateSuffix() {
		purgeSuffixFromPreviousConfigurations(getConfigurationSuffix());
	}

	/**
	 * Unlinks the first later configuration whose suffix equals the given one (null matches null
	 * through Objects.equals), then restarts from the node that now skips it, so consecutive
	 * matches go too. Example: purging x from A in A(x) -> B(y) -> C(x) -> D(x) leaves A -> B; A
	 * itself is never checked.
	 */
	private void purgeSuffixFromPreviousConfigurations(String configurationSuffix) {
		DesktopClientConfiguration configuration = this;
		while (configuration.previousConfiguration != null) {
			String previousSuffix = configuration.previousConfiguration.getConfigurationSuffix();
			if (Objects.equals(configurationSuffix, previousSuffix)) {
				configuration.setPreviousConfiguration(configuration.previousConfiguration.getPreviousConfiguration());
				configuration.purgeSuffixFromPreviousConfigurations(configurationSuffix);
				return;
			}
			configuration = configuration.previousConfiguration;
		}
	}

	/**
	 * For every super window equal to oldWindow whose ID exists locally, newWindow is put into
	 * this configuration's list; the same is then done along the previous chain, and every
	 * configuration reached must have a superConfiguration.
	 */
	public void replaceMatchingWindowConfiguration(WindowConfiguration newWindow, WindowConfiguration oldWindow) {
		for (WindowConfiguration superWindow : superConfiguration.getWindows()) {
			if (Objects.equals(oldWindow, superWindow)) {
				WindowConfiguration currentWindow = getWindows().getFromID(superWindow.getId());
				if (currentWindow != null) {
					getWindows().put(newWindow);
				}
			}
		}
		if (previousConfiguration != null) {
			previousConfiguration.replaceMatchingWindowConfiguration(newWindow, oldWindow);
		}
	}

	/**
	 * Searches this configuration and then the previous chain for a local window whose ID belongs
	 * to a super window equal to window. With performClone, a clone of the found window is passed
	 * to put, and the instance found before that call is returned.
	 */
	public WindowConfiguration findAndGetMatchingWindowConfiguration(WindowConfiguration window, boolean performClone) {
		if (superConfiguration != null) {
			for (WindowConfiguration superWindow : superConfiguration.getWindows()) {
				if (Objects.equals(window, superWindow)) {
					WindowConfiguration currentWindow = getWindows().getFromID(superWindow.getId());
					if (currentWindow != null) {
						if (performClone) {
							getWindows().put((WindowConfiguration)currentWindow.clone());
						}
						return currentWindow;
					}
				}
			}
		}
		if (previousConfiguration != null) {
			return previousConfiguration.findAndGetMatchingWindowConfiguration(window, performClone);
		}
		return null;
	}
	
	public DesktopClientConfiguration getSuperConfiguration() {
		return superConfiguration;
	}

	public void setSuperConfiguration(DesktopClientConfiguration superConfiguration) {
		this.superConfiguration = superConfiguration;
	}


	public List<Rule> getRules() {
		return rules;
	}
	
	/**
	 * Depth-first search over a copy of the rule list, so getRules stays untouched: it pops from
	 * the end and passes the work list to addChildRules, so anything appended there is searched
	 * next. id must not be null; the result is null when nothing matches.
	 */
	public Rule getRuleWithId(String id) {
		List<Rule> rules = Lists.newArrayList(getRules());
		while (rules.size() > 0) {
			Rule rule = rules.remove(rules.size() - 1);
			if (id.equals(rule.getId())) {
				return rule;
			}
			rule.addChildRules(rules);
		}
		return null;
	}

	public void setRules(List<Rule> rules) {
		this.rules = rules;
	}

	public ProxyType getProxyType() {
		return proxyType;
	}

	public void setProxyType(ProxyType proxyType) {
		this.proxyType = proxyType;
	}

	public EnumSet<ResetFlag> getResetFlags() {
		return resetFlags;
	}

	public boolean isResetOnScreenSizeChange() {
		return resetOnScreenSizeChange;
	}

	public void setResetOnScreenSizeChange(boolean resetOnScreenSizeChange) {
		this.resetOnScreenSizeChange = resetOnScreenSizeChange;
	}

}

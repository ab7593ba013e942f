package de.brataLio.eventBus.events;

import de.brataLio.config.DesktopClientConfiguration;

/**
 * This event is created after the {@link DesktopClientConfiguration} has been switched.
 */
public class ConfigurationSwitchedEvent extends Event {
    /**
     * The suffix of the new configuration.
     */
    protected final String configurationSuffix;
    /**
     * The new configuration.
     */
    protected final DesktopClientConfiguration newConfiguration;

    /**
     * Construct new {@link ConfigurationSwitchedEvent}.
     *
     * @param configurationSuffix the suffix of the new configuration.
     * @param newConfiguration    the new configuration.
     */
    public ConfigurationSwitchedEvent(String configurationSuffix,
                                      DesktopClientConfiguration newConfiguration) {
        // isFiresFor is not overridden, so the suffix plays no part in matching. Any
        // ConfigurationSwitchedEvent filter fires for every switch. Both values are final and
        // stored as passed, including null.
        this.configurationSuffix = configurationSuffix;
        this.newConfiguration = newConfiguration;
    }

    /**
     * Returns the suffix for the configuration that was switched to.
     *
     * @return the suffix.
     */
    public String getConfigurationSuffix() {
        return configurationSuffix;
    }

    /**
     * Returns the {@link DesktopClientConfiguration} that was switched to.
     *
     * @return the {@link DesktopClientConfiguration} that was switched to,
     * the new configuration.
     */
    public DesktopClientConfiguration getNewConfiguration() {
        // Returns the same instance that was passed to the constructor, not a copy.
        return newConfiguration;
    }
}

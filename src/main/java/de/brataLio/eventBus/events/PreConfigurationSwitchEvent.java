package de.brataLio.eventBus.events;

/**
 * This event is thrown before the configuration is being switched.
 */
public class PreConfigurationSwitchEvent extends Event {
    /**
     * The suffix of the new configuration.
     */
    protected String configurationSuffix;
    /**
     * The data for the new configuration.
     */
    protected String configurationData;
    /**
     * The super configuration data the (normal) configuration data got patched on.
     */
    protected String superConfigurationData;

    /**
     * Constructs a new {@link PreConfigurationSwitchEvent} with the given pre config data.
     */
    public PreConfigurationSwitchEvent(String configurationSuffix, String configurationData,
                                       String superConfigurationData) {
        // There is no isFiresFor override, so a filter of this type fires for every
        // PreConfigurationSwitchEvent, whatever its suffix or data. The fields are not final.
        this.configurationSuffix = configurationSuffix;
        this.configurationData = configurationData;
        this.superConfigurationData = superConfigurationData;
    }

    /**
     * Returns the suffix of the configuration.
     *
     * @return the suffix.
     */
    public String getConfigurationSuffix() {
        return configurationSuffix;
    }

    /**
     * Sets the configuration suffix.
     *
     * @param configurationSuffix the new suffix.
     */
    public void setConfigurationSuffix(String configurationSuffix) {
        // The setters change this instance in place. Every later reader of the same event object
        // sees the replaced value, not the one given at construction.
        this.configurationSuffix = configurationSuffix;
    }

    /**
     * Returns the configuration data of the new configuration.
     *
     * @return the data.
     */
    public String getConfigurationData() {
        return configurationData;
    }

    /**
     * Sets the configuration data.
     *
     * @param configurationData the new data.
     */
    public void setConfigurationData(String configurationData) {
        this.configurationData = configurationData;
    }

    /**
     * Returns the super configuration, the base the configuration data got patched on.
     *
     * @return the data from the parent configuration.
     */
    public String getSuperConfigurationData() {
        return superConfigurationData;
    }

    /**
     * Sets the parent configuration's data.
     *
     * @param superConfigurationData the parent's data.
     */
    public void setSuperConfigurationData(String superConfigurationData) {
        this.superConfigurationData = superConfigurationData;
    }
}

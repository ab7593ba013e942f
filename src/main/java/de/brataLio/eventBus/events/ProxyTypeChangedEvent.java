package de.brataLio.eventBus.events;

import de.brataLio.config.DesktopClientConfiguration;

import java.util.Objects;

/**
 * An event that is triggered when a proxy type was changed to another one.
 */
public class ProxyTypeChangedEvent extends Event {
    /**
     * The {@link DesktopClientConfiguration.ProxyType} that was changed to.
     * This field is used for filtering.
     */
    protected DesktopClientConfiguration.ProxyType proxyType;

    /**
     * Constructs a new {@link ProxyTypeChangedEvent} with no filter.
     * This event will be matched for all types of proxy types.
     */
    public ProxyTypeChangedEvent() {}

    /**
     * Constructs a new {@link ProxyTypeChangedEvent}.
     * This will be matched for only types with the same proxy {@code proxyType}.
     * If {@code proxyType} equals {@code null} no filter will be applied.
     *
     * @param proxyType the targeted proxy type.
     */
    public ProxyTypeChangedEvent(DesktopClientConfiguration.ProxyType proxyType) {
        this.proxyType = proxyType;
    }

    @Override
    public boolean isFiresFor(Event event) {
        // The cast follows the instance check in super.isFiresFor. A null proxyType, as left by
        // the no-argument constructor, fires for every proxy type.
        return super.isFiresFor(event) &&
                (proxyType == null || Objects.equals(proxyType,
                        ((ProxyTypeChangedEvent) event).proxyType));
    }

    /**
     * Returns the {@link DesktopClientConfiguration.ProxyType} of this event.
     *
     * @return the proxy type of this event.
     */
    public DesktopClientConfiguration.ProxyType getProxyType() {
        return proxyType;
    }

    @Override
    public String toString() {
        // Uses a fixed class name, so subclasses also print ProxyTypeChangedEvent.
        return "ProxyTypeChangedEvent [proxyType=" + proxyType + "]";
    }
}

package de.brataLio.rules.producer;

import de.brataLio.rules.Rule;

/**
 * The abstract superclass for all producer rules.
 */
public abstract class ProducerRule extends Rule {
	
	/**
	 * An interface to get notified when the rule becomes active or inactive.
	 */
	public interface ProducerToggleListener {
		/**
		 * Is called whenever the rule has toggled.
		 */
		void onProducerToggled();
	}
	
	/**
	 * Only one listener is kept; setting a new one replaces the old one.
	 */
	protected transient ProducerToggleListener providerToggleListener;
	
	/**
	 * Check whether this rule is toggled active or not. 
	 * @return true when this rule is on, false when this rule is off.
	 */
	public abstract boolean isToggleActive();
	
	/**
	 * Set a toggle listener which should be called if this rule changes.
	 * @param l The ProducerToggleListener to listen for this rule's toggle.
	 */
	public void setProducerToggleListener(final ProducerToggleListener l) {
		providerToggleListener = l;
	}
	
	/**
	 * Call the provider toggle listener, if it is set.
	 */
	protected void fireProviderToggleListener() {
		// With no listener set, firing is a no-op, so rules may fire before a listener is set.
		if (providerToggleListener != null) {
			providerToggleListener.onProducerToggled();
		}
	}
	
}

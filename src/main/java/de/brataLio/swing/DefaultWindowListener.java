package de.brataLio.swing;

import java.awt.event.WindowAdapter;

/**
 * A window listener whose methods do nothing; subclasses override the ones they need.
 */
public abstract class DefaultWindowListener extends WindowAdapter {
}

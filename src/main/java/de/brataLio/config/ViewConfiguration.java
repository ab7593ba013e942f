/*
 * Holds the settings for one view window. These include its URLs, rotation angle, grid cell,
 * reload interval, size and zoom, plus flags for mouse handling and for what the content may
 * change. initDefaults switches on four flags and then calls afterReadingConfiguration. That
 * method fills messageInsets, size and urls only where they are still null, so it can also run
 * after the fields were loaded some other way. equals and hashCode compare fields by reflection
 * with transient fields excluded, so messageInsets never affects them.
 */
package de.brataLio.config;

import com.google.common.base.Strings;

import de.brataLio.Helper;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ViewConfiguration extends ReflectionCloneable implements IDInterface {
	protected String id;
	protected double angle;
	protected List<String> urls;
	protected int gridX;
	protected int gridY;
	protected int reloadEvery;
	protected boolean sizeFromContent;
	protected boolean sizeFromContentIsAllowedToShrink; // if turned on, size is allowed to shrink
	protected Dimension size;
	protected Double zoom;
	protected boolean allowedToSetWindowTitle;
	protected boolean allowedToSetConfiguration;
	protected boolean forwardMouseEvents;
	protected boolean dragMove;
	protected boolean leftClickClosesWindow;
	/**
	 * Being transient, this field is skipped by the reflective equals and hashCode. It stays null
	 * until afterReadingConfiguration or setMessageInsets assigns it.
	 */
	protected transient Insets messageInsets;
	
	public void initDefaults() {
		sizeFromContent = true;
		sizeFromContentIsAllowedToShrink = true;
		forwardMouseEvents = true;
		dragMove = true;
		afterReadingConfiguration();
	}
	
	/**
	 * Each default applies only to a null field, so values that are already set survive repeated
	 * calls.
	 */
	public void afterReadingConfiguration() {
		if (messageInsets == null) {
			messageInsets = new Insets(0, 0, 0, 0);
		}
		if (size == null) {
			size = new Dimension(700, 600);
		}
		// The default is a mutable ArrayList, which setUrl relies on because it calls clear and
		// add on whatever list is stored here.
		if (urls == null) {
			urls = new ArrayList<String>();
			urls.add("http://www.portal.example/de-DE");
		}
	}
	
	public int getGridX() {
		return gridX;
	}
	
	public int getGridY() {
		return gridY;
	}
	
	/**
	 * This returns true at the first URL for which Strings.isNullOrEmpty is false. An empty list gives false.
	 */
	public boolean isUrlSpecified() {
		// urls must be non-null here, or the loop throws NullPointerException. The same holds for
		// isMoreThanOneUrlSpecified, isUrlOnly and setUrl.
		for (String url:urls) {
			if (!Strings.isNullOrEmpty(url)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The first URL that fails Strings.isNullOrEmpty only increments matches, and the second one returns true. So
	 * zero or one such URL gives false.
	 */
	public boolean isMoreThanOneUrlSpecified() {
		int matches = 0;
		for (String url:urls) {
			if (!Strings.isNullOrEmpty(url)) {
				// With ["", "a", null, "b"], the empty string and null are skipped. "a" raises
				// matches from 0 to 1, and "b" then returns true.
				if (matches==1) {
					return true;
				}
				matches++;
			}
		}
		return false;
	}
	
	/**
	 * Returns true as soon as any entry equals urlToCheck, even when other URLs are in the list.
	 * Objects.equals lets a null argument match a null entry.
	 */
	public boolean isUrlOnly(String urlToCheck) {
		for (String url:urls) {
			if (Objects.equals(url, urlToCheck)) {
				return true;
			}
		}
		return false;
	}
	
	public List<String> getUrls() {
		return urls;
	}

	public void setUrls(List<String> urls) {
		this.urls = urls;
	}
	
	/**
	 * Replaces the contents of the existing list in place, so a list reference obtained earlier
	 * from getUrls sees the change.
	 */
	public void setUrl(String url) {
		urls.clear();
		urls.add(url);
	}

	public double getAngle() {
		return angle;
	}
	
	/**
	 * The Double argument is unboxed into the primitive field, so passing null throws
	 * NullPointerException.
	 */
	public void setAngle(Double angle) {
		this.angle = angle;
	}
	
	public void setGridX(int gridX) {
		this.gridX = gridX;
	}
	
	public void setGridY(int gridY) {
		this.gridY = gridY;
	}
	
	public int getReloadEvery() {
		return reloadEvery;
	}
	
	public void setReloadEvery(int reloadEvery) {
		this.reloadEvery = reloadEvery;
	}
	
	public boolean isSizeFromContent() {
		return sizeFromContent;
	}
	
	public void setSizeFromContent(boolean sizeFromContent) {
		this.sizeFromContent = sizeFromContent;
	}
	
	public Dimension getSize() {
		return size;
	}
	
	public void setSize(Dimension size) {
		this.size = size;
	}
	
	/**
	 * zoom is nullable so that an unset value can be told apart from a set one. Callers of this
	 * getter receive 1.0 for the unset case.
	 */
	public double getZoom() {
		if (zoom == null) {
			return 1.0d;
		} else {
			return zoom;
		}
	}
	
	public void setZoom(Double zoom) {
		this.zoom = zoom;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * Delegates to Helper.setField and passes through whatever exception it throws.
	 */
	public void setValueByString(String fieldName, String value) throws Exception {
		Helper.setField(this, fieldName, value);
	}

	public boolean isAllowedToSetWindowTitle() {
		return allowedToSetWindowTitle;
	}

	public void setAllowedToSetWindowTitle(boolean allowedToSetWindowTitle) {
		this.allowedToSetWindowTitle = allowedToSetWindowTitle;
	}

	public boolean isAllowedToSetConfiguration() {
		return allowedToSetConfiguration;
	}

	public void setAllowedToSetConfiguration(boolean allowedToSetConfiguration) {
		this.allowedToSetConfiguration = allowedToSetConfiguration;
	}
	
	@Override
	public boolean equals(Object obj) {
		// The false argument makes EqualsBuilder ignore transient fields. HashCodeBuilder below
		// uses the same setting, keeping the two methods consistent.
		return EqualsBuilder.reflectionEquals(this, obj, false);
	}
	
	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this, false);
	}

	public boolean isForwardMouseEvents() {
		return forwardMouseEvents;
	}

	public void setForwardMouseEvents(boolean forwardMouseEvents) {
		this.forwardMouseEvents = forwardMouseEvents;
	}

	public boolean isDragMove() {
		return dragMove;
	}

	public void setDragMove(boolean dragMove) {
		this.dragMove = dragMove;
	}

	public boolean isLeftClickClosesWindow() {
		return leftClickClosesWindow;
	}

	public void setLeftClickClosesWindow(boolean leftClickClosesWindow) {
		this.leftClickClosesWindow = leftClickClosesWindow;
	}

	public Insets getMessageInsets() {
		return messageInsets;
	}

	public void setMessageInsets(Insets messageInsets) {
		this.messageInsets = messageInsets;
	}

	public boolean isSizeFromContentIsAllowedToShrink() {
		return sizeFromContentIsAllowedToShrink;
	}

	public void setSizeFromContentIsAllowedToShrink(boolean sizeFromContentIsAllowedToShrink) {
		this.sizeFromContentIsAllowedToShrink = sizeFromContentIsAllowedToShrink;
	}

	@Override
	public String toString() {
		// messageInsets and sizeFromContentIsAllowedToShrink are not included in this text.
		return "ViewConfiguration [id=" + id + ", angle=" + angle + ", url=" + urls + ", gridX=" + gridX + ", gridY="
				+ gridY + ", reloadEvery=" + reloadEvery + ", sizeFromContent=" + sizeFromContent + ", size=" + size
				+ ", zoom=" + zoom + ", allowedToSetWindowTitle=" + allowedToSetWindowTitle
				+ ", allowedToSetConfiguration=" + allowedToSetConfiguration + ", forwardMouseEvents="
				+ forwardMouseEvents + ", dragMove=" + dragMove + ", leftClickClosesWindow=" + leftClickClosesWindow
				+ "]";
	}
	
}

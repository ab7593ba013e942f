/*
 * Decides whether a window with a given title and class name matches a configured description.
 * Title and class name are each checked only when their match-by flag is set. The check uses exact
 * equality, substring containment or RegExCache, and a disabled check counts as a match.
 * afterReadingConfiguration replaces null match types with PARTLY and null strings with empty
 * ones. clone runs it on the copy, so matching works on normalized fields.
 */
package de.brataLio.config;

import de.brataLio.DesktopClient;
import de.brataLio.RegExCache;

public class WindowIdentifier {
	/**
	 * PARTLY tests whether the candidate contains the configured text, and COMPLETELY tests exact
	 * equality. REGEX hands both strings to RegExCache.matches.
	 */
	public enum MatchType {
		PARTLY, 
		COMPLETELY, 
		REGEX
	}
	
	protected boolean matchByTitle;
	
	protected boolean matchByClassName;

	protected String title;

	protected String className;
	
	protected MatchType titleMatchType;
	
	protected MatchType classNameMatchType;
	
	@Override
	public Object clone() {
		// The copy comes from DesktopClient.cloneObject rather than super.clone. It is then
		// normalized so a clone never carries a null match type.
		WindowIdentifier clone = ((WindowIdentifier) DesktopClient.cloneObject(this));
		clone.afterReadingConfiguration();
		return clone;
	}
	
	public boolean isMatchByTitle() {
		return matchByTitle;
	}

	public void setMatchByTitle(boolean matchByTitle) {
		this.matchByTitle = matchByTitle;
	}

	public boolean isMatchByClassName() {
		return matchByClassName;
	}

	public void setMatchByClassName(boolean matchByClassName) {
		this.matchByClassName = matchByClassName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public MatchType getTitleMatchType() {
		return titleMatchType;
	}

	public void setTitleMatchType(MatchType titleMatchType) {
		this.titleMatchType = titleMatchType;
	}

	public MatchType getClassNameMatchType() {
		return classNameMatchType;
	}

	public void setClassNameMatchType(MatchType classNameMatchType) {
		this.classNameMatchType = classNameMatchType;
	}
	
	public void afterReadingConfiguration() {
		if (titleMatchType == null) {
			titleMatchType = MatchType.PARTLY;
		}
		if (classNameMatchType == null) {
			classNameMatchType = MatchType.PARTLY;
		}
		if (title == null) {
			title = "";
		}
		if (className == null) {
			className = "";
		}
	}
	
	/**
	 * When matching by title is on, a null newTitle throws NullPointerException from equals or
	 * contains. doesClassNameMatch behaves the same way for a null class name.
	 */
	public boolean doesTitleMatch(String newTitle) {
		if (matchByTitle) {
			return doesMatch(newTitle, this.title, this.titleMatchType);
		}
		return true; // not matching by title means: matches
	}
	
	public boolean doesClassNameMatch(String newClassName) {
		if (matchByClassName) {
			return doesMatch(newClassName, this.className, this.classNameMatchType);
		}
		return true; // not matching by class name  means: matches
	}
	
	private boolean doesMatch(String toCompare, String config, MatchType matchType) {
		// Only COMPLETELY and PARTLY are tested explicitly, so any other value, including null,
		// takes the regex branch. With config "Editor" and candidate "My Editor - file", PARTLY
		// gives true and COMPLETELY gives false.
		if (MatchType.COMPLETELY.equals(matchType)) {
			return toCompare.equals(config);
		} else if (MatchType.PARTLY.equals(matchType)) {
			return toCompare.contains(config);
		} else { // REGEX
			return RegExCache.matches(toCompare, config);
		}
	}

	@Override
	public String toString() {
		return "WindowIdentifier [title=" + title + ", className=" + className + "]";
	}

	/**
	 * An identifier with both match-by flags off is invalid here. Yet doesTitleMatch and
	 * doesClassNameMatch would still accept every window for it.
	 */
	public boolean isValid() {
		// we at least need one type of matching to identify the window
		return (matchByTitle && !"".equals(title)) || (matchByClassName && !"".equals(className));
	}

	/**
	 * This hash uses the same six fields that equals compares, with 1231 and 1237 standing in for
	 * each boolean.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((className == null) ? 0 : className.hashCode());
		result = prime * result
				+ ((classNameMatchType == null) ? 0 : classNameMatchType.hashCode());
		result = prime
				* result
				+ ((matchByClassName) ? 1231 : 1237);
		result = prime
				* result
				+ ((matchByTitle) ? 1231 : 1237);
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + ((titleMatchType == null) ? 0 : titleMatchType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WindowIdentifier other = (WindowIdentifier) obj;
		if (className == null) {
			if (other.className != null) {
				return false;
			}
		} else if (!className.equals(other.className)) {
			return false;
		}
		// Enum constants are singletons, so comparing by identity is enough here, and two null
		// match types count as equal.
		if (classNameMatchType != other.classNameMatchType) {
			return false;
		}
		if (matchByClassName != other.matchByClassName) {
			return false;
		}
		if (matchByTitle != other.matchByTitle) {
			return false;
		}
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		if (titleMatchType != other.titleMatchType)
			return false;
		return true;
	}
	
}

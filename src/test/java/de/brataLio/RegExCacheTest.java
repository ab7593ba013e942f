/*
 * Checks that a REGEX title pattern has to match the whole window title.
 */
package de.brataLio;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.brataLio.config.WindowIdentifier;

import org.junit.jupiter.api.Test;

class RegExCacheTest {
	@Test
	void regexTitleMatchesWholeTitle() {
		WindowIdentifier identifier = new WindowIdentifier();
		identifier.setMatchByTitle(true);
		identifier.setTitleMatchType(WindowIdentifier.MatchType.REGEX);
		identifier.setTitle("Note.*");
		// Note.* matches all of Notepad; My Notepad fails because the match must cover the title
		// from its first character.
		assertTrue(identifier.doesTitleMatch("Notepad"));
		assertFalse(identifier.doesTitleMatch("My Notepad"));
		// an invalid expression matches nothing instead of failing the window search
		identifier.setTitle("([");
		assertFalse(identifier.doesTitleMatch("(["));
	}
}

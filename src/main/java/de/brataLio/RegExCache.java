package de.brataLio;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Optional;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Compiled regular expressions for the window matching, which runs often and on several threads.
 * An invalid expression is remembered as such, so its error is logged once.
 */
public class RegExCache {

	protected static final Logger logger = LogManager.getLogger(RegExCache.class);

	protected static final LoadingCache<String, Optional<Pattern>> patterns = CacheBuilder.newBuilder().maximumSize(100).build(CacheLoader.from(RegExCache::compile));

	protected static Optional<Pattern> compile(String regex) {
		try {
			return Optional.of(Pattern.compile(regex));
		} catch (PatternSyntaxException e) {
			logger.warn("Invalid regular expression {}: {}", regex, e.getDescription());
			return Optional.empty();
		}
	}

	/**
	 * True if the whole input matches. False for a null input or regex and for an invalid regex.
	 */
	public static boolean matches(String input, String regex) {
		if (input == null || regex == null) {
			return false;
		}
		Optional<Pattern> pattern = patterns.getUnchecked(regex);
		return pattern.isPresent() && pattern.get().matcher(input).matches();
	}
}

package de.brataLio;

/**
 * Callback taking one boolean result, usable as a lambda.
 */
@FunctionalInterface
public interface BooleanResultRunnable {
	abstract void onResult(boolean result);
}

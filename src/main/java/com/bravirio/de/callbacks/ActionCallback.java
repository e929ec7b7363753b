package com.bravirio.de.callbacks;

/**
 * Single-method callback, so a lambda can implement it.
 */
public interface ActionCallback {
	public void onAction ();

	/** The action failed; unless overridden, nobody is told. */
	default void onError (Exception error) {}
}

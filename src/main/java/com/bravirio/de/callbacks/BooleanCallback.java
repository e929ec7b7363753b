/*
 * Single-method callback that receives one boolean checked state.
 */
package com.bravirio.de.callbacks;

public interface BooleanCallback {
	public void onToggle(boolean isChecked);
}

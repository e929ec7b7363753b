/*
 * The three backend choices. Their names are what gets stored under the "APIType" preference and
 * parsed back with valueOf.
 */
package com.bravirio.de.gui.dialogs;

public enum ApiType {
	debug, staging, production
}

/*
 * Empty type with no fields or methods; only its class identifies it.
 */
package com.bravirio.de.events;

public class Marker {

}

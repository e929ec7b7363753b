/*
 * Empty event type with no fields; only its class identifies it.
 */
package com.bravirio.de.events;

public class Beacon {

}

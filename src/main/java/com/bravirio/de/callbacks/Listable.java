package com.bravirio.de.callbacks;

// Marker interface.
public interface Listable {
}

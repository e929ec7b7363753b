/*
 * Marker interface with no members, so it adds no behavior.
 */
package com.google.firebase.auth.E.a;

public interface f1 {

}

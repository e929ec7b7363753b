/*
 * Login input kinds; the lowercase names are what name() and valueOf use.
 */
package com.bravirio.de.core;

public enum LoginType {
    email,
    login,
    phone,
    usernameOrEmail,
    exception
}

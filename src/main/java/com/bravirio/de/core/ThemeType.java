/*
 * Three themes, each with a _DARK variant, followed by EXCEPTION.
 */
package com.bravirio.de.core;

public enum ThemeType {
    THEME_CLASSIC, // 0
    THEME_ELECTRIC,
    THEME_LIME, // 2
    THEME_CLASSIC_DARK,
    THEME_ELECTRIC_DARK,
    THEME_LIME_DARK,
    EXCEPTION;


}

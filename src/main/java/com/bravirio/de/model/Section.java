/*
 * Holds a section's display data, timestamps and flags; updatedAt and expiresAt stay at -1 until
 * set.
 */
package com.bravirio.de.model;

import com.bravirio.de.utils.Helpers;
public class Section {
    public String sectionName, title, description, iconName, colorHex;
    public long updatedAt = -1, expiresAt = -1, createdAt;
    public int rowCount;
    public boolean deleted = false, collapsed = false, pinned = false;

    /**
     * Returns true only when sectionName is empty.
     */
    public boolean isSection() {
        return !Helpers.isNotEmpty(this.sectionName);
    }

}

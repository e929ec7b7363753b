/*
 * Holds the display data for one list row or section header.
 */
package com.bravirio.de.model;

import com.bravirio.de.utils.Helpers;
public class ListItem {
    public String title, subtitle, iconName, sectionName;
    public Boolean enabled;

    public String tag=null, hint=null, url=null;
    public int sortIndex, selectedIndex = -1;

    public long updatedAt = -1;
    public float weight;
    public int level;
    public boolean expanded = false;

    /**
     * Returns true only when Helpers.isNotEmpty finds sectionName empty, so a row with a
     * sectionName reports false.
     */
    public boolean isSection() {
        return !Helpers.isNotEmpty(this.sectionName);
    }
}

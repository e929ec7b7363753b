/*
 * Orders Section entries by descending createdAt, newest first, for the message rows of
 * ContactDetailLoadTask.
 */
package com.bravirio.de.gui.tasks;

import com.bravirio.de.model.Section;

import java.util.Comparator;

/** Sorts entries by creation time, newest first. */
class SmsDateComparator implements Comparator {

    SmsDateComparator(ContactDetailLoadTask contactDetailLoadTask) {
    }

    public int compare(Object p1, Object p2) {
        Section param = (Section) p1;
        Section param2 = (Section) p2;
        int result = 0;
        // A null on either side yields 0. createdAt 100 against 200 returns 1, placing the entry
        // with 200 first.
        if (param != null && param2 != null) {
            if (param.createdAt < param2.createdAt) {
                result = 1;
            } else if (param.createdAt > param2.createdAt) {
                result = -1;
            }
        }
        return result;
    }
}

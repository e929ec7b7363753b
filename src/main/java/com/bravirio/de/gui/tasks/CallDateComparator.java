/*
 * Orders RecordInfo call records by descending timestamp, newest first, for ContactDetailLoadTask,
 * which sorts its merged call list with it before keeping the first three.
 */
package com.bravirio.de.gui.tasks;

import com.bravirio.de.model.RecordInfo;

import java.util.Comparator;

/** Sorts call records by time, newest first. */
class CallDateComparator implements Comparator {

    CallDateComparator(ContactDetailLoadTask contactDetailLoadTask) {
    }

    public int compare(Object p1, Object p2) {
        RecordInfo param = (RecordInfo) p1;
        RecordInfo param2 = (RecordInfo) p2;
        int result = 0;
        // A null on either side compares as equal (0). For timestamps 100 and 200 the result is 1,
        // so the record with 200 sorts first.
        if (param != null && param2 != null) {
            if (param.timestamp < param2.timestamp) {
                result = 1;
            } else if (param.timestamp > param2.timestamp) {
                result = -1;
            }
        }
        return result;
    }
}

/*
 * Sends the message text of each pjsua2 log entry to standard output, one line per entry.
 */
package com.bravirio.de.utils;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

public class PjsipLogWriter extends LogWriter {
    @Override
    public void write(LogEntry entry) {
        System.out.println(entry.getMsg());
    }
}

/*
 * Holds one record's timestamp, label and count as public fields, with no logic.
 */
package com.bravirio.de.model;

public class RecordInfo {
    public long timestamp;
    public String label;
    public int count;
}

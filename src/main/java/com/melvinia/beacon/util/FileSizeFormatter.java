/*
 * Turns a byte count into a readable size using 1024-based units and at most one decimal place.
 */
package com.melvinia.beacon.util;

import java.text.DecimalFormat;

public final class FileSizeFormatter {
    private static final String[] UNITS = {"B", "kB", "MB", "GB", "TB"};

    public static final String formatBytes(long inputSize) {
        if (inputSize <= 0) {
            // Zero and negative sizes both return the bare string 0, with no unit.
            return "0";
        }
        double size = inputSize;
        // This is the base-1024 logarithm. For example, 1536 gives about 1.06, which truncates to
        // 1, so 1536/1024 = 1.5 prints as 1.5 kB.
        double digitGroups = Math.log10(size) / Math.log10(1024.0d);
        StringBuilder sb = new StringBuilder();
        sb.append(new DecimalFormat("#,##0.#").format(size / Math.pow(1024.0d, (int) digitGroups)));
        sb.append(' ');
        sb.append(UNITS[(int) digitGroups]);
        return sb.toString();
    }
}

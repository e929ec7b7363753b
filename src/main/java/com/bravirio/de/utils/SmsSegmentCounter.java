package com.bravirio.de.utils;

import java.util.HashMap;

/**
 * Simple encoding detector
 */
public class SmsSegmentCounter {

    /**
     * Capacity when the text fits one SMS. multiSegmentLimits holds the smaller per-part capacity
     * once the text is split, since each part gives up room to the concatenation header.
     */
    private HashMap<String, Integer> singleSegmentLimits = new HashMap<>();
    private HashMap<String, Integer> multiSegmentLimits;
    private String gsm7Pattern;
    private String gsm7ExtendedPattern;
    private String gsm7ExtendedCharsPattern;

    public SmsSegmentCounter() {
        singleSegmentLimits.put("GSM_7BIT", 160); // number of characters
        singleSegmentLimits.put("GSM_7BIT_EX", 160); // number of characters
        singleSegmentLimits.put("UTF16", 70); // number of characters
        multiSegmentLimits = new HashMap<>();
        multiSegmentLimits.put("GSM_7BIT", 153); // number of characters
        multiSegmentLimits.put("GSM_7BIT_EX", 153); // number of characters
        multiSegmentLimits.put("UTF16", 67); // number of characters
        // A message is GSM_7BIT when every character is in this basic set. The extended pattern
        // adds the escape-table characters, and gsm7ExtendedCharsPattern matches those alone.
        gsm7Pattern = "^[" +
                "@\u00a3\\$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\\n\u00d8\u00f8\\r\u00c5\u00e5\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u00c6\u00e6\u00df\u00c9 !\\\"#\u00a4%&'()*+,-.\\/0123456789:;<=>?\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0" +
                "]*";
        gsm7ExtendedPattern = "^[" +
                "@\u00a3\\$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\\n\u00d8\u00f8\\r\u00c5\u00e5\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u00c6\u00e6\u00df\u00c9 !\\\"#\u00a4%&'()*+,-.\\/0123456789:;<=>?\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0" +
                "\\^{}\\\\\\[~\\]|\u20ac" +
                "]*";
        gsm7ExtendedCharsPattern = "^[\\^{}\\\\\\[~\\]|\u20ac]*";
    }

    /**
     * Count sms message segments
     *
     * @param sequence - Sms message
     * @return Array de longueur 4:
     * - 0 : numberOfSegments
     * - 1 : stringLength
     * - 2 : remainingInSegment
     * - 3 : ppSegment
     */
    public int[] countSegments(CharSequence sequence) {
        // Get 1st key`
        String fsKey = detectEncoding(sequence != null ? sequence.toString() : "");
        String key = fsKey;
        // A null sequence counts as an empty message, which is GSM_7BIT with length 0.
        String message = sequence != null ? sequence.toString() : "";
        key = detectEncoding(message);
        int textLength = message.length();
        if (key.equals("GSM_7BIT_EX")) {
            // regarder pour les caracteres etendants
            char[] ca = message.toCharArray();
            int nbExtended = 0;
            // Each extension character is sent as two septets, so it counts twice: "[a]" has
            // length 3 and counts as 5.
            for (char c : ca) {
                if (String.valueOf(c).matches(gsm7ExtendedCharsPattern)) {
                    nbExtended++;
                }
            }
            textLength += nbExtended;
        }
        int ppSegment = textLength <= singleSegmentLimits.get(fsKey) ?
                singleSegmentLimits.get(key) : multiSegmentLimits.get(key);
        // Full segments before the last one: a text of exactly 160 (or 306) characters fills one
        // (or two) segments and starts no further one. An empty text counts as one segment.
        int divisionSegmentation = Math.max(textLength - 1, 0) / ppSegment;
        ppSegment = textLength <= singleSegmentLimits.get(fsKey) ?
                singleSegmentLimits.get(key) : multiSegmentLimits.get(key);
        int mn = divisionSegmentation + 1;
        int[] ret = new int[4];
        ret[0] = mn; // numberOfSegments
        ret[1] = textLength; // stringLength
        // Room left in the last segment. 200 GSM_7BIT characters give ppSegment 153, two segments
        // and 153 + (153 - 200) = 106.
        ret[2] = (divisionSegmentation * ppSegment) + (ppSegment - textLength); // remainingInSegment
        ret[3] = ppSegment; // ppSegment

        return ret;
    }

    /**
     * Detect encoding
     *
     * @param message Message code
     * @return Gsm7Bit = number of size 160
     * Gsm7Bit extened = number of size 160 with message extended as "[]..."
     * UTF16 = get length size 70
     */
    public String detectEncoding(String message) {
        // match to get 1st encoding type the limits will change according to it.
        if (message.matches(gsm7Pattern)) {
            return "GSM_7BIT";
        }
        else if (message.matches(gsm7ExtendedPattern)) {
            // Reached only when some character lies outside the basic set, so GSM_7BIT_EX always
            // means at least one two-septet character.
            return "GSM_7BIT_EX";
        }
        return "UTF16";
    }
}

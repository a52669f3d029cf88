package com.selmero.common.util;

public class Utils {

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A duration as text in its largest fitting unit, e.g. "45 sec", "3 min", "2 h 5 min", "3 days".
     */
    public static String longToTimePeriod(long ms) {
        long sec = ms / 1000;
        if (sec < 60) {
            return sec + " sec";
        }
        long min = sec / 60;
        if (min < 60) {
            return min + " min";
        }
        long hours = min / 60;
        if (hours < 24) {
            return hours + " h " + (min % 60) + " min";
        }
        long days = hours / 24;
        return days + (days == 1 ? " day" : " days");
    }

    /**
     * A hashrate in the units parseHashrate reads, e.g. "950 H/s", "12.5 KH/s", "3.2 MH/s".
     */
    public static String hashrateString(long hashrate) {
        if (hashrate < 1000) {
            return hashrate + " H/s";
        }
        if (hashrate < 1_000_000) {
            return String.format("%.1f KH/s", hashrate / 1000d);
        }
        return String.format("%.1f MH/s", hashrate / 1_000_000d);
    }

    /**
     * The number next to idx: scanning forward from idx, or backward from just before idx, over
     * blanks (and, backward, a unit prefix such as the M of "MH/s") first, never past from. NaN when
     * there is none.
     */
    public static double parseNumberAt(String s, int idx, boolean forward, int from) {
        int start;
        int end;
        if (forward) {
            int i = Math.max(idx, from);
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            start = i;
            while (i < s.length() && isNumberChar(s.charAt(i))) i++;
            end = i;
        } else {
            int i = Math.min(idx, s.length()) - 1;
            while (i >= from && (Character.isWhitespace(s.charAt(i)) || Character.isLetter(s.charAt(i)))) i--;
            end = i + 1;
            while (i >= from && isNumberChar(s.charAt(i))) i--;
            start = i + 1;
        }
        if (start >= end) {
            return Double.NaN;
        }
        try {
            return Double.parseDouble(s.substring(start, end));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static boolean isNumberChar(char c) {
        return Character.isDigit(c) || c == '.';
    }
}

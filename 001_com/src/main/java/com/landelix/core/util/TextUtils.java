package com.landelix.core.util;

public class TextUtils {
    /**
     * True when the string holds something other than white space.
     */
    public static boolean stringSet(String s) {
        // Null, empty and all-blank strings give false.
        return s != null && s.trim().length() > 0;
    }

    /**
     * Left-pads the number with zeros to the given width, e.g. 42 with width 5 gives "00042", so
     * stored numbers sort as text.
     */
    public static String zeroPad(long number, int width) {
        // A wider number prints in full; a negative keeps its sign first, e.g. -42 with width 5
        // gives "-0042".
        return String.format("%0" + width + "d", number);
    }
}

package com.landicorp.pbocengine.reader;

/**
 * Card data processing util
 *
 */
public final class CardDataUtil {
    /**
     * Get PAN
     *
     * @param track2 track2 of the swiped card
     * @return PAN
     */
    public static String getPan(String track2) {
        int index = indexOfSeparator(track2);
        if (index == -1) {
            return "";
        }
        // Returns the characters before the separator; a separator at index 0 gives an empty PAN.
        return track2.substring(0, index);
    }

    /**
     * Get service code
     *
     * @param track2 track2 of the swiped card
     * @return service code
     */
    public static String getServiceCode(String track2) {
        int index = indexOfSeparator(track2);
        if (index == -1) {
            return "";
        }
        // Skips the separator and four expiry characters, then takes three; for example, a
        // separator at 16 gives substring(21, 24).
        int end = index + 5 + 3;
        if (end > track2.length()) {
            return "";
        }
        return track2.substring(index + 5, end);
    }

    /**
     * Get the expiry date of the card
     *
     * @param track2 track2 of the swiped card
     * @return the four characters after the separator
     */
    public static String getExpiryDate(String track2) {
        // Adding 1 turns a missing separator (-1) into 0, which the check below rejects.
        int index = indexOfSeparator(track2) + 1;
        if (index == 0 || index + 4 > track2.length()) {
            return "";
        }
        return track2.substring(index, index + 4);
    }

    public static boolean containsSeparator(String track2) {
        return indexOfSeparator(track2) != -1;
    }

    private static int indexOfSeparator(String track2) {
        if (track2 == null || track2.isEmpty()) {
            return -1;
        }

        // '=' takes priority, and 'D' is searched only when the track has no '=', even if a 'D'
        // comes earlier.
        int i = track2.indexOf('=');
        if (i >= 0) {
            return i;
        }

        return track2.indexOf('D');
    }

    /**
     * Pad the input string with 0 in the front if the string's length is 2
     *
     * @param str input string, may be null
     * @return the padded string, or the input unchanged
     */
    public static String padWithZero(String str) {
        if (str == null) {
            return str;
        }
        // Only length 2 is padded: "12" becomes "012", while "1" and "123" come back unchanged.
        return str.length() == 2 ? "0" + str : str;
    }
}

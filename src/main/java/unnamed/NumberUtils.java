package unnamed;

/**
 * Number helpers for preference values.
 */
public final class NumberUtils {

    private NumberUtils() {
    }

    /**
     * True when text is a whole decimal number: an optional leading minus sign followed by one
     * or more digits, e.g. "42" or "-7". Null, empty and anything else ("abc", "1.5") give false.
     */
    public static boolean isNumeric(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        int start = text.charAt(0) == '-' ? 1 : 0;
        if (start == text.length()) {
            return false;
        }
        for (int i = start; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}

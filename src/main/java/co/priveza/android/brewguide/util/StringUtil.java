package co.priveza.android.brewguide.util;

public class StringUtil {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Reads input as it is being typed: text that is not a number yet ("", "-", ".") counts as 0.
     */
    public static float getNumberString(String s) {
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /**
     * Keeps only the digits, e.g. "3 people" gives "3".
     */
    public static String extractNumbersfromString(String s) {
        return s.replaceAll("[^0-9]", "");
    }
}

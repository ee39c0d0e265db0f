package dorberix.verbnox.generator;

/**
 * Labels of enumerate levels.
 */
public class ListUtility {
    private static final int[] ROMAN_VALUES = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    private static final String[] ROMAN_DIGITS = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

    /**
     * 1 gives "a" and 26 gives "z"; any other number gives null.
     */
    public static String toLowerCaseLetter(int number) {
        if (number < 1 || number > 26) {
            return null;
        }
        return String.valueOf((char) ('a' + number - 1));
    }

    /**
     * Upper-case Roman numeral, e.g. 14 gives "XIV"; null below 1 or above 3999.
     */
    public static String toRoman(int number) {
        if (number < 1 || number > 3999) {
            return null;
        }
        StringBuilder roman = new StringBuilder();
        for (int i = 0; i < ROMAN_VALUES.length; i++) {
            while (number >= ROMAN_VALUES[i]) {
                roman.append(ROMAN_DIGITS[i]);
                number -= ROMAN_VALUES[i];
            }
        }
        return roman.toString();
    }
}

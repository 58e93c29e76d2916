/*
 * Tests whether a string contains a part, giving false for a null string, and removes every
 * occurrence of one character.
 */
package net.syralia.util.lang;

/**
 * Static helpers for strings.
 */
public class StringUtil {

    public static boolean contains(String s, String part) {
        return s != null && s.indexOf(part) >= 0;
    }

    /**
     * A null s throws NullPointerException, unlike contains; removeChar("a-b-c", '-') gives "abc".
     */
    public static String removeChar(String s, char c) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != c) {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }
}

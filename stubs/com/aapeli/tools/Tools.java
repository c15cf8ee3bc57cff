// Stand-in for the absent com.aapeli framework: small helpers.
package com.aapeli.tools;

public class Tools {

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Replaces every occurrence of find; an empty find replaces nothing. */
    public static String replaceAll(String text, String find, String replacement) {
        return find.length() == 0 ? text : text.replace(find, replacement);
    }
}

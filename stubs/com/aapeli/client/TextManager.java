// Stand-in for the absent com.aapeli framework: no text resources ship, so a text is its key followed by its arguments.
package com.aapeli.client;

public class TextManager {

    public String get(String key) {
        return join(key, new String[0]);
    }

    public String get(String key, String argument) {
        return join(key, new String[] {argument});
    }

    public String get(String key, String first, String second) {
        return join(key, new String[] {first, second});
    }

    public String get(String key, int number) {
        return join(key, new String[] {getNumber(number)});
    }

    public String getShared(String key) {
        return get(key);
    }

    public String getWithQuantity(String key, String[] arguments, int quantity) {
        return join(key, arguments);
    }

    public String getNumber(int number) {
        return String.valueOf(number);
    }

    private static String join(String key, String[] arguments) {
        StringBuffer text = new StringBuffer(key);
        for (int i = 0; i < arguments.length; i++) {
            text.append(' ').append(arguments[i]);
        }
        return text.toString().trim();
    }
}

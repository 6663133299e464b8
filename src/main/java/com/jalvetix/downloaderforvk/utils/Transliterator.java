/*
 * Maps each character by its position in the lowercase alphabet string to the entry at the same
 * index in LATIN; characters that aren't found are copied unchanged.
 */
package com.jalvetix.downloaderforvk.utils;

/**
 * Turns Russian letters into Latin ones for file names; everything else is kept.
 */
public class Transliterator {

    private static final String CYRILLIC = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
    private static final String[] LATIN = {"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y",
            "k", "l", "m", "n", "o", "p", "r", "s", "t", "u", "f", "h", "ts", "ch", "sh", "sch", "",
            "y", "", "e", "yu", "ya"};

    public static String transliterate(String text) {
        StringBuilder result = new StringBuilder();
        for (char letter : text.toCharArray()) {
            // Lowercasing first lets one table serve both upper and lower case.
            int index = CYRILLIC.indexOf(Character.toLowerCase(letter));
            if (index == -1) {
                result.append(letter);
            } else if (Character.isUpperCase(letter) && !LATIN[index].isEmpty()) {
                result.append(Character.toUpperCase(LATIN[index].charAt(0)))
                        .append(LATIN[index].substring(1));
            } else {
                result.append(LATIN[index]);
            }
        }
        return result.toString();
    }
}

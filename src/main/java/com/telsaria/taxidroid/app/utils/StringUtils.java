package com.telsaria.taxidroid.app.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Checks if a {@link String} is empty ("") or null.
     *
     * @param string a string value
     * @return {@code true} if the {@link String} is empty or null, else {@code false}
     */
    public static boolean isEmpty(final String string) {
        return string == null || string.length() == 0;
    }

    public static boolean isNotEmpty(final String string) {
        return string != null && string.length() > 0;
    }

    public static boolean isBlank(final String string) {
        return string == null || string.trim().length() == 0;
    }

    public static boolean isNotBlank(final String string) {
        return string != null && string.trim().length() != 0;
    }

    /**
     * Matches a run of non-whitespace characters, so each match in capitalize is one word.
     */
    public static final Pattern WORD_PATTERN = Pattern.compile("\\S+");

    /**
     * Capitalizes every word, keeping the whitespace between words.
     *
     * @param string any {@link String}
     * @return the capitalized words, or the input if it is blank
     */
    public static String capitalize(final String string) {

        // Null, empty and whitespace-only input come back unchanged.
        if (isBlank(string)) {
            return string;
        }

        StringBuffer result = new StringBuffer();

        Matcher matcher = WORD_PATTERN.matcher(string);

        // Each match is one word and capitalizeSingle capitalizes it, so "new york" becomes
        // "New York".
        while (matcher.find()) {
            matcher.appendReplacement(result, Matcher.quoteReplacement(capitalizeSingle(matcher.group())));
        }
        matcher.appendTail(result);


        return result.toString();
    }

    /**
     * Capitalize only first word.
     *
     * @param string any {@link String}
     * @return string
     */
    public static String capitalizeSingle(final String string) {
        // The blank check keeps null and empty input away from substring; otherwise "mOSCOW"
        // becomes "Moscow".
        return isBlank(string) ? string : string.substring(0, 1).toUpperCase()
                + string.substring(1).toLowerCase();
    }

    /**
     * Truncates values over the limit, adding "..."
     *
     * @param text     string to modify
     * @param maxChars maximum number of characters allowed in the returned text
     * @param maxLines maximum number of lines allowed in the returned text
     * @return truncated plain text string
     */
    public static String limitText(String text, final int maxChars, final int maxLines) {

        // Null passes through, and a limit of 0 turns that limit off.
        if (text == null) {
            return null;
        }

        // by characters
        if (maxChars != 0 && text.length() > maxChars) {
            // max characters available for text
            int n = maxChars - 3;
            // Room is kept for the three dots, so the result is exactly maxChars long: 10 chars
            // with maxChars 8 gives 5 chars plus "...".
            text = text.substring(0, n);
            text += "...";
        }

        // by lines
        if (maxLines != 0) {
            int nl = 0;
            // Runs on the text after the character cut, so both limits can apply and two "..." may
            // be added.
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '\n') {
                    nl++;
                    if (nl >= maxLines) {
                        text = text.substring(0, i);
                        text += "...";
                        break;
                    }
                }
            }
        }

        return text;

    }
}

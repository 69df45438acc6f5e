/*
 * Small string helpers: capitalizing the first character, a blank check that treats
 * whitespace-only strings as empty, and a null fallback.
 */
package com.alvafen.util;

import com.google.common.base.Strings;

public class StringUtils {

    public static final String EMPTY = "";
    
    /**
     * Throws on a null or empty string. The trim runs after capitalizing, so " ab" comes back as
     * "ab" with no capital.
     */
    public static final String upcaseFirstLetter(final String s) {
        final StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(Character.toUpperCase(s.charAt(0)));
        stringbuffer.append(s.substring(1));
        return stringbuffer.toString().trim();
    }
    
    public static final boolean isNullOrEmpty(final String string) {
       return Strings.isNullOrEmpty(string != null ? string.trim() : string);
    }
    
    public static String nullToDefault(final String string, final String defaultString) {
        return string == null ? defaultString : string;
    }
}

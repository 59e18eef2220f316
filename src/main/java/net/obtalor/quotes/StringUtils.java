/*
 * Null-tolerant string checks: blank means null or only whitespace, and the case-insensitive
 * comparison treats any blank input as unequal.
 */
package net.obtalor.quotes;

import java.util.Locale;

class StringUtils {
    public static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }
    
    public static boolean equalsIgnoreCase(String v1, String v2){
        if(isBlank(v1) || isBlank(v2)){
            return false;
        }
        Locale l = Locale.US;
        return v1.toUpperCase(l).trim().equals(v2.toUpperCase(l).trim());
    }
}

/*
 * Null-safe emptiness and equality checks.
 */
package com.galvano.android.utils;

public class ObjectUtils {

    /** True for null, and for an empty string. */
    public static boolean isEmpty(Object object) {
        // Only character sequences can be empty; an empty collection counts as non-empty.
        return object == null || (object instanceof CharSequence && ((CharSequence) object).length() == 0);
    }

    public static boolean isEquals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}

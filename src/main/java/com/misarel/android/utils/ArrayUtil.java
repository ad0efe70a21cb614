/*
 * Turns a list into a single comma-separated string.
 */
package com.misarel.android.utils;

import java.util.List;

public class ArrayUtil {
    /**
     * Joins the items with commas, e.g. [1, 2, 3] gives "1,2,3".
     */
    public static String join(List<?> list) {
        StringBuilder sb = new StringBuilder();
        for (Object item : list) {
            // The builder's length decides whether to add a comma, so a leading item that prints
            // as empty gets none: ["", "a"] gives "a".
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(item);
        }
        return sb.toString();
    }
}

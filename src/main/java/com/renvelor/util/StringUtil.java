/*
 * Joins lines with \n; an empty list gives an empty string.
 */
package com.renvelor.util;

import java.util.List;

public class StringUtil {

    /**
     * 按行拼接，最后一行后不加换行
     */
    public static String listString(List<String> lines) {
        return String.join("\n", lines);
    }
}

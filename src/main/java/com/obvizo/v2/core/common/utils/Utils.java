/*
 * Static checks: whether a string holds non-blank text (null, "" and "  " don't) and whether the
 * device runs API 26 or later.
 */
package com.obvizo.v2.core.common.utils;

import android.os.Build;

public class Utils {

    public static boolean isStringValid(String value) {
        return value != null && !value.trim().isEmpty();
    }

    public static boolean hasOreo_API26() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}

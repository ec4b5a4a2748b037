/*
 * Adapts PendingIntent flags to the running API level.
 */
package com.obvizo.v2.core.common.utils;

import android.app.PendingIntent;
import android.os.Build;

public class IntentUtils {

    /**
     * The given flags, plus FLAG_IMMUTABLE from API 31, where a PendingIntent needs a mutability flag.
     */
    public static int getPendingIntentFlags(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // For example, FLAG_UPDATE_CURRENT on API 31 becomes FLAG_UPDATE_CURRENT |
            // FLAG_IMMUTABLE; below 31 the flags come back as given.
            return flags | PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }
}

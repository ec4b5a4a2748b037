/*
 * Holds app-wide constants, here the scheme of internal deep links.
 */
package com.obvizo.v2;

public class CommonConstants {

    // Scheme of the app's internal links, such as the notification's content intent
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "obvizo://app/";
}

/*
 * Declares the three companion ad resource kinds as an enum.
 */
package com.brivalor.ads.data;

public abstract class CompanionAdBundle {

    public enum CompanionAdType {
        HTML_RESOURCE,
        IFRAME,
        STATIC_RESOURCE,
    }
}

/*
 * Null-safe URI helpers. equals treats two nulls as equal and a single null as unequal. isHttpUri
 * accepts any scheme starting with "http", so both http and https pass.
 */
package com.brivalor.util;

import android.net.Uri;

/**
 * Utility for network.
 */
public abstract class NetUtil
{
    public static boolean equals(Uri uri1, Uri uri2)
    {
        if (uri1 == uri2) {
            return true;
        }
        else if (uri1 != null && uri2 != null) {
            return uri1.equals(uri2);
        }
        else {
            return false;
        }
    }

    public static boolean isHttpUri(Uri uri)
    {
        if (uri != null) {
            String scheme = uri.getScheme();
            return scheme != null && scheme.startsWith("http");
        }
        else {
            return false;
        }
    }
}

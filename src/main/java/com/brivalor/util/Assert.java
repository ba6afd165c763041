/*
 * Debug checks that only log. Every assert form comes down to assertTrue, which calls fail(TAG,
 * message) on a false condition, and every fail form ends in android.util.Log.e at error level.
 */
package com.brivalor.util;

/**
 * Debug checks. A failed check is logged with a stack trace and the caller carries on: nothing is
 * ever thrown.
 */
public abstract class Assert {
    private static final String TAG = "Assert";


    public static void assertNotNull(Object object) {
        // The tag constant is passed as the message, so a failed check here logs "Assertion
        // failed: Assert".
        assertTrue(TAG, object != null);
    }


    public static void assertNotNull(String message, Object object) {
        assertTrue(message, object != null);
    }


    public static void assertNull(Object object) {
        assertTrue(TAG, object == null);
    }


    public static void assertTrue(boolean condition) {
        assertTrue(TAG, condition);
    }


    public static void assertTrue(String message, boolean condition) {
        if (!condition) {
            fail(TAG, message);
        }
    }


    public static void fail() {
        fail(TAG, "fail()");
    }


    public static void fail(String message) {
        fail(TAG, message);
    }


    public static void fail(Throwable throwable) {
        fail(TAG, throwable);
    }


    public static void fail(String tag, String message) {
        // The new Throwable is never thrown; it only captures the caller's stack, so the log shows
        // where the check failed.
        android.util.Log.e(tag, "Assertion failed: " + message, new Throwable());
    }


    public static void fail(String tag, Throwable throwable) {
        android.util.Log.e(tag, "Assertion failed", throwable);
    }


    public static void failUnhandledValue(String tag, Object value) {
        fail(tag, "Unhandled value: " + value);
    }
}

// Stand-in for the Facebook SDK (no sign-in service: the session is never open).
package com.facebook.model;

/**
 * Only getName is declared, unlike the SDK's interface with many user fields.
 */
public interface GraphUser {
    String getName();
}

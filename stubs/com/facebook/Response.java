// Stand-in for the Facebook SDK (no sign-in service: the session is never open).
package com.facebook;

public class Response {
}

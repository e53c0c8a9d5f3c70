// Stand-in for the Facebook SDK 3 SessionState: the two states the stand-in Session reaches.
package com.facebook;

/**
 * Only two states exist here, whereas the SDK's enum also has CREATED, OPENING, CLOSED and others.
 */
public enum SessionState {
    OPENED,
    CLOSED_LOGIN_FAILED
}

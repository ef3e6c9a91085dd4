// Stand-in for the Facebook SDK 3 SessionState (outside SDK, not available here).
package com.facebook;

public enum SessionState { OPENED, OPENED_TOKEN_UPDATED, CLOSED }

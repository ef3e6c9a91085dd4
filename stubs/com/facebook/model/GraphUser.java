// Stand-in for the Facebook SDK 3 GraphUser (outside SDK, not available here).
package com.facebook.model;

public interface GraphUser {
    String getId();
}

// Stand-in for the Facebook SDK 3 Request (outside SDK, not available here): only its user callback type is used.
package com.facebook;

import com.facebook.model.GraphUser;

public class Request {
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }
}

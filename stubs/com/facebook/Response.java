// Stand-in for the Facebook SDK 3 Response (outside SDK, not available here): carries the error of a request, if any.
package com.facebook;

public class Response {
    private final FacebookException error;

    public Response(FacebookException error) {
        this.error = error;
    }

    public FacebookException getError() {
        return error;
    }
}

// Stand-in for the Facebook SDK's GraphResponse (outside SDK, not available here): carries the error of a Graph request, if any.
package com.facebook;

public class GraphResponse {
    private final FacebookException error;

    public GraphResponse(FacebookException error) {
        this.error = error;
    }

    public FacebookException getError() {
        return error;
    }
}

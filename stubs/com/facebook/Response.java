// Stand-in for the Facebook SDK 3 Response: the Graph reply that came with a request's result.
package com.facebook;

public class Response {

    private final FacebookException error;

    Response(FacebookException error) {
        this.error = error;
    }

    public FacebookException getError() {
        return error;
    }
}

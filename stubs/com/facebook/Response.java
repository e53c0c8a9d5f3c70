// Stand-in for the Facebook SDK 3 Response: the Graph reply that comes with a request's result;
// the app reads nothing of it.
package com.facebook;

/**
 * Empty here, unlike the SDK Response, which carries the reply and any error.
 */
public class Response {
}

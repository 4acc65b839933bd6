// Stand-in for the Facebook SDK (Facebook's sign-in service, not reachable here): a sign-in error.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}

// Stand-in for the Stripe Android SDK's AuthenticationException (billing: not rebuilt).
package com.stripe.android.exception;

public class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
        super(message);
    }
}

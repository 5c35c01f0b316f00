package com.selladex.code.signing.tool.exception;

/**
 * A refused sign-in; the message is the service's error_description.
 */
public class AccessTokenException extends Exception {
    public AccessTokenException(String message) {
        super(message);
    }
}

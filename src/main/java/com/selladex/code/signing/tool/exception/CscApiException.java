package com.selladex.code.signing.tool.exception;

/**
 * An error answer of the signing service; the commands print its message after "Error: ".
 */
public class CscApiException extends Exception {
    public CscApiException(String message) {
        super(message);
    }
}

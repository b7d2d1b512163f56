package com.solretia.mobi2gostorefrontapp.util;

/**
 * An error as ConnectionStateManager.retrieveError classifies it: a message to show and one of
 * the error codes in Constants.
 */
public class ConnectionError {

    private String message;
    private int code;

    public ConnectionError(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }
}

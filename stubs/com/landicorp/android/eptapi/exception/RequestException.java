/*
 * Stand-in for the terminal's device SDK (com.landicorp.android.eptapi): a request that the
 * device service could not carry out.
 */
package com.landicorp.android.eptapi.exception;

public class RequestException extends Exception {
    public RequestException(String message) {
        super(message);
    }
}

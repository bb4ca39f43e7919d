/* Stands in for the host platform's API: the PushAPI's exception. */
package com.dalvaza.papi.helper;

public class PushAPIException extends Exception {
    private static final long serialVersionUID = 1L;

    public PushAPIException(String message) {
        super(message);
    }

    public PushAPIException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.valteza.gansu.api.exception;

/**
 * The server refused the sessionId: it is unknown or has expired.
 */
public class SessionIdInvalidException extends RuntimeException {
    public SessionIdInvalidException() {
        super("sessionId invalid");
    }
}

/*
 * Stand-in for the maker's interfaces library (com.ikala.android.interfaces), which is not
 * served: only the members the SDK calls.
 */
package com.ikala.android.interfaces.error;

/**
 * An error with a numeric code, an optional message and an optional cause.
 */
public class ErrorObject<T> {
    private final int errorCode;
    private final String message;
    private final T cause;

    public ErrorObject(int errorCode, String message, T cause) {
        this.errorCode = errorCode;
        this.message = message;
        this.cause = cause;
    }

    @Override
    public String toString() {
        return "ErrorObject{errorCode=" + errorCode + ", message='" + message + "', cause=" + cause + '}';
    }
}

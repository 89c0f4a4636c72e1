package io.privobex.android.sdk.media;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Locale;

/**
 * Only a holder for exception types. Constructors are package-private, so only this package
 * creates these exceptions.
 */
public interface MediaException {

    /**
     * Signals that an internal error happened.
     */
    class InternalException extends Exception {
        InternalException() {
            super();
        }

        InternalException(int code) {
            // Locale.ENGLISH keeps the digits ASCII on any device locale; code 500 gives "HTTP
            // status code: 500".
            super(String.format(Locale.ENGLISH, "HTTP status code: %d", code));
        }
    }

    /**
     * Signals a server side problem.
     */
    class ServerException extends Exception {
        ServerException(int code) {
            super(String.format(Locale.ENGLISH, "HTTP status code: %d", code));
        }
    }

    /**
     * Signals that the user is not authorized.
     */
    class UnauthorizedException extends GeneralSecurityException { }

    /**
     * Signals that the user attempts to access the resources whose permission is denied.
     */
    class PermissionDeniedException extends Exception { }

    /**
     * Signals that the resources requested by user couldn't be found.
     */
    class NotFoundException extends Exception { }

    /**
     * Signals that the request couldn't be processed.
     */
    class UnprocessableEntityException extends Exception { }

    /**
     * Signals that the service is currently unavailable.
     */
    class UnavailableException extends Exception { }

    /**
     * Signals that the user has sent too many requests.
     */
    class TooManyRequestException extends Exception { }

    /**
     * Signals a network problem.
     */
    class NetworkException extends IOException {
        NetworkException(Throwable e) {
            super(e);
        }
    }

    /**
     * Signals that the response we get from server couldn't be deserialized.
     */
    class DataDeserializationException extends Exception {
        DataDeserializationException(Throwable e) {
            super(e);
        }
    }

    /**
     * Signals that the request was rejected in the current state.
     */
    class RequestRejectedException extends Exception {
        RequestRejectedException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Signals that a live event ID is invalid.
     */
    class InvalidLiveIdException extends IllegalArgumentException {
        InvalidLiveIdException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Signals that the request has been cancelled.
     */
    class CancelledException extends Exception { }

    /**
     * Signals that the connection to server couldn't be set up.
     */
    class SocketConnectionException extends Exception {
        SocketConnectionException() { super(); }
        SocketConnectionException(Throwable e) {
            super(e);
        }
    }
}

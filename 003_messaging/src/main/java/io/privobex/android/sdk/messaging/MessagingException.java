package io.privobex.android.sdk.messaging;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Locale;

/**
 * Groups the SDK's exception types. Classes nested in an interface are implicitly public and
 * static.
 */
public interface MessagingException {

    class ServerException extends Exception {
        /**
         * Stays 0 unless the exception was built with an HTTP status code.
         */
        private int mStatusCode;

        public int getStatusCode() {
            return mStatusCode;
        }

        public ServerException(int httpStatusCode) {
            // For example, 404 gives the message "HTTP status code: 404".
            super(String.format(Locale.ENGLISH, "HTTP status code: %d", httpStatusCode));
            mStatusCode = httpStatusCode;
        }

        public ServerException(Throwable throwable) {
            super(throwable);
        }

        public ServerException() {
            super();
        }
    }

    /**
     * This exception occurs when some server internal error happened.
     */
    class InternalException extends Exception {

        public InternalException() {
            super();
        }

        public InternalException(Throwable throwable) {
            super(throwable);
        }

        public InternalException(String errorMessage) {
            super(errorMessage);
        }
    }

    /**
     * If a resource is not found, will throw NotFoundException exception
     */
    class NotFoundException extends Exception {
        public NotFoundException() {
            super();
        }

        public NotFoundException(String exceptionMessage) {
            super(exceptionMessage);
        }
    }

    /**
     * This exception occurs when client fails to connect to server.
     * <p>
     * Ex: network connection problem, DNS resolve failed.
     * </p>
     */

    class NetworkException extends IOException {
        /**
         * Extends IOException, so a catch of IOException also catches it.
         */
        public NetworkException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * This exception occurs when a Messaging API call is not authorized.
     */
    class UnauthorizedException extends GeneralSecurityException {
    }

    /**
     * This exception occurs when user is not in the chatroom and want to performs an action that require the user in the chatroom.
     */
    class UserNotFoundException extends NotFoundException {
        /**
         * Subclass of NotFoundException, so it must be caught before NotFoundException or the
         * general handler takes it.
         */
        public UserNotFoundException() {
            super();
        }

        public UserNotFoundException(String exceptionMessage) {
            super(exceptionMessage);
        }
    }

    /**
     * This exception occurs when client sent a request that not valid.
     */
    class RequestRejectedException extends Exception {
        /**
         * ChatroomManager uses this to wrap client-side validation and parse failures, such as an
         * IllegalArgumentException.
         */
        public RequestRejectedException(Throwable throwable) {
            super(throwable);
        }

        public RequestRejectedException(String message) {
            super(message);
        }
    }

    /**
     * This exception occurs when client calls REST API too frequently.
     */
    class TooManyRequestsException extends Exception {
    }

    /**
     * This exception occurs when the chatroom name is not found.
     */
    class ChatroomNameNotFoundException extends NotFoundException {
        public ChatroomNameNotFoundException() {
            super();
        }

        public ChatroomNameNotFoundException(String exceptionMessage) {
            super(exceptionMessage);
        }
    }

    /**
     * This exception occurs when performing an operation not allowed in current state
     */
    class PermissionException extends UnsupportedOperationException {
        /**
         * Unchecked, since UnsupportedOperationException is a RuntimeException; callers are not
         * forced to catch it.
         */
        public PermissionException() {
            super();
        }

        public PermissionException(String exceptionMessage) {
            super(exceptionMessage);
        }
    }

    /**
     * This exception occurs when client sent a message that contains with banned words.
     */
    class BannedWordException extends Exception {
    }
}

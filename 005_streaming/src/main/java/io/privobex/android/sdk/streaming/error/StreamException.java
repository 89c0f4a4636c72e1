/*
 * Groups the streaming module's checked exception types as nested classes of one interface, so
 * callers can catch each failure by type. Some extend library types (InterruptedException,
 * GeneralSecurityException, IOException), so broader catch clauses also match them.
 * PublishException extends ServerException and carries a numeric error code, and
 * LiveCountLimitException carries a live id.
 */
package io.privobex.android.sdk.streaming.error;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Locale;

public interface StreamException {
	class InternalException extends Exception {
		public InternalException() {
			super();
		}
		public InternalException(String detailMessage) {
			super(detailMessage);
		}
		public InternalException(Throwable throwable) { super(throwable); }
	}

	/**
	 * Subclasses java.lang.InterruptedException, so a catch for that type also catches this one.
	 */
	class InterruptedException extends java.lang.InterruptedException {}

	class LiveCountLimitException extends Exception {
		private String mLiveId;
		public LiveCountLimitException(String liveId){
			mLiveId = liveId;
		}
		public String getLiveId() {
			return mLiveId;
		}
	}

	class EventExpiredException extends Exception {
	}
	class UnauthorizedException extends GeneralSecurityException {}
	class RequestRejectedException extends Exception {
		public RequestRejectedException(Throwable cause) {
			super(cause);
		}
	}
	class StreamOccupiedException extends Exception {}
	class NotFoundException extends Exception {}

	class UnavailableException extends Exception {}

	class NetworkException extends IOException {
		public NetworkException(Throwable cause) {
			super(cause);
		}
	}

	class ServerException extends Exception {
		public ServerException(int httpStatusCode) {
			// Locale.ENGLISH keeps the digits ASCII on any device locale, e.g. 503 gives "HTTP
			// status code: 503".
			super(String.format(Locale.ENGLISH, "HTTP status code: %d", httpStatusCode));
		}
		public ServerException(String message) {
			super(message);
		}
	}

	class PublishException extends ServerException {
		private final int mErrorCode;
		public PublishException(int errorCode) {
			// The code appears both in the message and through getErrorCode, e.g. 7 gives "Publish
			// error: 7" and getErrorCode() returns 7.
			super("Publish error: " + errorCode);
			mErrorCode = errorCode;
		}
		public int getErrorCode() {
			return mErrorCode;
		}
	}
}

/*
 * Holds three checked exceptions for a failed prepare, each built only from the underlying cause.
 * The interface has no methods and serves as a namespace.
 */
package io.privobex.android.sdk.streaming.error;

/**
 * Groups the errors of StreamManager.prepare as nested classes, so callers name and catch them as
 * PrepareException.X.
 */
public interface PrepareException {
	/**
	 * prepare was called in a wrong state or with a wrong argument.
	 */
	class RequestRejectedException extends Exception {
		/**
		 * With only a cause given, the message becomes the cause's toString, or null for a null
		 * cause.
		 */
		public RequestRejectedException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * The camera settings could not be made, e.g. the chosen camera is not there.
	 */
	class CameraInitFailException extends Exception {
		public CameraInitFailException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * The screencast settings could not be made, e.g. there is no media projection.
	 */
	class ScreenCaptureInitFailException extends Exception {
		public ScreenCaptureInitFailException(Throwable cause) {
			super(cause);
		}
	}
}

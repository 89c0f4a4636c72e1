/*
 * Reports errors, exceptions and progress. ErrorDispatcher is a Runnable that delivers its
 * exception only through onException, never onError, and does nothing for a null listener.
 */
package io.privobex.android.sdk.streaming.proguard;

public interface ErrorListener {
    void onError(Exception e, String description);
    void onException(Exception e);
    void onProgress(int percentComplete);

    class ErrorDispatcher implements Runnable {
        public ErrorListener errorListener;
        public Exception exception;

        public ErrorDispatcher(ErrorListener errorListener, Exception exception) {
            this.errorListener = errorListener;
            this.exception = exception;
        }

        @Override
        public void run() {
            if (errorListener != null) {
                errorListener.onException(exception);
            }
        }
    }
}

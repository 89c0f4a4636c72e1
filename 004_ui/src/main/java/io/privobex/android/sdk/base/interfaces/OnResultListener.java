/*
 * A pair of callbacks for an operation: onSuccess with its result or onFailure with its error.
 */
package io.privobex.android.sdk.base.interfaces;

/**
 * Receives the result of an operation, or the error that stopped it.
 *
 * @param <R> the result
 * @param <E> the error
 */
public interface OnResultListener<R, E> {
    void onSuccess(R result);

    void onFailure(E error);
}

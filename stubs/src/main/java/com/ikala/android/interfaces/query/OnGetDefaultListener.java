/*
 * Stand-in for the maker's interfaces library (com.ikala.android.interfaces), which is not
 * served: only the members the SDK calls, in the shape that the SDK's overrides give them.
 */
package com.ikala.android.interfaces.query;

import com.ikala.android.interfaces.error.ErrorObject;

/**
 * Gets a default result (of type T) at once, then the real result or an error (of type E).
 */
public interface OnGetDefaultListener<T, E extends ErrorObject> {
    void onGetDefaultResult(Object result);

    void onGetResult(Object result);

    void onError(ErrorObject error);
}

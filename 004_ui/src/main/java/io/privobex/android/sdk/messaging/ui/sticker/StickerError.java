/*
 * Sticker load error wrapping a numeric code, optional message and cause; the short constructor
 * leaves both null.
 */
package io.privobex.android.sdk.messaging.ui.sticker;

import com.ikala.android.interfaces.error.ErrorObject;

class StickerError extends ErrorObject<Throwable>{

    public StickerError(int errorCode, String message, Throwable throwable) {
        super(errorCode, message, throwable);
    }

    public StickerError(int errorCode) {
        super(errorCode, null, null);
    }
}

/*
 * Receives a sticker's placeholder ImageSpan, its final ImageSpan, or a StickerError.
 */
package io.privobex.android.sdk.messaging.ui.sticker;

import android.text.style.ImageSpan;

import com.ikala.android.interfaces.query.OnGetDefaultListener;

interface StickerLoadCallback extends OnGetDefaultListener<ImageSpan, StickerError> {

}

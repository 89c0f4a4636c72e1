/*
 * Starts loading the sticker image at a URL, reporting through StickerLoadCallback.
 */
package io.privobex.android.sdk.messaging.ui.sticker;

interface StickerLoader {

    void loadSticker(String url, StickerLoadCallback callback);
}

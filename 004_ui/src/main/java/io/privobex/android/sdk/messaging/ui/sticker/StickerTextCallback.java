package io.privobex.android.sdk.messaging.ui.sticker;

/**
 * Receives a message's text as it is to be shown.
 */
interface StickerTextCallback<T> {

    /**
     * @param origin the message's own text
     * @param applied the text to show, with its sticker span if any
     * @param status 1 for plain text or the placeholder, 0 for the loaded sticker
     */
    void onApplied(T origin, CharSequence applied, int status);
}

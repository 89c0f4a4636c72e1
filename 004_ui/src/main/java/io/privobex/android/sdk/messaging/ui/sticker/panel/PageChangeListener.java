/*
 * A single callback carrying the index of the page just selected.
 */
package io.privobex.android.sdk.messaging.ui.sticker.panel;

/**
 * Told which page of a StickerTabContainer is selected.
 */
interface PageChangeListener {
    void onPageSelected(int position);
}

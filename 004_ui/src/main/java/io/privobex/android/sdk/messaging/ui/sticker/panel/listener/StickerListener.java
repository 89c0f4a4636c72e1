/*
 * Callback pair reporting a sticker, by key and position, being selected or deselected.
 */
package io.privobex.android.sdk.messaging.ui.sticker.panel.listener;

public interface StickerListener {
	void onStickerSelected(String key, int pos);

	void onStickerDeselected(String key, int pos);
}

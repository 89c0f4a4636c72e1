/*
 * Entry point that sets a message's text on a TextView, rendering stickers as image spans. One
 * shared instance wraps the Glide loader configured from sticker dimension resources, and each
 * setMessageText call builds a fresh StickerTextApplier around it.
 */
package io.privobex.android.sdk.messaging.ui.sticker;

import android.content.Context;
import android.widget.TextView;

import io.privobex.android.sdk.messaging.Message;
import io.privobex.android.sdk.messaging.ui.R;

public class StickerManager {
    private static StickerManager instance;
    private StickerLoader loader;

    public StickerManager(Context context) {
        // getDimension gives pixels as a float and the cast truncates, e.g. 40.7 becomes 40; the
        // same size is used for width and height.
        int iconSize = (int) context.getResources().getDimension(R.dimen.sticker_icon_size);
        int iconPadding = (int) context.getResources().getDimension(R.dimen.sticker_icon_padding);
        loader = GlideStickerLoader.getInstance(context,
                iconSize,
                iconSize,
                iconPadding
        );
    }

    public static StickerManager getInstance(Context context) {
        if (instance == null) {
            synchronized (StickerManager.class) {
                if (instance == null) {
                    instance = new StickerManager(context);
                }
            }
        }
        return instance;
    }

    public void setMessageText(Message message, TextView textView) {
        StickerTextApplier.create(loader).applyToTextView(message, textView);
    }

    /**
     * Clears only this singleton; the next manager gets the existing loader with its original
     * sizes.
     */
    public static void reset() {
        instance = null;
    }
}

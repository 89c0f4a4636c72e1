/*
 * Holds one sticker set: the icon URL and the map from sticker key to image URL. The map is kept
 * as passed in, not copied. MessagingEndpoint.ChatProfile.getStickerSuite builds one Sticker per
 * set.
 */
package io.privobex.android.sdk.messaging;

import java.util.Map;

/**
 * One sticker set of a chatroom: the set's icon and its stickers. A message whose whole text is
 * a sticker key shows that sticker's image.
 */
public class Sticker {
    /**
     * Sticker key to image URL, in the set's order.
     */
    public Map<String, String> mStickers;
    /**
     * Image URL of the set's icon.
     */
    public String mMainImage;

    public Sticker(String mainImage, Map<String, String> stickers) {
        mMainImage = mainImage;
        mStickers = stickers;
    }
}

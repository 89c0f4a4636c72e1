/*
 * Turns sticker URLs into ImageSpans sized for inline text, downloading images with Glide.
 * loadSticker first checks a cache of soft references keyed by URL and, on a hit, answers with
 * onGetResult alone. On a miss it hands back a shared placeholder span through onGetDefaultResult.
 * It then either reports an error for an empty URL or starts a Glide request whose target builds,
 * caches and delivers the real span. getInstance keeps one shared loader, so icon sizes come from
 * its first call.
 */
package io.privobex.android.sdk.messaging.ui.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import io.privobex.android.sdk.base.internal.Utils;
import io.privobex.android.sdk.messaging.ui.R;

import java.io.IOException;
import java.lang.ref.SoftReference;

class GlideStickerLoader implements StickerLoader {
    private Context appContext;
    /**
     * Soft references let the runtime drop cached spans under memory pressure; a cleared entry is
     * treated as a miss and the image is requested again.
     */
    private final SimpleArrayMap<String, SoftReference<ImageSpan>> spanCache = new SimpleArrayMap<>();

    /**
     * Placeholder span, built once on the first cache miss and reused for every later miss.
     */
    private ImageSpan defaultSpan;
    private int iconWidth;
    private int iconHeight;
    private int iconPadding;
    private static GlideStickerLoader instance;

    public GlideStickerLoader(Context context, int iconWidth, int iconHeight, int iconPadding) {
        this.iconWidth = iconWidth;
        this.iconHeight = iconHeight;
        this.iconPadding = iconPadding;
        this.appContext = context.getApplicationContext();
    }

    /**
     * Later calls return the first instance and ignore their context and size arguments.
     */
    public static StickerLoader getInstance(Context context, int iconWidth, int iconHeight, int iconPadding) {
        if (instance == null) {
            synchronized (GlideStickerLoader.class) {
                if (instance == null) {
                    instance = new GlideStickerLoader(context, iconWidth, iconHeight, iconPadding);
                }
            }
        }
        return instance;
    }

    @Override
    public void loadSticker(final String url, @NonNull final StickerLoadCallback callback) {
        SoftReference<ImageSpan> spanRef = spanCache.get(url);
        if (spanRef != null) {
            ImageSpan span = spanRef.get();
            if (span != null) {
                callback.onGetResult(span);
                return;
            }
        }

        final Context context = instance.appContext;
        if (defaultSpan == null) {
            Drawable defaultDrawable = loadDrawable(context, R.drawable.sticker_default);
            defaultSpan = createImageSpan(defaultDrawable, iconWidth, iconHeight, iconPadding);
        }
        // The placeholder is sent before any error or download, so callers can show something
        // right away and may get a second callback later.
        callback.onGetDefaultResult(defaultSpan);

        if (TextUtils.isEmpty(url)) {
            // Error code 2 marks a missing URL; no request is made.
            callback.onError(new StickerError(2));
            return;
        }
        // The target asks Glide for a bitmap of iconWidth by iconHeight pixels.
        final Target<Bitmap> target = new SimpleTarget<Bitmap>(iconWidth, iconHeight) {

            @Override
            public void onResourceReady(final Bitmap bitmap, Transition<? super Bitmap> transition) {
                Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                ImageSpan span = createImageSpan(drawable, iconWidth, iconHeight, iconPadding);
                GlideStickerLoader.this.spanCache.put(url, new SoftReference<>(span));
                callback.onGetResult(span);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                // Download failures carry code 1 with an IOException as the cause.
                callback.onError(new StickerError(
                        1, null, new IOException()));
            }
        };

        requestImage(context, target, url, R.drawable.sticker_default);
    }

    /**
     * Bounds are set only when both width and height are positive; otherwise the drawable keeps
     * the bounds it already has.
     */
    private ImageSpan createImageSpan(@NonNull Drawable drawable, final int width,
            final int height, final int padding) {
        if (width > 0 && height > 0) {
            drawable.setBounds(0, 0, width, height);
        }
        return new StickerImageSpan(drawable, ImageSpan.ALIGN_BOTTOM, padding);
    }

    private Drawable loadDrawable(@NonNull Context context, @DrawableRes int resId) {
        // A resId of -1 means no placeholder and yields null.
        Drawable icon = resId == -1 ? null : ContextCompat.getDrawable(context, resId);
        if (icon == null) {
            return null;
        }
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        return icon;
    }

    private static void requestImage(@NonNull Context context, @NonNull Target<Bitmap> target,
            String url, int defaultRes) {
        if (context == null || target == null) {
            return;
        }

        RequestBuilder<Bitmap> builder = Glide
                .with(context)
                .asBitmap();

        // A non-empty URL is loaded through Utils.getGlideUrl; with no URL the resource defaultRes
        // is used if positive, and with neither nothing is requested.
        if (url != null && !TextUtils.isEmpty(url)) {
            builder.load(Utils.getGlideUrl(url));
        } else if (defaultRes > 0) {
            builder.load(defaultRes);
        }
        else {
            return;
        }

        builder.into(target);
    }
}

/*
 * Builds the displayed text for a message: plain text passes straight through, while a sticker
 * message gets its whole text covered by an image span from the loader. Results go to a
 * StickerTextCallback with status 0 for the downloaded sticker and 1 for the placeholder or plain
 * text. For a sticker not in cache the callback can fire twice, first with the placeholder and
 * later with the real image.
 */
package io.privobex.android.sdk.messaging.ui.sticker;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.ikala.android.interfaces.error.ErrorObject;

import io.privobex.android.sdk.messaging.Message;
import io.privobex.android.sdk.messaging.ui.R;

class StickerTextApplier {

    public static StickerTextApplier create(StickerLoader loader) {
        return new StickerTextApplier(loader);
    }

    private StickerLoader loader;

    public StickerTextApplier(StickerLoader loader) {
        this.loader = loader;
    }

    public <T extends Message> void apply(final T message,
            final StickerTextCallback callback) {
        final CharSequence text = message.getText();
        // Copies the text into a plain String so the builder starts with no spans from the
        // message.
        final String copyText = text.subSequence(0, text.length()).toString();
        final SpannableStringBuilder builder = new SpannableStringBuilder(copyText);

        // Without a callback there is nowhere to deliver a result, so no sticker is loaded.
        if (callback == null) {
            return;
        }

        if (message.isSticker()) {
            applySticker(text, callback, builder, message.getStickerUrl());
        } else {
            callback.onApplied(text, copyText, 1);
        }
    }

    public void applyToTextView(final Message message, final TextView textView) {
        if (textView == null) {
            return;
        }

        // A sticker that arrives once the view shows another message is not put on it.
        textView.setTag(R.id.message, message);
        apply(message, new StickerTextCallback<CharSequence>() {
            @Override
            public void onApplied(CharSequence origin, CharSequence applied, int status) {
                // Identity comparison: the text is set only if the view's tag is still this exact
                // message object.
                if (textView.getTag(R.id.message) == message) {
                    textView.setText(applied);
                }
            }
        });
    }

    private <T extends CharSequence> void applySticker(final T text,
            final StickerTextCallback callback,
            final SpannableStringBuilder builder,
            final String url) {
        // Spans cover the full text, from 0 to its length; a five-character text gets a span over
        // 0 to 5.
        final int length = text.length();
        loader.loadSticker(url, new StickerLoadCallback() {

            public void applyResultSpan(final ImageSpan span) {
                // The same builder is reused for placeholder and result, so both calls hand back
                // the one builder object.
                builder.setSpan(span, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                callback.onApplied(text, builder, 0);
            }

            public void applyDefaultSpan(final ImageSpan span) {
                builder.setSpan(span, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                callback.onApplied(text, builder, 1);
            }

            public void onStickerError(StickerError errorObject) {

            }

            @Override
            public void onGetDefaultResult(Object obj) {
                applyDefaultSpan((ImageSpan) obj);
            }

            @Override
            public void onError(ErrorObject object) {
                onStickerError((StickerError) object);
            }

            @Override
            public void onGetResult(Object obj) {
                applyResultSpan((ImageSpan) obj);
            }
        });

    }
}

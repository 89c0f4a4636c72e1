/*
 * Gathers Glide setup, image URLs that carry the SDK user agent, and an Executor that hands work
 * to a Handler's thread. configGlide takes effect only if it runs before Glide's first view load,
 * and getGlideUrl makes image requests send the same user agent as the chat socket.
 */
package io.privobex.android.sdk.base.internal;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.target.ViewTarget;

import java.util.concurrent.Executor;

public final class Utils {

    private Utils() {
    }

    /**
     * Makes Glide keep its requests under its own view tag id, so the tags that an app sets on
     * the views Glide loads into stay theirs. An app that has set its own tag id, or has already
     * loaded into views, keeps its setting.
     */
    public static void configGlide() {
        try {
            ViewTarget.setTagId(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        } catch (IllegalArgumentException e) {
            // Glide takes the tag id only once and only before its first view request.
        }
    }

    /**
     * The URL of an image, requested with the SDK's user agent.
     */
    @NonNull
    public static GlideUrl getGlideUrl(@NonNull String url) {
        return new GlideUrl(url, new LazyHeaders.Builder()
                .setHeader("User-Agent", Configuration.USER_AGENT)
                .build());
    }

    /**
     * Runs each task on the thread of the given handler.
     */
    public static class HandlerThreadExecutor implements Executor {
        private final Handler handler;

        public HandlerThreadExecutor(@NonNull Handler handler) {
            this.handler = handler;
        }

        @Override
        public void execute(@NonNull Runnable command) {
            // post() queues the task behind whatever is already on the handler's looper, so the
            // task never runs inline, even when execute is called on that thread.
            handler.post(command);
        }
    }
}

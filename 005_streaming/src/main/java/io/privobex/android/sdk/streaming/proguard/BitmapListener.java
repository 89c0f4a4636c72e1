/*
 * Receives a bitmap; BitmapDispatcher wraps a listener and a bitmap as a Runnable so the callback
 * can run later, and skips it when the listener is null.
 */
package io.privobex.android.sdk.streaming.proguard;

import android.graphics.Bitmap;

public interface BitmapListener {
    void onBitmap(Bitmap bitmap);

    class BitmapDispatcher implements Runnable {

        public BitmapListener bitmapListener;

        public Bitmap bitmap;

        public BitmapDispatcher(BitmapListener bitmapListener, Bitmap bitmap) {
            this.bitmapListener = bitmapListener;
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            if (bitmapListener != null) {
                bitmapListener.onBitmap(bitmap);
            }
        }
    }
}

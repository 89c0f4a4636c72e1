/*
 * Base render hooks that do nothing except onInit, which calls GlUtil.prepare; a subclass
 * overriding onInit must call super to keep that step.
 */
package io.privobex.android.sdk.streaming.proguard;

import java.nio.FloatBuffer;

public class FilterRenderer {
    public void onInit(int frameWidth, int frameHeight) {
        GlUtil.prepare();
    }

    public void onTextureBound(int mainTarget) {
        // empty
    }

    public void onDraw(int cameraTextureId, int frameBufferName
            , FloatBuffer frameTextureBuffer, FloatBuffer textureBuffer) {
        // empty
    }

    public void onDestroy() {
        // empty
    }
}

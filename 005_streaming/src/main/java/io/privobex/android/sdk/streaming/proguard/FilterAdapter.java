/*
 * Lets a BaseImageFilter run where a FilterRenderer is expected. Each lifecycle call runs the base
 * step first, so GlUtil.prepare runs before the filter's own init, then forwards. onDraw passes
 * the filter only the texture id and framebuffer name, not the two coordinate buffers.
 */
package io.privobex.android.sdk.streaming.proguard;

import io.privobex.android.sdk.streaming.BaseImageFilter;

import java.nio.FloatBuffer;

public class FilterAdapter<T extends BaseImageFilter> extends FilterRenderer {
    public T baseImageFilter;

    public FilterAdapter(T baseImageFilter) {
        super();
        this.baseImageFilter = baseImageFilter;
    }

    @Override
    public void onInit(int frameWidth, int frameHeight) {
        super.onInit(frameWidth, frameHeight);
        baseImageFilter.onInit(frameWidth, frameHeight);
    }

    @Override
    public void onDraw(int cameraTextureId
            , int frameBufferName, FloatBuffer frameTextureBuffer, FloatBuffer textureBuffer) {
        super.onDraw(cameraTextureId, frameBufferName, frameTextureBuffer, textureBuffer);
        baseImageFilter.onDraw(cameraTextureId, frameBufferName);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        baseImageFilter.onDestroy();
    }
}

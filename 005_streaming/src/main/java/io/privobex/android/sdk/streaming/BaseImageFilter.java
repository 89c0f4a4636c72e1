package io.privobex.android.sdk.streaming;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * BaseImageFilter is a basic image filter class which would be triggered in GLThread. Developers
 * can override onDraw(int imageTexture, int targetFrameBuffer) to apply image filter.
 */
public class BaseImageFilter {
    private static final int BYTES_PER_SHORT = 2;
    private static final int BYTES_PER_FLOAT = 4;
    public static final int COORDS_PER_VERTEX = 2;
    public static final int TEXTURE_COORDS_PER_VERTEX = 2;
    public int mWidth;
    public int mHeight;
    public FloatBuffer mShapeCoordinate;
    public FloatBuffer mTextureCoordinate;
    public ShortBuffer mIndicesOrder;

    /**
     * Two triangles, 0-1-2 and 0-2-3, share the diagonal from vertex 0 to vertex 2 and together
     * cover the whole quad.
     */
    private static final short[] DRAW_ORDER = {0, 1, 2, 0, 2, 3};

    private static final float[] SHAPE_COORDINATE = {
            -1.0f, 1.0f,   // top left
            -1.0f, -1.0f,  // bottom left
            1.0f, -1.0f,   // bottom right
            1.0f, 1.0f,    // top right
    };

    /**
     * Row n here pairs with row n of SHAPE_COORDINATE, so both arrays must keep the same vertex
     * order.
     */
    private static float[] TEXTURE_COORDINATE = {
            0.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
            1.0f, 1.0f,
    };

    private ShortBuffer getIndicesOrder() {
        // Direct, native-order storage lets OpenGL read the data without a copy. For example, 6
        // indices take 6 * 2 = 12 bytes.
        ByteBuffer bb = ByteBuffer.allocateDirect(DRAW_ORDER.length * BYTES_PER_SHORT).order(ByteOrder.nativeOrder());
        ShortBuffer buffer = bb.asShortBuffer();
        buffer.put(DRAW_ORDER);
        // put leaves the position at the end, so rewind it for readers to start at the first
        // element.
        buffer.position(0);
        return buffer;
    }

    private FloatBuffer getShapeCoordinate() {
        ByteBuffer bb = ByteBuffer.allocateDirect(SHAPE_COORDINATE.length * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder());
        FloatBuffer buffer = bb.asFloatBuffer();
        buffer.put(SHAPE_COORDINATE);
        buffer.position(0);
        return buffer;
    }

    private FloatBuffer getTextureCoordinate() {
        ByteBuffer bb = ByteBuffer.allocateDirect(TEXTURE_COORDINATE.length * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder());
        FloatBuffer buffer = bb.asFloatBuffer();
        buffer.put(TEXTURE_COORDINATE);
        buffer.position(0);
        return buffer;
    }

    /**
     * onInit would be triggered in GLThread only one time.
     */
    public void onInit(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
        // These buffers are created only here, so an override of onInit must call super or they
        // stay null.
        mIndicesOrder = getIndicesOrder();
        mShapeCoordinate = getShapeCoordinate();
        mTextureCoordinate = getTextureCoordinate();
    }

    /**
     * onDraw would be triggered in GLThread by every frame.
     */
    public void onDraw(int imageTexture, int targetFrameBuffer) {
    }

    /**
     * onDestroy would be triggered in GLThread only one time when StreamManager's {@link StreamManager#destroy() StreamManager.destroy()} is called.
     */
    public void onDestroy() {
    }
}

/*
 * Holds a single static helper that resets shared OpenGL ES 2.0 bindings, so a filter does not
 * inherit another's state.
 */
package io.privobex.android.sdk.streaming.proguard;

import android.opengl.GLES20;

public class GlUtil {
    /**
     * Puts GL back in the state a filter starts from: the default framebuffer, texture unit 0 and
     * no program, with any error left by earlier calls cleared.
     */
    public static void prepare() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glUseProgram(0);
        // This loops because glGetError reports one error flag per call, and several may be set.
        while (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
            // drain
        }
    }
}

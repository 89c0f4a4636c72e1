/*
 * Plain holder for an EGL display, context, config and surface with their surface and texture
 * sizes; nothing here sets or checks them.
 */
package io.privobex.android.sdk.streaming.proguard;

import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

public class EglState {
    public EGLSurface surface;
    public EGLContext context;
    public EGLConfig config;
    public EGLDisplay display;
    public int surfaceWidth;
    public int surfaceHeight;
    public int textureWidth;
    public int textureHeight;
}

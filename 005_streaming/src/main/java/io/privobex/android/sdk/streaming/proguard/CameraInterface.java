/*
 * Declares no checked exceptions, so results come back only as int or boolean values.
 */
package io.privobex.android.sdk.streaming.proguard;

/**
 * What a CameraController forwards to: the current camera and the flash state, and switching the
 * camera or the flash.
 */
public interface CameraInterface {
    int currentCamera();
    boolean toggleFlash();
    boolean switchCamera();
    boolean isFlashOn();
}

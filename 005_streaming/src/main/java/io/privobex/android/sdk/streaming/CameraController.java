package io.privobex.android.sdk.streaming;

import io.privobex.android.sdk.streaming.proguard.CameraInterface;

/**
 * CameraController is used to control Camera including switching flash or camera
 * and getting the current opened camera type.
 */
public class CameraController {
    /**
     * Every method forwards to this object, and the class keeps no state of its own.
     */
    public CameraInterface cameraInterface;

    public CameraController(CameraInterface cameraInterface) {
        this.cameraInterface = cameraInterface;
    }

    /**
     * Get the current using camera type
     *
     * @return the camera type, CAMERA_FRONT or CAMERA_BACK
     * @see StreamConfig#CAMERA_FRONT
     * @see StreamConfig#CAMERA_BACK
     */
    @StreamConfig.CAMERA_TYPE
    public int currentCamera() {
        // The value is returned unchecked. It is CAMERA_FRONT or CAMERA_BACK only if the delegate
        // returns one of them.
        return cameraInterface.currentCamera();
    }

    /**
     * Check whether current camera support flash and flash is turned on or not.
     *
     * @return true if camera support flash and flash is on, false otherwise.
     */
    public boolean isflashOpening() {
        return cameraInterface.isFlashOn();
    }

    /**
     * Switch the camera
     *
     * @return true if this switching is allowed and successful.
     */
    public boolean switchCamera() {
        return cameraInterface.switchCamera();
    }

    /**
     * Toggle the flash mode, if current camera doesn't support flash there will be no effect.
     *
     * @return true if the current camera opens the flash.
     */
    public boolean toggleFlash() {
        return cameraInterface.toggleFlash();
    }
}

/*
 * Mutable bag of video, audio, screen-projection and camera capture settings that callers fill and
 * other code reads. createDefault sets a few fields and callers supply the rest through setters.
 * Each setter stores its argument as given, with no range or null check, and each getter returns
 * the field unchanged. Fields not set keep Java's defaults: 0, false or null.
 */
package io.privobex.android.sdk.streaming.proguard;

import android.media.projection.MediaProjection;

public class RecordingConfig {
    public int frameSource;
    public int profile;
    /**
     * Null until setOutputSize; width, height and scale are separate fields and are not derived
     * from it.
     */
    public VideoSize outputSize;
    public boolean mirrored;
    public int orientation;
    public int width;
    public int height;
    public float scale;
    public int fps;
    public int iFrameInterval;
    public int bitrate;
    /**
     * enableSound and audioEnabled are independent flags with their own setters, so setting one
     * leaves the other unchanged.
     */
    public boolean enableSound;
    /**
     * samplingRate, bufferSize and audioBitrate stay 0 until set; createDefault does not touch
     * them.
     */
    public int samplingRate;
    public int bufferSize;
    public int audioBitrate;

    public boolean audioEnabled;

    public int dpi;
    /**
     * Held by reference: the setter stores the caller's object and the getter returns that same
     * object.
     */
    public MediaProjection mediaProjection;

    /**
     * The camera facing to open (Camera.CameraInfo.CAMERA_FACING_*), the height the output may
     * not exceed, and the output's width / height when no output size is set.
     */
    public int camera;
    public int maxVideoHeight;
    public float aspectRatio;
    /**
     * Rotation flags of each camera (16, 32, 64, 128 for 0, 90, 180, 270 degrees).
     */
    public int frontCameraOrientation;
    public int backCameraOrientation;
    /**
     * frontCameraOrientation, backCameraOrientation and fitAllCamera have setters but no getters
     * here; as public fields they can be read directly.
     */
    public boolean fitAllCamera;

    /**
     * Sets only the frame source, profile, dpi, fps and the enableSound flag. Width, height,
     * bitrate, scale, output size, projection and audio values stay unset for the caller to fill
     * in. audioEnabled is a separate flag from enableSound.
     */
    public static RecordingConfig createDefault() {
        RecordingConfig config = new RecordingConfig();
        config.setFrameSource(1);
        config.setProfile(2);
        config.setDpi(20);
        // After createDefault only these five fields differ from Java defaults, so getBitrate()
        // and getWidth() return 0 and getOutputSize() returns null until set.
        config.setFps(5);
        config.setEnableSound(false);
        return config;
    }

    /**
     * No checking happens here: setFps(0) or setBitrate(-1) are stored as they are.
     */
    public void setFrameSource(int frameSource) {
        this.frameSource = frameSource;
    }

    public void setAudioBitrate(int audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public void setSamplingRate(int samplingRate) {
        this.samplingRate = samplingRate;
    }

    public void setProfile(int profile) {
        this.profile = profile;
    }

    public void setEnableSound(boolean enableSound) {
        this.enableSound = enableSound;
    }

    public void setOutputSize(VideoSize outputSize) {
        this.outputSize = outputSize;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setIFrameInterval(int iFrameInterval) {
        this.iFrameInterval = iFrameInterval;
    }

    public int getDpi() {
        return dpi;
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getFps() {
        return fps;
    }

    public int getHeight() {
        return height;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getIFrameInterval() {
        return iFrameInterval;
    }

    public VideoSize getOutputSize() {
        return outputSize;
    }

    public float getScale() {
        return scale;
    }

    public int getWidth() {
        return width;
    }

    public boolean getAudioEnabled() {
        return audioEnabled;
    }

    public int getFrameSource() {
        return frameSource;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public int getSamplingRate() {
        return samplingRate;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int getProfile() {
        return profile;
    }

    public boolean getMirrored() {
        return mirrored;
    }

    public MediaProjection getMediaProjection() {
        return mediaProjection;
    }

    public int getOrientation() {
        return orientation;
    }

    public boolean getEnableSound() {
        return enableSound;
    }

    public void setCamera(int camera) {
        this.camera = camera;
    }

    public int getCamera() {
        return camera;
    }

    public void setMaxVideoHeight(int maxVideoHeight) {
        this.maxVideoHeight = maxVideoHeight;
    }

    public int getMaxVideoHeight() {
        return maxVideoHeight;
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public void setFrontCameraOrientation(int frontCameraOrientation) {
        this.frontCameraOrientation = frontCameraOrientation;
    }

    public void setBackCameraOrientation(int backCameraOrientation) {
        this.backCameraOrientation = backCameraOrientation;
    }

    public void setFitAllCamera(boolean fitAllCamera) {
        this.fitAllCamera = fitAllCamera;
    }
}

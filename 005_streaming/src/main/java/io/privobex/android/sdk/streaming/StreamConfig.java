package io.privobex.android.sdk.streaming;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * StreamConfig defines the properties of the streaming.
 * Following is the general understanding of how the video is encoded and what factor could effect the result.
 * <br>- First, the original input raw image which is the original video data that is recorded in the hardware.
 * <br>- Second, the size that output want.
 * <br>- Third, the specific fps that you want to set. The maximum is 30 but up to the hardware.
 */
public class StreamConfig {
    /**
     * The camera type used for streaming, either {@link #CAMERA_BACK} or {@link #CAMERA_FRONT}.
     * <br>ex:<br>
     * <pre class="prettyprint">
     * new StreamConfig.Builder().camera(StreamConfig.CAMERA_FRONT);
     * </pre>
     */
    @Retention(RetentionPolicy.CLASS)
    @IntDef({CAMERA_BACK, CAMERA_FRONT})
    public @interface CAMERA_TYPE {
    }

    /**
     * This is for demonstrating the camera that this app is using back camera. Back Camera is the default of the Builder.
     */
    public static final int CAMERA_BACK = 0;

    /**
     * This is for demonstrating the camera that this app is using front camera.
     */
    public static final int CAMERA_FRONT = 1;

    /**
     * The camera type used for streaming.
     */
    @CAMERA_TYPE
    public int camera;

    /**
     * The output resolution of the video, this is the final video want. <br>
     * Set both the output width and height by {@link Builder#videoResolution(int, int)}.
     */
    public int outputWidth;
    public int outputHeight;

    /**
     * The max video height that could output.
     * Default max video height is 720.
     */
    public int maxVideoHeight;

    /**
     * For the incoming raw data, do you want to fit all the data into the output size or crop the data to fit the output size?
     * True would show the complete picture and false would fill the screen with the camera data.
     * <br>true for default.
     */
    public boolean fitAllCamera = true;

    /**
     * Please be noted that the front camera preview and output image is flipped by default, which is used as mirror image. <br>
     * <br>If you want to have the same preview and output, set this as false otherwise true.<br>
     */
    public boolean frontCameraFlipHorizontally;

    /**
     * Set up the max FPS that could output.
     * should be 20 or 30.
     * Default FPS is 30.
     */
    public int fps;

    /**
     * Set up the max bitrate that could output.
     * Default maxBitrate is null.
     */
    public Integer maxBitrate;

    /**
     * Values are copied as given, because the checks live only in the Builder setters.
     */
    private StreamConfig(int outputWidth, int outputHeight, boolean fitAllCamera, int maxVideoHeight, @CAMERA_TYPE int camera, boolean frontCameraFlipHorizontally, int fps, Integer maxBitrate) {
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        // This overwrites the field initializer, so the builder's value decides, and it is true by
        // default.
        this.fitAllCamera = fitAllCamera;
        this.maxVideoHeight = maxVideoHeight;
        this.camera = camera;
        this.frontCameraFlipHorizontally = frontCameraFlipHorizontally;
        this.fps = fps;
        this.maxBitrate = maxBitrate;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    @CAMERA_TYPE
    public int getCamera() {
        return camera;
    }

    public int getMaxVideoHeight() {
        return maxVideoHeight;
    }

    public boolean getFitAllCamera() {
        return fitAllCamera;
    }

    public boolean getFrontCameraFlipHorizontally() {
        return frontCameraFlipHorizontally;
    }

    public int getFps() {
        return fps;
    }

    public Integer getMaxBitrate() {
        return maxBitrate;
    }

    public static class Builder {
        /**
         * Left at 0 unless videoResolution is called, and build passes them on unchecked.
         */
        public int width;
        public int height;
        public boolean fitAllCamera = true;
        public int maxVideoHeight = 720;
        /**
         * Defaults to 0, which is CAMERA_BACK.
         */
        @CAMERA_TYPE
        public int camera;
        public boolean frontCameraFlipHorizontally = true;
        public int fps = 30;
        public Integer maxBitrate;

        public Builder videoResolution(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /**
         * Set fit to all the data streaming from camera, default is true.
         * <br>if true, output size should less than or equal than the ratio of preview view size.
         *
         * @param fitAllCamera if true, preview would fit all data, otherwise crop the outside data streaming from camera.
         */
        public Builder fitAllCamera(boolean fitAllCamera) {
            this.fitAllCamera = fitAllCamera;
            return this;
        }

        @Deprecated
        public Builder highestResolution(Resolution highestResolution) {
            // This skips the 240 minimum of maxVideoHeight, but every Resolution height is at
            // least 360, so the floor still holds. A null argument throws NullPointerException.
            maxVideoHeight = highestResolution.getSize().getHeight();
            return this;
        }

        /**
         * Set up the max height that could output, default value is 720.
         *
         * @throws IllegalArgumentException if the height is less than 240
         */
        public Builder maxVideoHeight(int maxVideoHeight) throws IllegalArgumentException {
            // A rejected value leaves the previous height in place, which is 720 by default.
            if (maxVideoHeight < 240) {
                throw new IllegalArgumentException(String.format("the height: %d should be greater than or equal 240", maxVideoHeight));
            }
            this.maxVideoHeight = maxVideoHeight;
            return this;
        }

        /**
         * Set the camera type used for streaming.
         *
         * @param camera the camera type.
         */
        public Builder camera(@CAMERA_TYPE int camera) {
            this.camera = camera;
            return this;
        }

        /**
         * Please be noted that the front camera preview and output image is flipped by default, which is used as mirror image.<br>
         *
         * @param flip true if you want to flip horizontally.
         */
        public Builder frontCameraFlipHorizontally(boolean flip) {
            this.frontCameraFlipHorizontally = flip;
            return this;
        }

        /**
         * Set up the fps that could output, only 20 or 30 is valid.
         * @throws IllegalArgumentException if fps is neither 20 nor 30
         */
        public Builder fps(int fps) throws IllegalArgumentException {
            // Any other value throws and leaves fps at its previous value, which is 30 by default.
            if (fps != 30 && fps != 20)
                throw new IllegalArgumentException("FPS is invalid, this value should be 20 or 30");

            this.fps = fps;
            return this;
        }

        /**
         * Set up the max bitrate that could output.
         * @throws IllegalArgumentException if maxBitrate is less than 100000
         */
        public Builder maxBitrate(Integer maxBitrate) throws IllegalArgumentException {
            // Unboxing a null argument throws NullPointerException here, not
            // IllegalArgumentException. If this setter is never called, maxBitrate stays null.
            if (maxBitrate >= 100000) {
                this.maxBitrate = maxBitrate;
                return this;
            } else {
                throw new IllegalArgumentException("max bitrate is invalid, should be >= 100000");
            }
        }

        /**
         * Each call returns a new config, so the builder can be reused.
         */
        public StreamConfig build() {
            return new StreamConfig(width, height, fitAllCamera, maxVideoHeight, camera, frontCameraFlipHorizontally, fps, maxBitrate);
        }
    }
}

/*
 * Adjusts an encoder bitrate in steps on a timed loop. start posts a tick after 3 s. Each tick
 * reads the drop ratio and bitrates from a BitrateSource, updates a streak counter, may set a new
 * bitrate and posts the next tick. stop clears the counter and every pending tick.
 */
package io.privobex.android.sdk.streaming.proguard;

import android.os.Handler;
import android.os.Message;

public class BitrateController {
    /**
     * AdjustHandler uses Handler's no-argument constructor, so ticks run on the looper of the
     * thread that builds the controller.
     */
    public Handler handler;

    public BitrateController(BitrateSource bitrateSource, int minBitrate, int maxBitrate) {
        this.handler = new AdjustHandler(bitrateSource, minBitrate, maxBitrate);
    }

    public void start() {
        handler.sendEmptyMessageDelayed(0, AdjustHandler.INTERVAL);
    }

    public void stop() {
        handler.sendEmptyMessage(1);
    }

    public static class AdjustHandler extends Handler {

        private static final float MAX_DROP_RATIO = 0.3F;
        private static final float MIN_DROP_RATIO = 0.05F;
        private static final int INTERVAL = 3000;
        private static final float TOLERANCE = 0.05F;

        private static final int INC_STEP = 200 * 1024;
        private static final int DEC_STEP = 500 * 1024;

        public int state;

        public int minBitrate;
        public int maxBitrate;
        public BitrateSource source;

        public AdjustHandler(BitrateSource source, int minBitrate, int maxBitrate) {
            this.source = source;
            this.minBitrate = minBitrate;
            this.maxBitrate = maxBitrate;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    adjust();
                    sendEmptyMessageDelayed(0
                            , tryAdjustBitrate() ? INTERVAL * 2 : INTERVAL);
                    break;
                case 1:
                    state = 0;
                    // Dropping every queued message ends the loop; start must be called again to
                    // resume.
                    removeCallbacksAndMessages(null);
                    break;
                default:
                    // empty
                    break;
            }
        }

        /**
         * state counts bad ticks (drop ratio at least 0.3) as negative and good ticks (drop at
         * most 0.05 with bitrate near target) as positive. A tick of the other kind resets the
         * streak to 0 first, so from 4 a bad tick gives min(3, 0) = 0, and a middling tick gives
         * 0.
         */
        public final void adjust() {
            float dropRatio = source.getDropRatio();
            if (dropRatio >= MAX_DROP_RATIO) {
                state = Math.min(state - 1, 0);
            } else if (dropRatio <= MIN_DROP_RATIO
                    && isWithinTolerance(source.getCurrentBitrate(), source.getTargetBitrate())) {
                state = Math.max(state + 1, 0);
            } else {
                state = 0;
            }
        }

        public final boolean isWithinTolerance(int real, int target) {
            // Gap relative to real: real 1,000,000 and target 1,040,000 gives 0.04, which is
            // within tolerance; a real of 0 yields infinity or NaN, which never is.
            return Math.abs((real - target) / (float) real) < TOLERANCE;
        }

        public final boolean tryAdjustBitrate() {
            // Acts only after 3 bad ticks in a row (0, -1, -2, -3) or 10 good ones. For example,
            // 2,048,000 with a minimum of 1,024,000 drops by 512,000 to 1,536,000. Past either
            // threshold state resets to 0, even when the bitrate already sits at its limit.
            if (-3 < state && state < 10) {
                return false;
            }
            int currentBitrate = source.getCurrentBitrate();
            if (state <= -3 && currentBitrate > minBitrate) {
                source.setBitrate(Math.max(currentBitrate - DEC_STEP, minBitrate));
                state = 0;
                return true;
            } else if (state >= 10 && currentBitrate < maxBitrate) {
                source.setBitrate(Math.min(currentBitrate + INC_STEP, maxBitrate));
                state = 0;
                return true;
            } else {
                state = 0;
                return false;
            }
        }
    }
}

/*
 * Holds the settings for a media playback notification: action names, which of them show in the
 * compact view, drawable resource IDs, a large icon, a color, a target class name and a
 * notification channel. Instances come either from Builder.build(), which first checks the action
 * rules in validate(), or from a Parcel through CREATOR. The channel is kept only on Oreo and
 * later, and the field constructor, the Parcel constructor and writeToParcel all use the same
 * version check, so what is written and read stays aligned. Getters return the stored objects
 * directly.
 */
package io.privobex.android.sdk.media.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class NotificationOptions implements Parcelable {

    /**
     * Action names in display order; compatActionIndices point into this list by position.
     */
    private List<String> actions;
    private int[] compatActionIndices;

    private int pauseDrawableResId;
    private int playDrawableResId;
    private int skipPrevDrawableResId;
    private int skipNextDrawableResId;
    private int clearDrawableResId;
    private int smallIconResId;

    private Bitmap largeIcon;
    private int color;

    private String targetClassName;
    private NotificationChannel channel;

    @Retention(RetentionPolicy.CLASS)
    public @interface NOTIFICATION_ACTIONS {}

    /**
     * Reached only from Builder.build(), after validate() has passed.
     */
    private NotificationOptions(List<String> actions,
                          int[] compatActionIndices,
                          int pauseDrawableResId,
                          int playDrawableResId,
                          int skipPrevDrawableResId,
                          int skipNextDrawableResId,
                          int clearDrawableResId,
                          int smallIconResId,
                          Bitmap largeIcon,
                          int color,
                          String targetClassName,
                          NotificationChannel channel) {
        this.actions = actions;
        this.compatActionIndices = compatActionIndices;
        this.pauseDrawableResId = pauseDrawableResId;
        this.playDrawableResId = playDrawableResId;
        this.skipPrevDrawableResId = skipPrevDrawableResId;
        this.skipNextDrawableResId = skipNextDrawableResId;
        this.clearDrawableResId = clearDrawableResId;
        this.smallIconResId = smallIconResId;
        this.largeIcon = largeIcon;
        this.color = color;
        this.targetClassName = targetClassName;
        // NotificationChannel exists only from API 26, so on older versions the channel is dropped
        // and the field stays null.
        if(BuildVersionCheck.isAtLeastOreo()) {
            this.channel = channel;
        }
    }

    /**
     * Must read in exactly the order writeToParcel writes; swapping two readInt calls would
     * silently swap two drawable IDs, since nothing in the Parcel labels the values.
     */
    protected NotificationOptions(Parcel in) {
        actions = in.createStringArrayList();
        compatActionIndices = in.createIntArray();
        pauseDrawableResId = in.readInt();
        playDrawableResId = in.readInt();
        skipPrevDrawableResId = in.readInt();
        skipNextDrawableResId = in.readInt();
        clearDrawableResId = in.readInt();
        smallIconResId = in.readInt();
        largeIcon = in.readParcelable(Bitmap.class.getClassLoader());
        color = in.readInt();
        targetClassName = in.readString();
        // Reads the channel only when the same version check made the writer include it, keeping
        // the remaining reads in step.
        if(BuildVersionCheck.isAtLeastOreo()) {
            channel = in.readParcelable(NotificationChannel.class.getClassLoader());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(actions);
        dest.writeIntArray(compatActionIndices);
        dest.writeInt(pauseDrawableResId);
        dest.writeInt(playDrawableResId);
        dest.writeInt(skipPrevDrawableResId);
        dest.writeInt(skipNextDrawableResId);
        dest.writeInt(clearDrawableResId);
        dest.writeInt(smallIconResId);
        // A null largeIcon is written as a null marker, and readParcelable turns it back into
        // null.
        dest.writeParcelable(largeIcon, flags);
        dest.writeInt(color);
        dest.writeString(targetClassName);
        if(BuildVersionCheck.isAtLeastOreo()) {
            dest.writeParcelable(channel, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NotificationOptions> CREATOR = new Creator<NotificationOptions>() {
        @Override
        public NotificationOptions createFromParcel(Parcel in) {
            return new NotificationOptions(in);
        }

        @Override
        public NotificationOptions[] newArray(int size) {
            return new NotificationOptions[size];
        }
    };

    /**
     * Returns the list the Builder was given, with no copy, so changes made by the caller show up
     * in these options.
     */
    public List<String> getActions() {
        return actions;
    }

    public int[] getCompatActionIndices() {
        return compatActionIndices;
    }

    public int getPauseDrawableResId() {
        return pauseDrawableResId;
    }

    public @DrawableRes
    int getPlayDrawableResId() {
        return playDrawableResId;
    }

    public int getSkipPrevDrawableResId() {
        return skipPrevDrawableResId;
    }

    public int getSkipNextDrawableResId() {
        return skipNextDrawableResId;
    }

    public int getClearDrawableResId() {
        return clearDrawableResId;
    }

    public int getSmallIconResId() {
        return smallIconResId;
    }

    public Bitmap getLargeIcon() {
        return largeIcon;
    }

    public @ColorInt int getColor() {
        return color;
    }

    public String getTargetClassName() {
        return targetClassName;
    }

    public NotificationChannel getChannel() { return channel; }

    /**
     * Any value never set stays at its default: 0 for resource IDs and color, null for actions,
     * icon and class name, and the default channel for channel.
     */
    public static class Builder {
        private static final String DEFAULT_CHANNEL_ID = "PrivobexPlayer";
        private static final String DEFAULT_CHANNEL_NAME = "Player";

        private List<String> actions;
        private int[] compatActionIndices;

        private int pauseDrawableResId;
        private int playDrawableResId;
        private int skipPrevDrawableResId;
        private int skipNextDrawableResId;
        private int clearDrawableResId;
        private int smallIconResId;

        private Bitmap largeIcon;
        private int color;

        private String targetClassName;
        /**
         * Created as each Builder is constructed, so a channel is ready before setChannel is
         * called; setChannel(null) leaves the options with no channel.
         */
        private NotificationChannel channel = createDefaultChannel();

        private NotificationChannel createDefaultChannel() {
            if(!BuildVersionCheck.isAtLeastOreo()) {
                return null;
            }
            // Low importance, under a fixed ID and name shared by every Builder that keeps the
            // default.
            return new NotificationChannel(DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        }

        /**
         * @param actions in compat view and expand view.
         * @param compatActionIndices the subset index of actions in compat view. Should be less or equal to three.
         */
        public Builder setActions(List<String> actions, int[] compatActionIndices) {
            this.actions = actions;
            this.compatActionIndices = compatActionIndices;
            return this;
        }

        public Builder setPauseDrawableResId(@DrawableRes int pauseDrawableResId) {
            this.pauseDrawableResId = pauseDrawableResId;
            return this;
        }

        public Builder setPlayDrawableResId(@DrawableRes int playDrawableResId) {
            this.playDrawableResId = playDrawableResId;
            return this;
        }

        public Builder setSkipPrevDrawableResId(@DrawableRes int skipPrevDrawableResId) {
            this.skipPrevDrawableResId = skipPrevDrawableResId;
            return this;
        }

        public Builder setSkipNextDrawableResId(@DrawableRes int skipNextDrawableResId) {
            this.skipNextDrawableResId = skipNextDrawableResId;
            return this;
        }

        public Builder setClearDrawableResId(@DrawableRes int clearDrawableResId) {
            this.clearDrawableResId = clearDrawableResId;
            return this;
        }

        public Builder setSmallIconResId(@DrawableRes int smallIconResId) {
            this.smallIconResId = smallIconResId;
            return this;
        }

        public Builder setLargeIcon(Bitmap largeIcon) {
            this.largeIcon = largeIcon;
            return this;
        }

        public Builder setColor(@ColorInt int color) {
            this.color = color;
            return this;
        }

        public Builder setTargetClassName(String targetClassName) {
            this.targetClassName = targetClassName;
            return this;
        }

        public Builder setChannel(NotificationChannel channel) {
            this.channel = channel;
            return this;
        }

        /**
         * Throws IllegalArgumentException from validate() before any options object is made.
         */
        public NotificationOptions build() throws IllegalArgumentException {
            validate();
            return new NotificationOptions(actions,
                    compatActionIndices,
                    pauseDrawableResId,
                    playDrawableResId,
                    skipPrevDrawableResId,
                    skipNextDrawableResId,
                    clearDrawableResId,
                    smallIconResId,
                    largeIcon,
                    color,
                    targetClassName,
                    channel);
        }

        private void validate() throws IllegalArgumentException {
            // With no actions set, every later check is skipped, even a compatActionIndices value
            // given on its own.
            if(actions == null) {
                return;
            } else if(compatActionIndices == null) {
                throw new IllegalArgumentException("compatActionIndices are not set.");
            } else if(actions.size() > 4) {
                throw new IllegalArgumentException("Actions list size should be less or equal to 4.");
            } else if(compatActionIndices.length > 3) {
                throw new IllegalArgumentException("compatActionIndices should be less or equal to 3.");
            }
            //check the actions map to correct values
            List<String> validActions = new ArrayList<>();
            validActions.add("io.privobex.android.sdk.media.playback");
            validActions.add("io.privobex.android.sdk.media.prev");
            validActions.add("io.privobex.android.sdk.media.next");
            validActions.add("io.privobex.android.sdk.media.clear");
            for(String action : actions) {
                if(!validActions.contains(action)) {
                    throw new IllegalArgumentException("Invalid action: " + action + ".");
                }
            }
            //check compat actions in the action list
            for(int index : compatActionIndices) {
                // Each index must lie inside actions: with actions [playback, next], index 2 fails
                // because 2 >= 2, while indices {0, 1} pass.
                if(index >= actions.size()) {
                    throw new IllegalArgumentException("Invalid compat action index: " + index + ".");
                }
            }
            //check duplication of index
            for(int ptr = 0; ptr < compatActionIndices.length; ++ptr) {
                for(int comparePtr = ptr + 1; comparePtr < compatActionIndices.length; ++comparePtr) {
                    if(compatActionIndices[ptr] == compatActionIndices[comparePtr]) {
                        throw new IllegalArgumentException("Every compat action index should be unique.");
                    }
                }
            }
        }
    }
}

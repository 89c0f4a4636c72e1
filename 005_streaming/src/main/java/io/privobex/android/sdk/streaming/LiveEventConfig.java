package io.privobex.android.sdk.streaming;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * LiveEventConfig is used by StreamManager to create a live event.
 */
public class LiveEventConfig {
    public String title;
    public String synopsis;
    public boolean listed;
    /**
     * Boxed so that null can mean no category was chosen, which is distinct from category 0.
     */
    public Integer category;
    public Resolution highestResolution;
    public Profile profile;
    public boolean vodListed;
    public boolean vodAvailable;
    public boolean vodMerge;
    public boolean dvrEnabled;

    /**
     * Private, so instances come only from Builder.build(). Nothing is validated here, so a null
     * title or synopsis passes straight through.
     */
    private LiveEventConfig(String title, String synopsis, boolean listed, Integer category, Resolution highestResolution, Profile profile, boolean vodListed, boolean vodAvailable, boolean vodMerge, boolean dvrEnabled) {
        this.title = title;
        this.synopsis = synopsis;
        this.listed = listed;
        this.category = category;
        this.highestResolution = highestResolution;
        this.profile = profile;
        this.vodListed = vodListed;
        this.vodAvailable = vodAvailable;
        this.vodMerge = vodMerge;
        this.dvrEnabled = dvrEnabled;
    }

    /**
     * Reference fields are null when the matching builder setter was never called.
     */
    @Nullable
    public String getTitle() {
        return title;
    }

    @Nullable
    public String getSynopsis() {
        return synopsis;
    }

    public boolean getListed() {
        return listed;
    }

    @Nullable
    public Integer getCategory() {
        return category;
    }

    @Nullable
    public Resolution getHighestResolution() {
        return highestResolution;
    }

    @Nullable
    public Profile getProfile() {
        return profile;
    }

    public boolean getVodListed() {
        return vodListed;
    }

    public boolean getVodAvailable() {
        return vodAvailable;
    }

    public boolean getVodMerge() {
        return vodMerge;
    }

    public boolean getDvrEnabled() {
        return dvrEnabled;
    }

    /**
     * Builder is used to build LiveEventConfig
     */
    public static class Builder {
        public String title;
        public String synopsis;
        /**
         * listed defaults to true. Every VOD and DVR flag starts false, and title, synopsis,
         * category, resolution and profile start null.
         */
        public boolean listed = true;
        public Integer category;
        public Resolution resolution = null;
        public Profile profile = null;
        public boolean vodListed = false;
        public boolean vodAvailable = false;
        public boolean vodMerge;
        public boolean dvrEnabled;

        /**
         * Set the title of the live video
         *
         * @param title live event's title
         * @return Builder
         */
        public Builder title(@NonNull String title) {
            // @NonNull is only an annotation, so null is still stored.
            this.title = title;
            return this;
        }

        /**
         * Set the synopsis of the live video
         *
         * @param synopsis live event's synopsis
         * @return Builder
         */
        public Builder synopsis(String synopsis) {
            this.synopsis = synopsis;
            return this;
        }

        /**
         * Set the live video listed in web or not
         *
         * @param listed if true, live is shown in web.
         * @return Builder
         */
        public Builder listed(boolean listed) {
            this.listed = listed;
            return this;
        }

        /**
         * Set the category id that live belongs to
         */
        public Builder category(Integer category) {
            this.category = category;
            return this;
        }

        /**
         * Highest resolution is used to display the picture in lower resolution but let the
         * internal encoder to encode as high as possible.
         *
         * @see Resolution
         */
        @Deprecated
        public Builder highestResolution(Resolution resolution) {
            // Stored as resolution here but passed to the config as highestResolution.
            this.resolution = resolution;
            return this;
        }

        /**
         * Set the profile that customer to set the resolution that customer wants to on live streaming
         *
         * @param profile profile that the resolution can choose.
         */
        public Builder profile(Profile profile) {
            this.profile = profile;
            return this;
        }

        /**
         * Set the vod video listed in web or not
         *
         * @param listed <b>true</b>  to list your VOD and <b>false</b> to hide it
         * @return Builder
         */
        public Builder vodListed(boolean listed) {
            this.vodListed = listed;
            return this;
        }

        /**
         * Set the live video avaialble record after live end or not.
         *
         * @param available <b>true</b>  to make video avaialble and <b>false</b> to make video not avaialble.
         * @return Builder
         */
        public Builder vodAvailable(boolean available) {
            this.vodAvailable = available;
            return this;
        }

        /**
         * Set the vod merge after live streaming or not.
         *
         * @param merge <b>true</b>  to make video merged and <b>false</b> to make video not merged.
         * @return Builder
         */
        public Builder vodMerge(boolean merge) {
            this.vodMerge = merge;
            return this;
        }

        /**
         * Set DVR enabled or not. If DVR is enabled, viewers can seek backwards to see a video.
         */
        public Builder dvrEnabled(boolean dvrEnabled) {
            this.dvrEnabled = dvrEnabled;
            return this;
        }

        /**
         * Build LiveEventConfig
         *
         * @return LiveEventConfig
         */
        public LiveEventConfig build() {
            // Each call builds a new config from the current builder values, so later setter calls
            // do not change configs already built.
            return new LiveEventConfig(title, synopsis, listed, category, resolution, profile, vodListed, vodAvailable, vodMerge, dvrEnabled);
        }
    }
}

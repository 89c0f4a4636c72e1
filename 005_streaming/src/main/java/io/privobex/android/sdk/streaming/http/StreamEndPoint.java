/*
 * Declares Retrofit calls that create, update and fetch a member's live event, along with the
 * bodies Moshi maps to and from JSON. CreateLiveRequest copies a LiveEventConfig into snake_case
 * fields and picks a profile string. UpdateLiveRequest can carry only a status, with its other
 * fields left null. ErrorResponse pulls a live id out of an error text. LiveResponse, Owner,
 * ImageUrls and Category match JSON keys by field name, except where @Json renames one.
 */
package io.privobex.android.sdk.streaming.http;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.squareup.moshi.Json;

import io.privobex.android.sdk.streaming.LiveEventConfig;
import io.privobex.android.sdk.streaming.Profile;
import io.privobex.android.sdk.streaming.Resolution;
import io.privobex.android.sdk.streaming.internal.LiveEventStatus;
import io.privobex.android.sdk.streaming.internal.Projection;

import proguard.annotation.KeepClassMembers;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface StreamEndPoint {
	@POST("api/v1/member/lives")
	Call<LiveResponse> createLive(@Body CreateLiveRequest request);

	@PUT("api/v1/member/lives/{id}")
	Call<LiveResponse> updateLive(@Path("id") String liveId, @Body UpdateLiveRequest request);

	/**
	 * The leading slash makes Retrofit resolve this path from the host root, while the two paths
	 * above are resolved relative to the base URL. includes=owner is fixed, and the app token goes
	 * in as a query parameter.
	 */
	@GET("/api/v1/member/lives/{id}?includes=owner")
        Call<StreamEndPoint.LiveResponse> getLiveWithOwner(@Path("id") String liveId, @Query("X-App-Token") String appToken);

	@KeepClassMembers
	class UpdateLiveRequest {
		private final String title;
		private final String synopsis;
		private final Boolean listed;
		private final LiveEventStatus status;

		public UpdateLiveRequest(String title, String synopsis, Boolean listed,
				LiveEventStatus status) {
			this.title = title;
			this.synopsis = synopsis;
			this.listed = listed;
			this.status = status;
		}

		/**
		 * Sets only the status, leaving title, synopsis and listed null.
		 */
		public UpdateLiveRequest(LiveEventStatus status) {
			this(null, null, null, status);
		}
	}

	@KeepClassMembers
	class CreateLiveRequest {
		// title        The title of the live.
		// synopsis     The description of the live
		// category     The category of the live
		// listed       The listed state of the live
		// profile      Profile of the live stream
		private final String title;
		private final String synopsis;
		private final boolean listed;
		private final Category category;
		private final String profile;

		private final boolean vod_listed;
		private final boolean vod_available;
		private final boolean vod_merge;
		private final boolean dvr_enabled;

		public CreateLiveRequest(@NonNull LiveEventConfig liveEventConfig) {
			this.title = liveEventConfig.getTitle();
			this.synopsis = liveEventConfig.getSynopsis();
			this.listed = liveEventConfig.getListed();
			Integer categoryId = liveEventConfig.getCategory();
			// When no category id is configured, category stays null instead of an empty Category.
			this.category = (categoryId != null) ? new Category(categoryId) : null;
			// getProfile never returns null, so toString always has an object to call.
			this.profile = getProfile(liveEventConfig).toString();

			this.vod_listed = liveEventConfig.getVodListed();
			this.vod_available = liveEventConfig.getVodAvailable();
			this.vod_merge = liveEventConfig.getVodMerge();
			this.dvr_enabled = liveEventConfig.getDvrEnabled();
		}

		/**
		 * An explicit profile comes first, then a mapping from the highest resolution, then _720P.
		 * For example, with no profile and _1080p the result is _720P_AND_SOURCE. A null
		 * resolution, or one outside the switch, gives _720P.
		 */
		private Profile getProfile(@NonNull LiveEventConfig liveEventConfig) {
			Profile profile;
			Resolution highestResolution = liveEventConfig.getHighestResolution();
			if ((profile = liveEventConfig.getProfile()) != null) {
				return profile;
			} else if (highestResolution != null) {
				switch (highestResolution) {
					case _360p:
						return Profile._360P;
					case _720p:
						return Profile._720P;
					case _1080p:
						return Profile._720P_AND_SOURCE;
				}
			}
			return Profile._720P;
		}
	}

	@KeepClassMembers
	class ErrorResponse {
		public String error;
		private static final String LIVE_ID_PREFIX ="live_id:";

		/**
		 * Returns null when error is empty or lacks "live_id:". For example, "... live_id: [abc,
		 * def]" gives "abc". Text with nothing after the prefix gives an empty string.
		 */
		public String parseLiveId() {
			if (TextUtils.isEmpty(error)) {
				return null;
			}
			else if (error.contains(LIVE_ID_PREFIX)) {
				int idx = error.indexOf(LIVE_ID_PREFIX);
				// extract the first id after the prefix, without the surrounding brackets
				return error.substring(idx + LIVE_ID_PREFIX.length())
						.replace("[", "")
						.replace("]", "")
						.trim()
						.split(",")[0];
			}
			return null;
		}
	}

	@KeepClassMembers
	class LiveResponse {
		public String id;

		public String account_id;

		public String title;

		public String synopsis;

		public LiveEventStatus status;

		public String start_time;

		public String startedAt;

		public String ended_at;

		public Resolution highest_resolution;

		public String stream_url;

		public String stream_server_url;

		public String stream_key;

		public String cover_url;

		public ImageUrls cover_image;

		public String embed_url;

		public boolean available;

		public boolean listed;

		public Projection projection;

		public String poster_url;

		public ImageUrls thumbnail_urls;

		public String created_at;

		public String updated_at;

		public Owner owner;

		public Category category;
	}

	@KeepClassMembers
	class ImageUrls {
		public String url;
	}

	// Event owner
	@KeepClassMembers
	class Owner {
		public String id;
	}

	@KeepClassMembers
	class Category {
		public Integer id;

		public String name;
		public String description;
		/**
		 * "default" is a Java keyword, so the JSON key is mapped onto isDefault.
		 */
		@Json(name = "default")
		public boolean isDefault;
		public String created_at;
		public String updated_at;

		public Integer lives_count;
		public Integer video_count;
		public Integer playlists_count;
		public Integer total_count;
		public Integer parent_id;
		/**
		 * Used by CreateLiveRequest to send a category with only its id filled in.
		 */
		public Category(Integer catId) { this.id = catId;	}
	}
}

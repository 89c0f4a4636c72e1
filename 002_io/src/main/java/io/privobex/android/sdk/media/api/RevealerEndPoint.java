/*
 * Declares one Retrofit GET call that reports a player event by sending account, video, session,
 * position and client details as query parameters to a tracking GIF path, returning the raw
 * response body. The boxed Integer, Long and Double parameters are left out of the URL when null,
 * while the primitive ts is always sent.
 */
package io.privobex.android.sdk.media.api;

import android.support.annotation.NonNull;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface RevealerEndPoint {

    /**
     * Having no leading slash, this path resolves below the base URL's own path instead of
     * replacing it, unlike the absolute /api paths in CmsServiceEndPoint.
     */
    @GET("v1/t/1.gif")
    Call<ResponseBody> dataCollect(@Query("account") @NonNull String accountId,
                                   @Query("video") @NonNull String videoId,
                                   @Query("plist") String playlistId,
                                   @Query("uid") @NonNull String uuid,
                                   @Query("event") @NonNull String event,
                                   @Query("start") Integer seekFrom,
                                   @Query("end") Integer seekEnd,
                                   @Query("auto") Integer autoFlag,
                                   @Query("ts") @NonNull long timestamp,
                                   @Query("session") @NonNull String session,
                                   @Query("mode") @NonNull String mode,
                                   @Query("videoname") @NonNull String videoName,
                                   @Query("category") String category,
                                   @Query("tag") String tag,
                                   @Query("broadcast_start") Long broadcastStartTime,
                                   @Query("c") @NonNull String client,
                                   @Query("bar") Integer barDuration,
                                   @Query("edge") String edge,
                                   @Query("latitude") Double latitude,
                                   @Query("longitude") Double longitude,
                                   @Query("b_start") Long bitStart,
                                   @Query("b_end") Long bitEnd
    );
}

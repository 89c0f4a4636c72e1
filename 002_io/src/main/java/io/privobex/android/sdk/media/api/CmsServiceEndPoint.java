/*
 * Declares a Retrofit interface of GET calls to a member API for videos, live streams, playlists,
 * categories and viewing history, and the plain data classes their responses are mapped into. The
 * fields are public and named in snake_case, so a converter that binds by field name can fill them
 * straight from response keys, and @KeepClassMembers keeps those names through shrinking. List
 * calls fetch page 1, and each matching paging method takes the URL of a later page. The includes
 * parameter in the detail paths picks which nested objects each request asks for.
 */
package io.privobex.android.sdk.media.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

import proguard.annotation.KeepClassMembers;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface CmsServiceEndPoint {

    @KeepClassMembers
    class Video {
        public String id;
        public String account_id;
        public String title;
        public String synopsis;
        public String duration;
        public boolean available;
        public String stream_url;
        public String poster_url;
        public AdTag ad_tag;
        public String created_at;
        public String projection;
        public Map<String, Object> statistic_summary;
        public String collector_url;
        public boolean viewing_history_enabled;
        /**
         * Requested only by getVideoDetail, whose includes list names text_tracks.
         */
        public TextTrack[] text_tracks;
        public String enc_aes_key;
        public String enc_aes_iv;
        public String enc_salt;
    }

    @KeepClassMembers
    class AdTag {
        public String name;
        public String url;
    }

    @KeepClassMembers
    class LiveVideo extends Video {
        public String status;
        public String start_time;
        public String started_at;
        public String type;
        public Chatroom chatroom;
        public boolean dvr_enabled;
        public String rtmp_stream_url;
        /**
         * Asked for only in getLiveVideoDetailInPlayback, and ccu_statistic_summary below is asked
         * for only there as well.
         */
        public StreamUrlAnatomy sync_status_url_anatomy;
        public String cover_url;
        /**
         * Nested Video entries, requested through includes=videos in getLiveVideoDetailInBrowsing.
         */
        public Video[] videos;
        public Map<String, Object> ccu_statistic_summary;
    }

    @KeepClassMembers
    class RtmpEdgeStream {
        public String[] urls;
    }

    @KeepClassMembers
    class StreamUrlAnatomy {
        public String host;
        public String path;
        public String query;
    }

    @KeepClassMembers
    class Chatroom {
        public String name;
        public String account_id;
    }

    @KeepClassMembers
    class Playlist {
        public String id;
        public String title;
        public String synopsis;
        public String poster_url;
        public AdTag ad_tag;
        public String ad_play_mode;
    }

    @KeepClassMembers
    class PlaylistItem {
        public String id;
        public String playlist_id;
        public Video video;
        public boolean viewing_history_enabled;
        public String collector_url;
    }

    @KeepClassMembers
    class TextTrack implements Parcelable {
        public String video_id;
        public String id;
        public String url;
        public String language;
        public String label;
        public String mime_type;
        public String created_at;
        public String updated_at;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(video_id);
            dest.writeString(id);
            dest.writeString(url);
            dest.writeString(language);
            dest.writeString(label);
            dest.writeString(mime_type);
            dest.writeString(created_at);
            dest.writeString(updated_at);
        }

        /**
         * Android looks up this field by the exact name CREATOR when unparcelling; the two
         * overridden methods forward to the typed helpers above them.
         */
        public static final Creator CREATOR = new Creator() {
            public TextTrack readTextTrack(Parcel parcel) {
                TextTrack ret = new TextTrack();
                ret.video_id = parcel.readString();
                ret.id = parcel.readString();
                ret.url = parcel.readString();
                ret.language = parcel.readString();
                ret.label = parcel.readString();
                ret.mime_type = parcel.readString();
                ret.created_at = parcel.readString();
                ret.updated_at = parcel.readString();
                return ret;
            }

            public TextTrack[] newTrackArray(int size) {
                return new TextTrack[size];
            }

            // Returns a TextTrack[] through the Object[] signature of the raw Creator type.
            @Override
            public Object[] newArray(int size) {
                return newTrackArray(size);
            }

            @Override
            public Object createFromParcel(Parcel parcel) {
                return readTextTrack(parcel);
            }
        };
    }

    @KeepClassMembers
    class ViewingHistory {
        public String member_id;
        public String video_id;
        public int position;
    }

    @GET("/api/v1/member/videos?page=1&listed=true&available=true")
    Call<Video[]> getVideoInfo(@Query("sort") String sort,
                               @Query("owner_member_id") String filterGroupId,
                               @Query("category_ids") String filterCategoryId
    );

    /**
     * Same as getVideoInfo with two more filters, status and types, for live entries.
     */
    @GET("/api/v1/member/lives?page=1&listed=true&available=true")
    Call<LiveVideo[]> getLiveVideoInfo(@Query("sort") String sort,
                                       @Query("owner_member_id") String filterGroupId,
                                       @Query("category_ids") String filterCategoryId,
                                       @Query("status") String filterStatus,
                                       @Query("types") String filterTypes
    );

    /**
     * The whole URL comes from the caller and replaces the annotation path, so the next-page link
     * is used exactly as given.
     */
    @GET
    Call<Video[]> getVideoInfoPaging(@Url String nextPageUrl);

    @GET
    Call<LiveVideo[]> getLiveVideoInfoPaging(@Url String nextPageUrl);

    @GET("/api/v1/member/videos/{id}?includes=ad_tag,statistic_summary,text_tracks")
    Call<Video> getVideoDetail(@Path("id") String streamId);

    @GET("/api/v1/member/lives/{id}?includes=ad_tag,sync_status_url_anatomy,statistic_summary,ccu_statistic_summary")
    Call<LiveVideo> getLiveVideoDetailInPlayback(@Path("id") String streamId);

    @GET("/api/v1/member/lives/{id}?includes=videos,statistic_summary,chatroom")
    Call<LiveVideo> getLiveVideoDetailInBrowsing(@Path("id") String streamId);

    @GET("/api/v1/member/lives/{id}/rtmp_edge_stream")
    Call<RtmpEdgeStream> getLiveVideoRtmpEdgeStream(@Path("id") String streamId);

    /**
     * Categories come back as untyped Object[], so callers read the raw converted values; the
     * overload below fetches later pages by URL.
     */
    @GET("/api/v1/member/categories")
    Call<Object[]> getCategories();

    @GET
    Call<Object[]> getCategories(@Url String nextPageUrl);

    @GET("/api/v1/member/playlists/{id}?includes=ad_tag")
    Call<Playlist> getPlaylist(@Path("id") String playlistId);

    /**
     * Only the first 20 items are fetched here; later pages go through getPlaylistItemInfoPaging.
     */
    @GET("/api/v1/member/playlists/{id}/playlist_items?page=1&per_page=20")
    Call<PlaylistItem[]> getPlaylistItemInfo(@Path("id") String playlistId);

    @GET("/api/v1/member/playlists/{playlist_id}/playlist_items/{id}")
    Call<PlaylistItem> getPlaylistItemDetail(@Path("playlist_id") String playlistId, @Path("id") String playlistItemId);

    @GET
    Call<PlaylistItem[]> getPlaylistItemInfoPaging(@Url String nextPageUrl);

    @GET("/api/v1/member/viewing_history")
    Call<ViewingHistory> getViewingHistory();
}

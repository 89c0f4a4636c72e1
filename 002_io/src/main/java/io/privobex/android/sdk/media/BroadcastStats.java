/*
 * Keeps four LiveData values for one live event and fills them from two sources. update() maps a
 * detail object onto all four at once, while call() applies only the fields present in each socket
 * event, so a partial event leaves the other values as they were. clear() posts null to all four.
 * Every write goes through postValue, so several posts made before the main thread runs can
 * collapse into the last one.
 */
package io.privobex.android.sdk.media;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.util.Util;

import io.socket.emitter.Emitter;
import io.privobex.android.sdk.media.api.CmsServiceEndPoint;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A live event's broadcast state, start time, CCU and hit count: first from its detail, then from
 * its status socket, whose "data" and "stat" events both come here. Each event carries a JSON
 * object, and every field it holds is applied: broadcast_state (one of {@link #BROADCAST_STATES}),
 * broadcast_start_time (ms since the epoch), ccu and hit_count. Values are posted, so any thread
 * may report them.
 */
class BroadcastStats implements Emitter.Listener {

    /**
     * The socket's broadcast state names, at the index of their LiveEventListener.BROADCAST_STATE_*
     * value.
     */
    static final List<String> BROADCAST_STATES = Arrays.asList("unknown", "started", "stopped",
            "waiting_for_stream", "ended", "dvr_playback_available");

    /**
     * Null means unknown in each of these four. Nothing is posted at construction, so observers
     * see no value until update() or a socket event arrives.
     */
    private final MutableLiveData<Integer> broadcastState = new MutableLiveData<>();
    private final MutableLiveData<Long> broadcastStartTime = new MutableLiveData<>();
    private final MutableLiveData<Integer> ccu = new MutableLiveData<>();
    private final MutableLiveData<Integer> hitCount = new MutableLiveData<>();

    LiveData<Integer> getBroadcastState() {
        return broadcastState;
    }

    LiveData<Long> getBroadcastStartTime() {
        return broadcastStartTime;
    }

    LiveData<Integer> getCcu() {
        return ccu;
    }

    LiveData<Integer> getHitCount() {
        return hitCount;
    }

    /**
     * Takes the values of a live's detail: its status (waiting, live or ended), started_at, the
     * ccu of ccu_statistic_summary and the hit_count of statistic_summary.
     */
    void update(CmsServiceEndPoint.LiveVideo liveVideo) {
        // Any other status, including null, stays BROADCAST_STATE_UNKNOWN; a detail never yields
        // stopped or dvr_playback_available, which only the socket can report.
        int state = LiveEventListener.BROADCAST_STATE_UNKNOWN;
        if ("waiting".equals(liveVideo.status)) {
            state = LiveEventListener.BROADCAST_STATE_WAITING_FOR_STREAM;
        } else if ("live".equals(liveVideo.status)) {
            state = LiveEventListener.BROADCAST_STATE_STARTED;
        } else if ("ended".equals(liveVideo.status)) {
            state = LiveEventListener.BROADCAST_STATE_ENDED;
        }
        broadcastState.postValue(state);
        Long startTime = null;
        if (liveVideo.started_at != null) {
            try {
                // parseXsDateTime turns an xs:dateTime string with its offset into milliseconds
                // since the epoch; for example, "1970-01-01T00:00:01Z" gives 1000.
                startTime = Util.parseXsDateTime(liveVideo.started_at);
            } catch (ParserException e) {
                // An unreadable start time is left unknown.
            }
        }
        // This is posted even when null, so a detail without started_at clears a start time left
        // from an earlier value.
        broadcastStartTime.postValue(startTime);
        ccu.postValue(count(liveVideo.ccu_statistic_summary, "ccu"));
        hitCount.postValue(count(liveVideo.statistic_summary, "hit_count"));
    }

    void clear() {
        broadcastState.postValue(null);
        broadcastStartTime.postValue(null);
        ccu.postValue(null);
        hitCount.postValue(null);
    }

    @Override
    public void call(Object... args) {
        if (args == null || args.length == 0 || !(args[0] instanceof JSONObject)) {
            return;
        }
        JSONObject payload = (JSONObject) args[0];
        if (payload.has("broadcast_state")) {
            // indexOf turns the name into its constant: "ended" is at index 4, so 4 is posted. A
            // name not in the list gives -1, which maps to BROADCAST_STATE_UNKNOWN.
            int state = BROADCAST_STATES.indexOf(payload.optString("broadcast_state"));
            broadcastState.postValue(state < 0 ? LiveEventListener.BROADCAST_STATE_UNKNOWN : state);
        }
        if (payload.has("broadcast_start_time")) {
            // isNull is checked first because optLong would return 0 for a JSON null and post the
            // epoch as the start time.
            broadcastStartTime.postValue(payload.isNull("broadcast_start_time") ? null : payload.optLong("broadcast_start_time"));
        }
        if (payload.has("ccu")) {
            ccu.postValue(payload.isNull("ccu") ? null : payload.optInt("ccu"));
        }
        if (payload.has("hit_count")) {
            hitCount.postValue(payload.isNull("hit_count") ? null : payload.optInt("hit_count"));
        }
    }

    private static Integer count(Map<String, Object> summary, String key) {
        // Summary values are plain Objects parsed from JSON, so any Number is narrowed with
        // intValue; for example, 12.7 becomes 12. A missing map, a missing key or a non-number
        // value gives null.
        Object value = summary == null ? null : summary.get(key);
        return value instanceof Number ? ((Number) value).intValue() : null;
    }
}

package io.privobex.android.sdk.streaming.interfaces;

import io.privobex.android.sdk.streaming.StreamStatsReport;

/**
 * Callback for streaming statistics updates and for errors that come with a text description.
 */
public interface EventListener {
    /**
     * When the streaming statistics data is available.
     */
    void onStreamStatsReportUpdate(StreamStatsReport streamStatsReport);

    /**
     * Called when an error occurs.
     *
     * @param e The Exception.
     * @param message The description of this error.
     */
    void onError(Exception e, String message);
}

/*
 * A Retrofit interface that reads a chatroom archive. getMeta returns the archive's file list, and
 * each file id from that list goes to getMessages to fetch that file's messages. Archived messages
 * use the same JSON shape as live messages. toArchivedMessagesMeta folds the file list into the
 * single summary that callers see.
 */
package io.privobex.android.sdk.messaging.http;

import io.privobex.android.sdk.messaging.message.ArchivedMessagesMeta;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * The archive files of one chatroom, relative to the chatroom's archive base URL
 * (ChatProfile.arcMsgURL). An archive is a meta file and message files, each holding the messages
 * of one time span in creation order.
 */
public interface ArchivedMessagesEndpoint {

    /**
     * Returns the file ids that getMessages takes.
     */
    @GET("{archiveId}/meta")
    Call<ArchivedMessagesMetaResponse> getMeta(@Path("archiveId") String archiveId);

    /**
     * The response is a bare JSON array of messages, not wrapped in an object.
     */
    @GET("{archiveId}/{fileId}")
    Call<MessagingEndpoint.ChatMessage[]> getMessages(@Path("archiveId") String archiveId,
                                                     @Path("fileId") String fileId);

    class ArchivedMessagesMetaResponse {
        public String archiveId;
        public String chatroomName;
        /**
         * In time order.
         */
        public ArchivedFile[] files = new ArchivedFile[0];

        public static class ArchivedFile {
            public String id;
            /**
             * Start of the time span the file covers, in milliseconds.
             */
            public long start;
            /**
             * End of the time span the file covers, in milliseconds, included.
             */
            public long end;
            /**
             * Number of messages in the file.
             */
            public int len;
        }

        public ArchivedMessagesMeta toArchivedMessagesMeta() {
            // The span runs from the first file's start to the last file's end, so it relies on
            // files being in time order. An empty list gives 0 for both. For example, files
            // [100..199, len 2] and [1100..1500, len 1] give start 100 and end 1500.
            long start = files.length > 0 ? files[0].start : 0;
            long end = files.length > 0 ? files[files.length - 1].end : 0;
            // The total is the sum of the files' len values: 3 in the example above.
            int count = 0;
            for (ArchivedFile file : files) {
                count += file.len;
            }
            return new ArchivedMessagesMeta(archiveId, chatroomName, start, end, count);
        }
    }
}

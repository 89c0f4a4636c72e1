/*
 * Fetches archived chatroom metadata and the archived messages within a time range, and caches
 * each network result for the life of the manager. Public methods check their arguments on the
 * caller's thread, then post a message to a private handler on its own HandlerThread and return
 * the task of a TaskCompletionSource that the handler completes. For a chatroom, the handler first
 * resolves a per-chatroom archive endpoint from the chat profile (recording the chat id as it
 * does), then the archive metadata, then one file request per archive file overlapping the range.
 * The file requests run in parallel on worker threads, and their results are joined back on the
 * handler. They are then trimmed at the first and last file and merged into one array.
 */
package io.privobex.android.sdk.messaging;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.ikala.android.httptask.CallManager;
import com.ikala.android.httptask.iKalaHttpUtils;

import io.privobex.android.sdk.authentication.credential.Credential;
import io.privobex.android.sdk.authentication.identity.Identity;
import io.privobex.android.sdk.base.internal.Utils;
import io.privobex.android.sdk.messaging.http.ArchivedMessagesEndpoint;
import io.privobex.android.sdk.messaging.http.ArchivedMessagesEndpoint.ArchivedMessagesMetaResponse;
import io.privobex.android.sdk.messaging.http.ArchivedMessagesEndpoint.ArchivedMessagesMetaResponse.ArchivedFile;
import io.privobex.android.sdk.messaging.http.MessagingEndpoint;
import io.privobex.android.sdk.messaging.http.interceptor.AuthTokenInterceptor;
import io.privobex.android.sdk.messaging.message.ArchivedMessagesMeta;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import okhttp3.Interceptor;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

/**
 * Class ArchivedMessagesManager provides method to get archived messages.
 */
public class ArchivedMessagesManager {
    /**
     * Whole-string match via matches(): only ASCII letters, digits, underscore and hyphen, so
     * "a_b-1" passes and "a/b" or "a b" is rejected before any request is queued.
     */
    private static final Pattern archiveIdPattern = Pattern.compile("[A-Za-z0-9_-]+");

    /**
     * Initialize an {@link ArchivedMessagesManager} with the specified {@link Identity} for
     * authentication.
     *
     * @param identity The {@code Identity} for authentication.
     * @return Task with an {@code ArchivedMessagesManager} instance to get archived messages.
     */
    public static Task<ArchivedMessagesManager> initialize(Identity identity) {
        // The manager is built only if credential validation succeeds; otherwise the returned task
        // fails with the validation exception rethrown by ManagerInitializer.
        return Credential.validate().continueWith(new ManagerInitializer(identity));
    }

    /**
     * All fetches and cache updates funnel through this handler, so the caches inside it are read
     * and written from its thread.
     */
    private ManagerHandler handler;

    /* package */ ArchivedMessagesManager(Identity identity, String restfulHost) {
        // Each manager starts its own thread, and the handler is bound to that thread's looper, so
        // handleMessage never runs on the caller's thread.
        HandlerThread handlerThread = new HandlerThread("ArchivedMessagesManager");
        handlerThread.start();
        handler = new ManagerHandler(handlerThread.getLooper(), identity, restfulHost);
    }

    /**
     * Get {@link ArchivedMessagesMeta} of an archived chatroom.
     *
     * @param chatroomName The chatroom name.
     * @param archiveId    The archive ID.
     * @return Task with an {@code ArchivedMessagesMeta}
     */
    public Task<ArchivedMessagesMeta> getArchivedMessagesMeta(String chatroomName,
                                                              String archiveId) {
        // Empty and null strings are both rejected here. The task fails immediately, and nothing
        // is posted to the handler.
        if (TextUtils.isEmpty(chatroomName) || TextUtils.isEmpty(archiveId)) {
            return Tasks.forException(new MessagingException.RequestRejectedException(
                    new IllegalArgumentException("ChatroomName and archiveId shouldn't be null.")));
        }
        if (!archiveIdPattern.matcher(archiveId).matches()) {
            return Tasks.forException(new MessagingException.RequestRejectedException(
                    new IllegalArgumentException("Wrong archiveId.")));
        }

        // The source is passed through message.obj, and the handler completes it later; the caller
        // only ever sees its task.
        TaskCompletionSource<ArchivedMessagesMeta> source = new TaskCompletionSource<>();
        android.os.Message message = handler.obtainMessage();
        message.what = ManagerHandler.MSG_FETCH_META;
        message.obj = source;
        Bundle data = new Bundle();
        data.putString(ManagerHandler.KEY_CHATROOM_NAME, chatroomName);
        data.putString(ManagerHandler.KEY_ARCHIVE_ID, archiveId);
        message.setData(data);
        handler.sendMessage(message);

        return source.getTask();
    }

    /**
     * Get the archived messages between the start and end time.
     *
     * @param chatroomName The chatroom name.
     * @param archiveId    The archive ID.
     * @param startTime    The start time.
     * @param endTime      The end time.
     * @return Task with an array of {@code Message} of the archived messages.
     */
    public Task<Message[]> getArchivedMessages(String chatroomName, String archiveId, long startTime,
                                               long endTime) {
        // Same argument checks as the metadata fetch, plus a time check below.
        if (TextUtils.isEmpty(chatroomName) || TextUtils.isEmpty(archiveId)) {
            return Tasks.forException(new MessagingException.RequestRejectedException(
                    new IllegalArgumentException("ChatroomName and archiveId shouldn't be null.")));
        }

        if (!archiveIdPattern.matcher(archiveId).matches()) {
            return Tasks.forException(new MessagingException.RequestRejectedException(
                    new IllegalArgumentException("Wrong archive id.")));
        }

        // Zero is refused for either bound, and startTime must not exceed endTime; equal non-zero
        // times are allowed and select a single instant.
        if (startTime > endTime || startTime == 0 || endTime == 0) {
            return Tasks.forException(new MessagingException.RequestRejectedException(
                    new IllegalArgumentException("Wrong startTime and endTime.")));
        }

        // Both times travel in the Bundle as longs and are read back with getLong in
        // handleMessage.
        TaskCompletionSource<Message[]> source = new TaskCompletionSource<>();
        android.os.Message message = handler.obtainMessage();
        message.what = ManagerHandler.MSG_FETCH_MESSAGES;
        message.obj = source;
        Bundle data = new Bundle();
        data.putString(ManagerHandler.KEY_CHATROOM_NAME, chatroomName);
        data.putString(ManagerHandler.KEY_ARCHIVE_ID, archiveId);
        data.putLong(ManagerHandler.KEY_START_TIME, startTime);
        data.putLong(ManagerHandler.KEY_END_TIME, endTime);
        message.setData(data);
        handler.sendMessage(message);

        return source.getTask();
    }

    /**
     * Continuation run after credential validation; it either builds the manager with the fixed
     * RESTful host or fails with the same exception.
     */
    private static class ManagerInitializer implements Continuation<Void, ArchivedMessagesManager> {
        private Identity identity;

        private ManagerInitializer(Identity identity) {
            this.identity = identity;
        }

        @Override
        public ArchivedMessagesManager then(@NonNull Task<Void> task) throws Exception {
            if (task.isSuccessful()) {
                return new ArchivedMessagesManager(identity, "mgr.service.example");
            }
            // Rethrowing the task's own exception makes the initialize task fail with the
            // validation error rather than a wrapped one.
            throw task.getException();
        }
    }

    /**
     * Runs every fetch on the manager's HandlerThread and owns the caches, the chat-profile
     * endpoint and the API token.
     */
    private static class ManagerHandler extends Handler {
        private static final String KEY_CHATROOM_NAME = "CHATROOM_NAME";
        private static final String KEY_ARCHIVE_ID = "ARCHIVE_ID";
        private static final String KEY_START_TIME = "START_TIME";
        private static final String KEY_END_TIME = "END_TIME";
        private static final int MSG_FETCH_META = 0;
        private static final int MSG_FETCH_MESSAGES = 1;
        private static final String KEY_API_TOKEN = "KEY_API_TOKEN";
        private static final String CHAT_APP_HOST = "app.service.example";

        private Utils.HandlerThreadExecutor executor;
        /**
         * Chatroom name to chat id; filled only by requestChatEndpoint and read by addGuestToChat.
         */
        private final SimpleArrayMap<String, String> chatIds = new SimpleArrayMap<>();
        /**
         * Archive endpoints keyed by chatroom name, each built from that chatroom's profile
         * archive URL; entries are never removed.
         */
        private final SimpleArrayMap<String, ArchivedMessagesEndpoint> endpointsByChatroom
                = new SimpleArrayMap<>();
        /**
         * Two-level cache of metadata responses, chatroom name then archive id, filled on the
         * first successful request.
         */
        private final SimpleArrayMap<String, SimpleArrayMap<String, ArchivedMessagesMetaResponse>>
                archivesByChatroom = new SimpleArrayMap<>();
        /**
         * Message arrays per archive file, keyed by the cached metadata response and then the file
         * id, so a repeated range fetch reuses downloaded files.
         */
        private final SimpleArrayMap<ArchivedMessagesMetaResponse,
                SimpleArrayMap<String, Message[]>> messagesByArchive = new SimpleArrayMap<>();
        private MessagingEndpoint endpoint;
        private SharedPreferences preferences;
        private String apiToken;
        /**
         * Invoked by the interceptor with each received token; it updates the in-memory token used
         * by later requests and persists it so loadApiToken can restore it.
         */
        private AuthTokenInterceptor.TokenListener tokenListener = new AuthTokenInterceptor.TokenListener() {
            @Override
            public void onTokenReceived(String tokenValue) {
                apiToken = tokenValue;
                if (preferences != null) {
                    preferences.edit().putString(KEY_API_TOKEN, tokenValue).apply();
                }
            }
        };

        /**
         * Order matters: preferences must exist before loadApiToken reads them, and the token
         * listener (a field initialised before this body runs) is handed to the endpoint's
         * interceptor.
         */
        private ManagerHandler(Looper looper, Identity identity, String restfulHost) {
            super(looper);
            executor = new Utils.HandlerThreadExecutor(this);
            preferences = PreferenceManager.getDefaultSharedPreferences(Credential.getContext());
            loadApiToken();
            endpoint = createEndpoint(identity, restfulHost);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            // The unchecked casts rely on the public methods always pairing MSG_FETCH_META with a
            // source of ArchivedMessagesMeta and MSG_FETCH_MESSAGES with one of Message[]. Other
            // what values are ignored.
            switch (msg.what) {
                case MSG_FETCH_META:
                    fetchArchivedMessagesMeta((TaskCompletionSource<ArchivedMessagesMeta>) msg.obj,
                            data.getString(KEY_CHATROOM_NAME), data.getString(KEY_ARCHIVE_ID));
                    break;
                case MSG_FETCH_MESSAGES:
                    fetchArchivedMessages((TaskCompletionSource<Message[]>) msg.obj,
                            data.getString(KEY_CHATROOM_NAME), data.getString(KEY_ARCHIVE_ID),
                            data.getLong(KEY_START_TIME), data.getLong(KEY_END_TIME));
            }
        }

        private void fetchArchivedMessagesMeta(TaskCompletionSource<ArchivedMessagesMeta> source,
                                               String chatroomName, String archiveId) {
            // Any failure from the endpoint lookup, the metadata request or the conversion ends up
            // on the source instead of escaping the handler.
            try {
                ArchivedMessagesMetaResponse archivedMessagesMetaResponse =
                        getArchive(chatroomName, archiveId);
                // Must follow getArchive, because the chat id is only recorded when the chat
                // endpoint is first requested; before that this sends nothing. It runs on every
                // fetch, cached or not.
                addGuestToChat(chatroomName);
                // The network response type is converted to the public ArchivedMessagesMeta only
                // here, while the cache keeps the raw response.
                source.setResult(archivedMessagesMetaResponse.toArchivedMessagesMeta());
            } catch (Exception e) {
                source.setException(e);
            }
        }

        /**
         * Cache first, then network. A failed request throws before cacheArchive, so failures are
         * never cached and the next call retries.
         */
        private ArchivedMessagesMetaResponse getArchive(String chatroomName, String archiveId)
                throws Exception {
            ArchivedMessagesMetaResponse archive;
            archive = getCachedArchive(chatroomName, archiveId);
            if (archive != null) {
                return archive;
            }

            archive = requestArchive(chatroomName, archiveId);
            cacheArchive(chatroomName, archiveId, archive);
            return archive;
        }

        /**
         * Returns null both when the chatroom has no archives cached and when this archive id is
         * absent.
         */
        private ArchivedMessagesMetaResponse getCachedArchive(String chatroomName,
                                                              String archiveId) {
            SimpleArrayMap<String, ArchivedMessagesMetaResponse> allArchives =
                    archivesByChatroom.get(chatroomName);
            if (allArchives != null) {
                return allArchives.get(archiveId);
            }

            return null;
        }

        /**
         * Creates the inner map on the first archive of a chatroom, and a repeated id overwrites
         * the earlier entry.
         */
        private void cacheArchive(String chatroomName, String archiveId,
                                  ArchivedMessagesMetaResponse archive) {
            SimpleArrayMap<String, ArchivedMessagesMetaResponse> allArchives =
                    archivesByChatroom.get(chatroomName);
            if (allArchives == null) {
                allArchives = new SimpleArrayMap<>();
                archivesByChatroom.put(chatroomName, allArchives);
            }
            allArchives.put(archiveId, archive);
        }

        private ArchivedMessagesMetaResponse requestArchive(String chatroomName, String archiveId)
                throws Exception {
            // Resolving the endpoint can itself make a blocking chat-profile request, as this runs
            // on the handler thread.
            Call<ArchivedMessagesMetaResponse> call = getChatEndpoint(chatroomName)
                    .getMeta(archiveId);
            Response<ArchivedMessagesMetaResponse> response;
            try {
                // Synchronous execute is used because this method already runs off the caller's
                // thread; transport failures are mapped to a messaging exception.
                response = call.execute();
            } catch (IOException e) {
                throw ApiErrorMapper.fromThrowable(call, e);
            }

            if (response.isSuccessful()) {
                ArchivedMessagesMetaResponse archive = response.body();
                // The requested id is stored on the body so requestMessages can later build file
                // URLs from archive.archiveId.
                archive.archiveId = archiveId;
                return archive;
            }

            // A 404 gets its own NotFoundException. Every other unsuccessful status goes through
            // the generic response mapper.
            if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new MessagingException.NotFoundException();
            }
            throw ApiErrorMapper.fromResponse(response);
        }


        private void fetchArchivedMessages(final TaskCompletionSource<Message[]> source,
                                           String chatroomName, String archiveId,
                                           final long startTime, final long endTime) {
            final ArchivedMessagesMetaResponse archive;
            final ArchivedMessagesMetaResponse.ArchivedFile[] filesInRange;
            // Endpoint, metadata, guest registration and file filtering are all resolved before
            // any file request is issued, and any failure among them completes the source once and
            // returns.
            try {
                archive = getArchive(chatroomName, archiveId);
                // Called after getArchive for the same reason as in the metadata fetch.
                addGuestToChat(chatroomName);
                filesInRange = filterFilesByTime(archive, startTime, endTime);
            } catch (Exception e) {
                source.setException(e);
                return;
            }

            // No file overlaps the range, so the result is an empty array with no file requests.
            if (filesInRange.length == 0) {
                source.setResult(new Message[0]);
                return;
            }

            // One task per overlapping file, in the same order as filesInRange; the merge below
            // depends on that order to keep messages chronological.
            final Task<Message[]>[] tasks = new Task[filesInRange.length];
            for (int i = 0; i < filesInRange.length; i++) {
                tasks[i] = fetchFileMessages(archive, filesInRange[i].id);
            }
            // The success callback runs through the executor built around this handler, so the
            // merge happens on the manager's thread.
            Tasks.whenAll(tasks).addOnSuccessListener(executor, new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // The buffer is sized from the metadata's per-file len values, before
                    // trimming; e.g. files of len 3, 4 and 5 give a buffer of 12.
                    int totalCount = 0;
                    for (ArchivedFile file : filesInRange) {
                        totalCount += file.len;
                    }
                    Message[] wholeMessages = new Message[totalCount];

                    int offset = 0;
                    for (int i = 0; i < tasks.length; i++) {
                        Message[] messages = tasks[i].getResult();
                        // Here end is a count of messages to copy, not an index; middle files keep
                        // the full count and are copied whole.
                        int start = 0, end = messages.length;
                        // Only the first and last files can straddle the range, so only they are
                        // trimmed; with a single file both bounds apply to it.
                        if (i == 0 || i == tasks.length - 1) {
                            start = findMessageIndex(messages, startTime, false);
                            // No message at or after startTime: nothing of this file is in range.
                            if (start < 0) {
                                continue;
                            }
                            // Converts the last in-range index to a count. Example: times 10, 20,
                            // 30 with startTime 25 and endTime 100 give start 2, last index 2, so
                            // 2 - 2 + 1 = 1 message is copied.
                            end = findMessageIndex(messages, endTime, true) - start + 1;
                            // A negative count means the last message at or before endTime lies
                            // before the first at or after startTime. The merge then stops with an
                            // internal error.
                            if (end < 0) {
                                source.setException(new MessagingException.InternalException());
                                return;
                            }
                        }
                        System.arraycopy(messages, start, wholeMessages, offset, end);
                        offset += end;
                    }

                    // Trimming copies fewer messages than the summed lengths, so the result is cut
                    // to the number actually copied (offset).
                    Message[] resizedMessages = new Message[offset];
                    System.arraycopy(wholeMessages, 0, resizedMessages, 0, resizedMessages.length);
                    source.setResult(resizedMessages);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // Reports the first file task, in file order, that did not succeed, with its
                    // own exception, and falls back to the join's exception.
                    for (Task task : tasks) {
                        if (!task.isSuccessful()) {
                            source.setException(task.getException());
                            return;
                        }
                    }
                    source.setException(e);
                }
            });
        }

        private ArchivedFile[] filterFilesByTime(ArchivedMessagesMetaResponse archive,
                                                 long startTime, long endTime)
                throws Exception {
            List<ArchivedFile> filteredFiles = new ArrayList<>();
            for (ArchivedFile file : archive.files) {
                // Inclusive overlap test: a file spanning 100 to 200 is kept for a range 200 to
                // 300 because its end equals startTime.
                if (file.start <= endTime && file.end >= startTime) {
                    filteredFiles.add(file);
                }
            }
            return filteredFiles.toArray(new ArchivedFile[0]);
        }

        private Task<Message[]> fetchFileMessages(
                final ArchivedMessagesMetaResponse archive, final String fileId) {
            // A cache hit returns an already completed task, so the join in fetchArchivedMessages
            // treats cached and fetched files the same way.
            Message[] messages = getCachedMessages(archive, fileId);
            if (messages != null) {
                return Tasks.forResult(messages);
            }

            // Caching is attached as a success listener on the executor, so failed downloads are
            // not cached and the map is written on the handler thread.
            return requestMessages(archive, fileId)
                    .addOnSuccessListener(executor, new OnSuccessListener<Message[]>() {
                        @Override
                        public void onSuccess(Message[] messages) {
                            cacheMessages(archive, fileId, messages);
                        }
                    });
        }

        private Message[] getCachedMessages(ArchivedMessagesMetaResponse archive, String fileId) {
            SimpleArrayMap<String, Message[]> allMessages = messagesByArchive.get(archive);
            if (allMessages != null) {
                return allMessages.get(fileId);
            }

            return null;
        }

        private void cacheMessages(ArchivedMessagesMetaResponse archive, String fileId,
                                   Message[] messages) {
            // Without an archive there is no key for the outer map, so nothing is stored.
            if (archive == null) {
                return;
            }
            SimpleArrayMap<String, Message[]> allMessages = messagesByArchive.get(archive);
            if (allMessages == null) {
                allMessages = new SimpleArrayMap<>();
                messagesByArchive.put(archive, allMessages);
            }
            allMessages.put(fileId, messages);
        }

        private Task<Message[]> requestMessages(final ArchivedMessagesMetaResponse archive,
                                                final String fileId) {
            final TaskCompletionSource<Message[]> source = new TaskCompletionSource<>();
            final ArchivedMessagesEndpoint chatEndpoint;
            try {
                // Usually a cache hit, because fetchArchivedMessages already resolved this
                // chatroom's endpoint through getArchive. A failure here returns a failed task.
                chatEndpoint = getChatEndpoint(archive.chatroomName);
            } catch (Exception e) {
                return Tasks.forException(e);
            }

            // Each file is downloaded on its own thread so the files of one range are requested in
            // parallel; the handler thread is not blocked.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Call<MessagingEndpoint.ChatMessage[]> call = chatEndpoint
                            .getMessages(archive.archiveId, fileId);
                    Response<MessagingEndpoint.ChatMessage[]> response;
                    try {
                        response = call.execute();
                    } catch (IOException e) {
                        source.setException(ApiErrorMapper.fromThrowable(call, e));
                        return;
                    }

                    if (response.isSuccessful()) {
                        // Each chat message from the response becomes a Message, in the order the
                        // server returned them.
                        Message[] messages = new Message[response.body().length];
                        // One date parser is created per response and shared by every message
                        // built from it.
                        ApiErrorMapper.UtcDateParser dateParser = new ApiErrorMapper.UtcDateParser();
                        for (int i = 0; i < messages.length; i++) {
                            messages[i] = new Message.Builder(response.body()[i], dateParser).build();
                        }
                        source.setResult(messages);
                    } else {
                        source.setException(ApiErrorMapper.fromResponse(response));
                    }
                }
            }).start();

            return source.getTask();
        }

        /**
         * Expects messages in ascending creation time. With findLast false it returns the
         * lowest remaining index whose message was created at or after time; with true, the
         * highest at or before time. It returns -1 if none matches, including for an empty array.
         * For 10, 20, 30, 40 and time 25 it returns 2 and 1.
         */
        private int findMessageIndex(
                Message[] messages, long time, boolean findLast) {
            // narrow the range by bisection, then scan the remaining messages one by one
            int low = 0;
            // Both bounds are inclusive indices; an empty array gives limit -1, so neither loop
            // runs and -1 is returned.
            int limit = messages.length - 1;
            // Bisection runs only while more than two positions remain; the final one or two are
            // left to the scan below.
            while (limit - low > 1) {
                // Before each split the relevant outer bound is tested, so a match at low
                // (forward) or limit (backward) returns at once.
                int res = checkMessageIndex(messages, low, limit, time, findLast);
                if (res != -1) {
                    return res;
                }

                int mid = (low + limit) / 2;
                // A message created exactly at time moves low up to mid, so equal times stay
                // within low to limit for both modes.
                if (time < messages[mid].getCreatedDate()) {
                    limit = mid;
                } else {
                    low = mid;
                }
            }

            // Scans the remaining window from limit downward when finding the last match, or from
            // low upward when finding the first, so the first hit is the one wanted.
            for (int i = findLast ? limit : low; findLast ? i >= low : i <= limit;
                 i += findLast ? -1 : 1) {
                int res = checkMessageIndex(messages, i, i, time, findLast);
                if (res != -1) {
                    return res;
                }
            }

            return -1;
        }

        /**
         * Checks only the bound that matters for the mode: end for findLast, start otherwise.
         */
        private int checkMessageIndex(
                Message[] messages, int start, int end, long createdDate, boolean findLast) {
            if (findLast) {
                // Backward mode accepts the end index when that message is not newer than the
                // given time.
                if (messages[end].getCreatedDate() <= createdDate) {
                    return end;
                }
            } else {
                // Forward mode accepts the start index when that message is not older than the
                // given time.
                if (createdDate <= messages[start].getCreatedDate()) {
                    return start;
                }
            }
            return -1;
        }

        /**
         * One chat-profile request per chatroom at most on success; later calls reuse the
         * endpoint, and failures are not cached.
         */
        private ArchivedMessagesEndpoint getChatEndpoint(String chatroomName)
                throws Exception {
            ArchivedMessagesEndpoint endpoint = getCachedEndpoint(chatroomName);
            if (endpoint != null) {
                return endpoint;
            }

            endpoint = requestChatEndpoint(chatroomName);
            cacheEndpoint(chatroomName, endpoint);
            return endpoint;
        }

        private ArchivedMessagesEndpoint getCachedEndpoint(String chatroomName) {
            return endpointsByChatroom.get(chatroomName);
        }
        private void cacheEndpoint(String chatroomName, ArchivedMessagesEndpoint endpoint) {
            endpointsByChatroom.put(chatroomName, endpoint);
        }

        private ArchivedMessagesEndpoint requestChatEndpoint(String chatroomName)
                throws Exception {
            // The profile is looked up by chatroom name together with the current account id and
            // the stored API token.
            String accountId = Credential.getAccountId();
            Call<MessagingEndpoint.ChatProfile> call = endpoint
                    .getChatProfileByChannel(apiToken, chatroomName, accountId);
            Response<MessagingEndpoint.ChatProfile> response;
            try {
                response = call.execute();
            } catch (IOException e) {
                throw ApiErrorMapper.fromThrowable(call, e);
            }
            if (response.isSuccessful()) {
                // save chat id for add users
                chatIds.put(chatroomName, response.body().id);
                // The chat id must be stored before returning, because addGuestToChat relies on
                // it.
                return createArchiveEndpoint(response.body().arcMsgURL);
            }

            // Any unsuccessful status, including 404, is turned into a messaging exception by the
            // generic mapper here.
            throw ApiErrorMapper.fromResponse(response);
        }

        private MessagingEndpoint createEndpoint(Identity identity, String host) {
            // Built with the token interceptor so that any token received updates apiToken through
            // tokenListener.
            @SuppressWarnings ("unchecked")
            Retrofit retrofit = io.privobex.android.sdk.authentication.internal.Utils
                    .createMemberRetrofit(host, CHAT_APP_HOST, identity,
                            new Interceptor[]{new AuthTokenInterceptor(host, tokenListener)});

            return retrofit.create(MessagingEndpoint.class);
        }

        private ArchivedMessagesEndpoint createArchiveEndpoint(String baseUrl) {
            // Retrofit requires a base URL ending in "/", so the archive URL from the profile is
            // normalised first.
            if (!baseUrl.endsWith("/")) {
                baseUrl += "/";
            }
            // Archive endpoints use the shared OkHttp client and Moshi conversion, without the
            // token interceptor of the chat-profile endpoint.
            return new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(MoshiConverterFactory.create())
                    .client(iKalaHttpUtils.getOkHttpClient())
                    .build()
                    .create(ArchivedMessagesEndpoint.class);
        }

        /**
         * Does nothing until requestChatEndpoint has stored a chat id for this chatroom. The
         * call is enqueued, and its outcome does not affect the fetch that triggered it.
         */
        private void addGuestToChat(String chatroomName) {
            // An empty or missing chat id means the profile has not been fetched successfully for
            // this chatroom.
            String chatId = chatIds.get(chatroomName);
            if (TextUtils.isEmpty(chatId)) {
                return;
            }

            final Call<MessagingEndpoint.AddUsersResult> addUsersCall =
                    endpoint.addUsersToChat(apiToken,
                            new MessagingEndpoint.AddUsersRequest(chatId, null, "Guest"));
            // The overrides only call super, so success or failure of the add request is handled
            // by CallManager's callback and not reported to the fetch.
            addUsersCall.enqueue(new CallManager.Callback<MessagingEndpoint.AddUsersResult>(
                    null, addUsersCall, null) {
                @Override
                public void onResponse(Call<MessagingEndpoint.AddUsersResult> call,
                                       Response<MessagingEndpoint.AddUsersResult> response) {
                    super.onResponse(call, response);
                }

                @Override
                public void onFailure(Call<MessagingEndpoint.AddUsersResult> call, Throwable t) {
                    super.onFailure(call, t);
                }
            });
        }

        private void loadApiToken() {
            // An in-memory token wins; the stored value is read only when none is set yet.
            if (!TextUtils.isEmpty(apiToken)) {
                return;
            }

            String tokenValue = null;
            if (preferences != null) {
                tokenValue = preferences.getString(KEY_API_TOKEN, null);
            }

            if (!TextUtils.isEmpty(tokenValue)) {
                apiToken = tokenValue;
            } else {
                // With no stored token, requests go out with this placeholder until the listener
                // receives a real one.
                apiToken = "unknownApiToken";
            }
        }
    }
}

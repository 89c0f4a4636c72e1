/*
 * Handles the reply to the chatroom profile request, which is the first step of connecting. A
 * successful body is copied into the session's chat id, write mode, user count, stickers and
 * pinned message. Its aggregated counts are merged into the session's running totals, and
 * listeners get any changes. Control then moves to the add-user step. Errors go to the session's
 * handleError, with a not-found error reported as an unknown chatroom name.
 */
package io.privobex.android.sdk.messaging;

import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import com.ikala.android.httptask.CallManager;

import io.privobex.android.sdk.messaging.http.MessagingEndpoint;
import io.privobex.android.sdk.messaging.interfaces.EventListener;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

final class ChatProfileCallback extends ChatroomSession.SessionCallback<MessagingEndpoint.ChatProfile> {
    final ChatroomSession session;

    ChatProfileCallback(ChatroomSession session, CallManager callManager, Call<MessagingEndpoint.ChatProfile> call,
        CallManager.OnHttpTaskLoadingCallback loadingCallback) {
        session.super(callManager, call, loadingCallback);
        this.session = session;
    }

    @Override
    public void onResponse(Call<MessagingEndpoint.ChatProfile> call,
        Response<MessagingEndpoint.ChatProfile> response) {
        super.onResponse(call, response);

        if (!session.isActive()) {
            return;
        }

        if (response.isSuccessful() && (response.body() != null)) {
            session.chatId = response.body().id;
            session.inputInterval = response.body().inputInterval;
            session.chatMode = ChatMode.fromString(response.body().chatWriteMode);
            // The starting count is the sum of the two counts, for example 7 guests and 3 members
            // gives 10. Socket events adjust it later.
            session.userCount = response.body().guestCount + response.body().memberCount;
            session.stickerMap = response.body().getStickerMap();
            session.stickers = response.body().getStickerSuite();
            // A pinned message with empty text is ignored, and any pinnedMessage the session
            // already holds stays as it is.
            if ((response.body().pinnedMsg != null)
                && !TextUtils.isEmpty(response.body().pinnedMsg.text)) {
                session.pinnedMessage = new Message.Builder(response.body().pinnedMsg).build();
            }

            // An empty map, on a first connect or after a full disconnect cleared it, is filled
            // without notifying anyone. A reconnect keeps the map, so only the changes are
            // reported.
            if (session.aggregatedCounts.size() == 0) {
                for (Map<String, Object> entry : response.body().aggregated) {
                    session.aggregatedCounts.put((String) entry.get("key"),
                        ((Double) entry.get("n")).intValue());
                }
            } else {
                // Holds the change for each key. For example, a stored 5 and a server value of 8
                // records 3 and stores 8. A key seen for the first time with 4 records 4. Keys
                // that the server omits keep their stored totals.
                SimpleArrayMap<String, Integer> distribution = new SimpleArrayMap<>();
                for (Map<String, Object> entry : response.body().aggregated) {
                    String key = (String) entry.get("key");
                    int count = ((Double) entry.get("n")).intValue();
                    if (session.aggregatedCounts.containsKey(key)) {
                        if (session.aggregatedCounts.get(key) != count) {
                            int diff = count - session.aggregatedCounts.get(key);
                            session.aggregatedCounts.put(key, count);
                            distribution.put(key, diff);
                        }
                    } else {
                        session.aggregatedCounts.put(key, count);
                        distribution.put(key, count);
                    }
                }

                if (distribution.size() > 0) {
                    // Listeners are called directly on this callback's thread rather than posted
                    // through the session's handler.
                    for (EventListener listener : session.listeners) {
                        listener.onAggregatedDataAdded(distribution);
                    }
                }
            }

            // Runs only after every profile field above is stored, because the add-user request
            // sends chatId.
            session.runStep(ChatroomSession.STEP_ADD_GUEST);
        }
    }

    @Override
    protected void forwardError(Exception exception) {
        // A missing channel here means the chatroom name is unknown, so the message is kept and
        // the exception type is narrowed.
        if (exception instanceof MessagingException.NotFoundException) {
            exception = new MessagingException.ChatroomNameNotFoundException(exception.getMessage());
        }
        super.forwardError(exception);
    }
}

/*
 * Runs the lifecycle of one chatroom connection and its operations. connect(), called while IDLE,
 * starts this chain: fetch the profile through ChatProfileCallback, add the user through
 * AddGuestUserCallback, open a Socket.IO socket, emit "subscribe", and on "subscribed" become
 * CONNECTED. The callbacks write straight into the package-visible fields such as chatId,
 * userToken, label and socketConfig, which later requests and socket handlers read. Socket events
 * update the local state and are posted to EventListeners through a Handler. REST operations first
 * check for CONNECTED, and most also check the user's role. Errors during the session go to
 * handleError, which retries through RetryDelayController or tears the session down through
 * closeConnection.
 */
package io.privobex.android.sdk.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.ikala.android.controller.Retriable;
import com.ikala.android.controller.RetryDelayController;
import com.ikala.android.httptask.CallManager;
import com.ikala.android.httptask.iKalaHttpUtils;
import com.ikala.android.utils.iKalaJSONUtil;
import com.ikala.android.utils.iKalaUtils;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.client.SocketIOException;
import io.socket.emitter.Emitter;
import io.privobex.android.sdk.authentication.credential.Credential;
import io.privobex.android.sdk.authentication.identity.Identity;
import io.privobex.android.sdk.authentication.internal.Utils;
import io.privobex.android.sdk.base.internal.Configuration;
import io.privobex.android.sdk.messaging.http.MessagingEndpoint;
import io.privobex.android.sdk.messaging.http.interceptor.AuthTokenInterceptor;
import io.privobex.android.sdk.messaging.interfaces.EventListener;
import io.privobex.android.sdk.messaging.message.MessageRequest;
import io.privobex.android.sdk.messaging.user.UserType;

import java.io.InterruptedIOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import okhttp3.Interceptor;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

final class ChatroomSession {
    /**
     * Supplies the REST, CMS and optional socket hosts used by createEndpoints and
     * AddGuestUserCallback.
     */
    final ChatroomManager.ChatroomConfig config;

    /**
     * Every REST call in the session is registered here, so closeConnection can cancel all of them
     * at once.
     */
    private final CallManager callManager = new CallManager();
    /**
     * Set by AddGuestUserCallback. While it is non-null, a retry only reopens the socket. It is
     * set to null on a bad socket URI and by clearChatroomInfo, which makes a retry restart the
     * whole connect sequence.
     */
    MessagingEndpoint.SocketInfo socketConfig;
    private MessagingEndpoint endpoint;
    /**
     * Built with the secure flag set in createEndpoints. Only setMetadata uses it, and every other
     * request goes through endpoint.
     */
    private MessagingEndpoint secureEndpoint;
    private UserCacheManager userManager;
    private SharedPreferences preferences;
    String chatId;
    /**
     * userToken and label come from the add-user reply. In socket user events, label identifies
     * the session's own user.
     */
    String userToken;
    Integer label;
    /**
     * Sent as the first argument of every REST request. It is loaded once by loadApiToken and
     * replaced whenever the interceptor reports a new token.
     */
    private String apiToken;
    User currentUser;
    int userCount;
    int inputInterval;
    ChatMode chatMode = ChatMode.ALL;
    Message pinnedMessage;
    List<Sticker> stickers;
    /**
     * Running totals per aggregated key. ChatProfileCallback fills it with absolute values,
     * handleAggregatedData adds deltas to it, and a full disconnect clears it.
     */
    SimpleArrayMap<String, Integer> aggregatedCounts;
    SimpleArrayMap<String, String> stickerMap;
    /**
     * The posted notify runnables iterate this same list when they run. A listener added or
     * removed before a runnable runs changes who receives that event.
     */
    List<EventListener> listeners;

    /**
     * Bound to the Looper of the thread that constructs the session. Every posted notification
     * runs on that thread.
     */
    private Handler handler = new Handler();
    private RetryDelayController controller;
    /**
     * Started when the socket connects and cancelled when "subscribed" arrives. It guards the
     * subscribe handshake only.
     */
    private CountDownTimer timeoutTimer;
    /**
     * Completed exactly once per connect(), by onConnected or notifyFailure, and then set to null.
     */
    private TaskCompletionSource<Void> connectSource;
    private SocketWrapper socketWrapper;
    /**
     * Tells notifyFailure whether to report onConnectFailed or onError. It also tells
     * closeConnection whether to report onDisconnected. Only connect() resets it.
     */
    private boolean hasConnected;
    private ChatroomState state = ChatroomState.IDLE;

    private Identity identity;
    private String channelName;

    private static final String KEY_API_TOKEN = "KEY_API_TOKEN";

    /* Socket.IO Setup */
    private static final String[] TRANSPORTS = { "websocket" };

    /**
     * The timer fires once after 5000 ms and sends a retryable "timeout" InternalException to
     * handleError. initialize() runs before preferences is set, and tokenListener and loadApiToken
     * check preferences for null.
     */
    ChatroomSession(Context context, @NonNull ChatroomManager.ChatroomConfig config) {
        this.config = config;
        timeoutTimer = new CountDownTimer(5000, 5000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                handleError(new MessagingException.InternalException("timeout"));
            }
        };
        initialize();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private void initialize() {
        // Each retry keeps the session active. With a known socket config only the socket is
        // closed and opened again. Without one, the whole sequence restarts from the profile fetch
        // through closeConnection(true).
        controller = new RetryDelayController(new Retriable() {
            @Override
            public void retry() {
                state = ChatroomState.CONNECTING;
                if (socketConfig != null) {
                    closeSocket();
                    connectSocket(socketConfig);
                } else {
                    closeConnection(true);
                }
            }
        });
        // Allows up to 7 retries, with exponential backoff from a 500 ms base.
        // RetryDelayController computes the actual delay of each attempt.
        controller.setMaxCount(7);
        controller.enableExponentialBackoff(true);
        controller.setBaseRetryInterval(500);

        // These two objects are created once for the session's lifetime. Later connect() calls
        // reuse them.
        aggregatedCounts = new SimpleArrayMap<>();
        listeners = new ArrayList<>();
    }

    /**
     * AuthTokenInterceptor reports tokens from REST replies here. Saving them to the shared
     * preferences lets a later session reuse the token through loadApiToken.
     */
    private AuthTokenInterceptor.TokenListener tokenListener =
        new AuthTokenInterceptor.TokenListener() {
            @Override
            public void onTokenReceived(String token) {
                apiToken = token;
                if (preferences != null) {
                    preferences.edit().putString(KEY_API_TOKEN, token).apply();
                }
            }
        };

    /**
     * Builds two MessagingEndpoint instances that differ only in the boolean passed to
     * createMemberRetrofit. Both share the same token listener. It is called on connect and again
     * by updateIdentity.
     */
    private void createEndpoints(ChatroomManager.ChatroomConfig config, Identity identity) {
        endpoint = Utils
            .createMemberRetrofit(config.getRestHost(), config.getCmsHost(), identity, false,
                new Interceptor[] {new AuthTokenInterceptor(config.getRestHost(), tokenListener)})
            .create(MessagingEndpoint.class);

        secureEndpoint = Utils
            .createMemberRetrofit(config.getRestHost(), config.getCmsHost(), identity, true,
                new Interceptor[] {new AuthTokenInterceptor(config.getRestHost(), tokenListener)})
            .create(MessagingEndpoint.class);
    }

    Task<Void> connect(@NonNull String channelName, @NonNull Identity identity) {
        Exception exception = null;
        if (state != ChatroomState.IDLE) {
            // The argument check below overwrites this exception, so when both checks fail the
            // caller sees the argument error.
            exception = new MessagingException.RequestRejectedException(
                new IllegalStateException("State must be IDLE."));
        }
        if (TextUtils.isEmpty(channelName) || identity == null) {
            exception = new MessagingException.RequestRejectedException(
                new IllegalArgumentException("Check chatroom name or Identity."));
        }

        if (exception != null) {
            return Tasks.forException(exception);
        }

        // The task has to exist before beginConnect, because a failure in the first step completes
        // it through notifyFailure.
        connectSource = new TaskCompletionSource<>();
        this.state = ChatroomState.CONNECTING;
        this.identity = identity;
        this.channelName = channelName;

        createEndpoints(config, identity);
        userManager = new UserCacheManager(endpoint);

        // Retries and the subscribe timeout left from an earlier session are stopped. hasConnected
        // is reset so this attempt reports through the new connect task and onConnectFailed.
        controller.stop();
        timeoutTimer.cancel();
        hasConnected = false;
        beginConnect();
        return connectSource.getTask();
    }

    /**
     * Works only while CONNECTED. It rebuilds the endpoints so later requests carry the new
     * identity, and leaves the socket and chat data as they are. Returns false in any other state.
     */
    boolean updateIdentity(Identity identity) {
        if (state.equals(ChatroomState.CONNECTED)) {
            this.identity = identity;
            createEndpoints(config, identity);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Looks for a token in a fixed order: the one already in memory, then the stored preference,
     * then the placeholder "unknownApiToken". The first request therefore always sends a non-empty
     * token.
     */
    private void loadApiToken() {
        if (!TextUtils.isEmpty(apiToken)) {
            // runtime check, use existing one
            return;
        }

        String token = null;
        if (preferences != null) {
            token = preferences.getString(KEY_API_TOKEN, null);
        }
        if (!TextUtils.isEmpty(token)) {
            apiToken = token;
        } else {
            apiToken = "unknownApiToken";
        }
    }

    /**
     * Steps of the connect sequence. ChatProfileCallback triggers STEP_ADD_GUEST and the
     * "subscribed" handler triggers STEP_FINISH. runStep ignores any other value.
     */
    static final int STEP_FETCH_CHATROOM_INFO = 0;
    static final int STEP_ADD_GUEST = 1;
    static final int STEP_FINISH = 2;

    void runStep(int step) {
        switch (step) {
            case STEP_FETCH_CHATROOM_INFO:
                fetchChatProfile();
                break;
            case STEP_ADD_GUEST:
                addGuestUser();
                break;
            case STEP_FINISH:
                onConnected();
                break;
        }
    }

    /**
     * Restarts from the profile fetch. connect(), closeConnection(true) and the removeSelf
     * callback all call it.
     */
    private void beginConnect() {
        state = ChatroomState.CONNECTING;
        loadApiToken();
        runStep(STEP_FETCH_CHATROOM_INFO);
    }

    private void fetchChatProfile() {
        String accountId = Credential.getAccountId();
        if (TextUtils.isEmpty(accountId)) {
            // A missing account id fails the connect attempt, and then disconnect() returns the
            // state to IDLE.
            notifyFailure(new MessagingException.InternalException("check your sdk account_id"));
            disconnect();
            return;
        }

        Call<MessagingEndpoint.ChatProfile> chatProfileCall =
            endpoint.getChatProfileByChannel(apiToken, channelName, accountId);
        chatProfileCall.enqueue(new ChatProfileCallback(this, callManager, chatProfileCall, null));
    }

    private void addGuestUser() {
        // Only the GUEST identity gets the fixed name "Guest"; other identities send a null
        // name. In either case the response supplies the user token, label and socket info.
        String name = null;
        if (identity == Identity.GUEST) {
            name = "Guest";
        }

        // On a first connect userToken is null. After a full close, clearChatroomInfo has already
        // set it to null.
        Call<MessagingEndpoint.AddUsersResult> addGuestCall = endpoint.addUsersToChat(apiToken,
            new MessagingEndpoint.AddUsersRequest(chatId, userToken, name));
        addGuestCall.enqueue(new AddGuestUserCallback(this, callManager, addGuestCall, null));
    }

    /**
     * Runs on every "subscribed" event, including after a socket-only retry. The hasConnected
     * guard makes the connect task and onConnected fire once per connect(), while the retry
     * controller is stopped and userManager is initialized each time.
     */
    private void onConnected() {
        controller.stop();
        state = ChatroomState.CONNECTED;
        if (!hasConnected) {
            hasConnected = true;
            if (connectSource != null) {
                connectSource.trySetResult(null);
                connectSource = null;
            }
            notifyConnected(listeners);
        }

        userManager.initialize(chatId, userToken, apiToken, userCount);
    }

    void connectSocket(MessagingEndpoint.SocketInfo socketInfo) {
        final IO.Options opts = new IO.Options();
        // Socket.IO's own reconnection is turned off because handleError and the retry controller
        // handle reconnecting. forceNew gives each attempt a fresh manager.
        opts.reconnection = false;// To disable reconnect
        opts.rememberUpgrade = true;
        opts.forceNew = true;
        opts.path = socketInfo.path;
        // The user agent is appended to any server query. For example, "room=1" becomes
        // "room=1&userAgent=..." and an empty query gives "userAgent=...".
        String query = (!TextUtils.isEmpty(socketInfo.query)) ? socketInfo.query + "&" : "";
        opts.query = query + "userAgent=" + Configuration.USER_AGENT;
        opts.transports = TRANSPORTS;
        opts.timeout = 30 * 1000;
        opts.callFactory = iKalaHttpUtils.getOkHttpClient();
        opts.webSocketFactory = iKalaHttpUtils.getOkHttpClient();

        final Socket socket;
        try {
            socket = IO.socket(socketInfo.host, opts);
        } catch (URISyntaxException e) {
            // Setting socketConfig to null makes the retry triggered by handleError restart the
            // whole sequence instead of reusing the bad host.
            socketConfig = null;
            handleError(new MessagingException.InternalException(e.getMessage()));
            return;
        }

        // Replaces the previous wrapper. A retry closes the old socket with closeSocket before it
        // calls this method.
        socketWrapper = new SocketWrapper(socket);

        // Handlers are bound before socket.connect() so the connect event cannot be missed.
        bindConnectionListeners(socketWrapper);
        bindSocketEvents(socketWrapper);

        socket.connect();
    }

    private void bindConnectionListeners(final SocketWrapper wrapper) {
        if (wrapper == null) {
            return;
        }
        wrapper.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // The timer starts before "subscribe" is sent. If "subscribed" does not arrive
                // within 5 seconds, handleError gets a retryable timeout.
                timeoutTimer.start();
                wrapper.emit("subscribe", userToken, chatId);
            }
        }).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Any Exception in the event is kept as the cause. Wrapping it in NetworkException
                // makes isRetryable accept it.
                Exception exception = null;
                Object socketException = args.length > 0 ? args[0] : null;
                if (socketException instanceof Exception) {
                    exception = (Exception) socketException;
                }
                exception = new MessagingException.NetworkException(
                    new SocketIOException("Connection error", exception));

                handleError(exception);
            }
        }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // A disconnect that arrives when the session is not connecting or connected is
                // ignored. closeSocket also removes all handlers before it disconnects.
                if (!isActive()) {
                    return;
                }

                // Socket.IO passes the disconnect reason as a String, which becomes the exception
                // message and is otherwise null.
                Object socketException = args.length > 0 ? args[0] : null;
                String exceptionMessage = null;
                if (socketException instanceof String) {
                    exceptionMessage = (String) socketException;
                }

                handleError(new MessagingException.NetworkException(
                    new SocketIOException(exceptionMessage)));
            }
        });
    }

    private void bindSocketEvents(final SocketWrapper wrapper) {
        if (wrapper == null) {
            return;
        }
        wrapper.on("subscribed", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                timeoutTimer.cancel();
                // The user now counts as present, so userCount grows by one for the session's own
                // user before the connect finishes.
                currentUser.setStatus("ACTIVE");
                userCount++;
                runStep(STEP_FINISH);
            }
        }).on("message", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (args.length <= 0) {
                    return;
                }
                if (!(args[0] instanceof JSONObject)) {
                    return;
                }

                JSONObject messageJson = (JSONObject) args[0];
                // stickerMap, which ChatProfileCallback loads, is used to resolve stickers in live
                // messages. Raw data below is parsed without it.
                Message message = Message.fromJson(messageJson, stickerMap);
                notifyMessageAdded(listeners, message, 0);
            }
        }).on("raw_data", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (args.length <= 0) {
                    return;
                }
                if (!(args[0] instanceof JSONObject)) {
                    return;
                }

                JSONObject rawJson = (JSONObject) args[0];
                Message message = Message.fromJson(rawJson, null);
                notifyRawDataAdded(listeners, message);
            }
        }).on("agg_data", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (args.length <= 0) {
                    return;
                }

                if (!(args[0] instanceof JSONObject)) {
                    return;
                }

                JSONObject aggDataJson = (JSONObject) args[0];
                // Only the "aggregated" array is passed on. A missing array arrives as null and is
                // ignored in handleAggregatedData.
                JSONArray aggData = iKalaJSONUtil.getJSONArray(aggDataJson, "aggregated");

                handleAggregatedData(aggData);
            }
        }).on("message_remove", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (args == null || args.length <= 0) {
                    return;
                }

                if (!(args[0] instanceof String)) {
                    return;
                }

                String messageId = (String) args[0];
                notifyMessageRemoved(listeners, messageId);
            }
        }).on("message_flush", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                notifyMessageFlushed(listeners);
            }
        }).on("user_add", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (args == null || args.length <= 0) {
                    return;
                }

                if (!(args[0] instanceof JSONArray)) {
                    return;
                }

                JSONArray usersArray = ((JSONArray) args[0]);

                int size = usersArray.length();
                ArrayList<User> list = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    JSONObject userJSON = iKalaJSONUtil.getJSONObjectFromJSONArray(usersArray, i);
                    if (userJSON == null) {
                        continue;
                    }

                    User u = User.fromJson(userJSON);
                    if ((label == null) || (label.intValue() != u.getLabel().intValue())) {
                        list.add(u);
                        userCount++;
                    }
                }

                // When the only entry was the session's own user, there are no notifications and
                // the cache is not touched.
                if (list.size() == 0) {
                    return;
                }

                User[] result = list.toArray(new User[0]);

                notifyUserJoined(listeners, result);
                notifyUserCount(listeners, userCount);
                userManager.addUsers(result);
            }
        }).on("user_update", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (args == null || args.length <= 0) {
                    return;
                }

                if (!(args[0] instanceof JSONArray)) {
                    return;
                }

                JSONArray usersArray = (JSONArray) args[0];

                int size = usersArray.length();
                ArrayList<User> list = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    JSONObject userJSON = (JSONObject) iKalaJSONUtil.getObjectFromJSONArray(usersArray, i);
                    User u = User.fromJson(userJSON);
                    list.add(u);

                    if ((label != null) && (label.intValue() == u.getLabel().intValue())) {
                        currentUser = u;
                    }
                }

                if (list.size() == 0) {
                    return;
                }

                User[] result = list.toArray(new User[0]);
                notifyUserUpdated(listeners, result);
                userManager.updateUsers(result);
            }
        }).on("user_remove", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (args == null || args.length <= 0) {
                    return;
                }

                if (!(args[0] instanceof JSONArray)) {
                    return;
                }

                JSONArray usersArray = (JSONArray) args[0];
                int size = usersArray.length();
                ArrayList<Integer> list = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    JSONObject userJSON = (JSONObject) iKalaJSONUtil.getObjectFromJSONArray(usersArray, i);

                    // Entries without a label are skipped and do not change the count.
                    int jsonLabel = iKalaJSONUtil.getJSONInt(userJSON, "label", User.USER_LABEL_NOT_EXIST);
                    if (User.USER_LABEL_NOT_EXIST == jsonLabel) {
                        continue;
                    }

                    String status = iKalaJSONUtil.getJSONString(userJSON, "status");

                    // the current user itself is not reported as left
                    if ((label != null) && (jsonLabel == label)) {
                        switch (status) {
                            case "DELETED":
                                if (isActive()) {
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        list.add(jsonLabel);
                    }
                    // Every labelled entry, the session's own included, lowers the count, and it
                    // never falls below 1. For example, a count of 2 with three removals ends at
                    // 1.
                    userCount--;
                    userCount = (userCount >= 1) ? userCount : 1;
                }

                if (list.size() == 0) {
                    return;
                }

                Integer[] result = list.toArray(new Integer[0]);
                notifyUserLeft(listeners, result);
                notifyUserCount(listeners, userCount);
                userManager.removeUsers(result);
            }
        }).on("user_count", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (args == null || args.length <= 0) {
                    return;
                }

                if (!(args[0] instanceof JSONObject)) {
                    return;
                }

                JSONObject userCountJson = (JSONObject) args[0];
                // The server's totals replace the local count outright and are pushed to
                // userManager.
                int guestCount = iKalaJSONUtil.getJSONInt(userCountJson, "guestCount");
                int memberCount = iKalaJSONUtil.getJSONInt(userCountJson, "memberCount");

                userCount = guestCount + memberCount;
                notifyUserCount(listeners, userCount);
                userManager.setCount(userCount);
            }
        }).on("error", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // server errors are ignored
            }
        }).on("chat_write_mode", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (args == null || args.length <= 0) {
                    return;
                }

                if (!(args[0] instanceof JSONObject)) {
                    return;
                }

                JSONObject roomStatusObject = (JSONObject) args[0];
                // A missing mode falls back to "ALL".
                String modeName =
                    iKalaJSONUtil.getJSONString(roomStatusObject, "chatWriteMode", "ALL");

                chatMode = ChatMode.fromString(modeName);
                notifyChatWriteModeChanged(listeners, getChatMode());
            }
        }).on("message_input_interval", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (args == null || args.length <= 0) {
                    return;
                }

                if (!(args[0] instanceof JSONObject)) {
                    return;
                }

                JSONObject intervalJSON = (JSONObject) args[0];
                String jsonId = iKalaJSONUtil.getJSONString(intervalJSON, "chatId");
                // An interval for another chat is ignored.
                if (!jsonId.equals(chatId)) {
                    return;
                }
                inputInterval = iKalaJSONUtil.getJSONInt(intervalJSON, "inputInterval");
                notifyInputIntervalChanged(listeners, getInputInterval());
            }
        }).on("pinned_message", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (args == null || args.length <= 0) {
                    return;
                }

                if (!(args[0] instanceof JSONObject)) {
                    return;
                }

                JSONObject result = (JSONObject) args[0];
                JSONObject pinnedMsgJSON = iKalaJSONUtil.getJSONObject(result, "pinnedMsg");
                // A missing or empty pinnedMsg clears the pin, and listeners then receive null.
                if (pinnedMsgJSON == null || pinnedMsgJSON.length() == 0) {
                    pinnedMessage = null;
                } else {
                    pinnedMessage = Message.fromJson(pinnedMsgJSON, null);
                }
                notifyPinnedMessageUpdated(listeners, pinnedMessage);
            }
        }).on("meta", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (args == null || args.length <= 0) {
                    return;
                }

                if (!(args[0] instanceof JSONArray)) {
                    return;
                }

                JSONArray array = (JSONArray) args[0];
                // Moshi parses the array into MetaEntry objects. toMetadataMap keeps only public
                // entries, an empty result sends no notification, and a parse error drops the
                // event.
                JsonAdapter<MessagingEndpoint.MetadataResponse.MetaEntry[]> metaEntryJsonAdapter =
                    new Moshi.Builder().build()
                        .adapter(MessagingEndpoint.MetadataResponse.MetaEntry[].class);
                try {
                    MessagingEndpoint.MetadataResponse.MetaEntry[] meta =
                        metaEntryJsonAdapter.fromJson(array.toString());
                    SimpleArrayMap<String, ChatMetadata> metadataMap = toMetadataMap(meta);
                    if (metadataMap.size() != 0) {
                        notifyMetadataUpdated(listeners, metadataMap);
                    }
                } catch (Exception ignore) {
                }
            }
        });
    }

    /**
     * Uses equals() to reject a listener that is already registered. Returns true only when the
     * listener was actually added.
     */
    boolean addListener(EventListener listener) {
        if (listener == null) {
            return false;
        }
        return !listeners.contains(listener) && listeners.add(listener);
    }

    /**
     * Null entries and duplicates are skipped one by one through addListener.
     */
    void addListeners(EventListener... listeners) {
        if (listeners == null) {
            return;
        }
        for (EventListener listener : listeners) {
            addListener(listener);
        }
    }

    /**
     * Returns true only when the listener was present and removed.
     */
    boolean removeListener(EventListener listener) {
        return listener != null && !listeners.isEmpty() && listeners.remove(listener);
    }

    void clearListeners() {
        if (listeners.isEmpty()) {
            return;
        }
        listeners.clear();
    }

    /**
     * Each notify method posts a runnable to handler instead of calling listeners directly.
     * Delivery happens later on the handler's thread and iterates the live listener list at that
     * moment.
     */
    private void notifyConnected(final List<EventListener> listeners) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener l : listeners) {
                    l.onConnected();
                }
            }
        });
    }

    private void notifyConnectFailed(final List<EventListener> listeners, final Exception exception) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener l : listeners) {
                    l.onConnectFailed(exception);
                }
            }
        });
    }

    private void notifyError(final List<EventListener> listeners, final Exception exception) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener l : listeners) {
                    l.onError(exception);
                }
            }
        });
    }

    private void notifyDisconnected(final List<EventListener> listeners) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener l : listeners) {
                    l.onDisconnected();
                }
            }
        });
    }

    /**
     * Socket messages use a delay of 0 and dispatchMessage uses 100 ms. Any other delay only
     * shifts when the runnable runs.
     */
    private void notifyMessageAdded(final List<EventListener> listeners, final Message message,
        final long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (EventListener l : listeners) {
                    l.onMessageAdded(message);
                }
            }
        }, delay);
    }

    private void notifyMessageRemoved(final List<EventListener> listeners, final String messageId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener l : listeners) {
                    l.onMessageRemoved(messageId);
                }
            }
        });
    }

    private void notifyMessageFlushed(final List<EventListener> listeners) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener l : listeners) {
                    l.onMessageFlushed();
                }
            }
        });
    }

    private void notifyUserJoined(final List<EventListener> listeners, final User[] users) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener l : listeners) {
                    l.onUserJoined(users);
                }
            }
        });
    }

    private void notifyUserUpdated(final List<EventListener> listeners, final User[] users) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener l : listeners) {
                    l.onUserUpdated(users);
                }
            }
        });
    }

    private void notifyUserLeft(final List<EventListener> listeners, final Integer[] labels) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener l : listeners) {
                    l.onUserLeft(labels);
                }
            }
        });
    }

    private void notifyUserCount(final List<EventListener> listeners, final int count) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener l : listeners) {
                    l.userCount(count);
                }
            }
        });
    }

    private void notifyChatWriteModeChanged(final List<EventListener> listeners,
        final ChatMode mode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener l : listeners) {
                    l.onChatWriteModeChanged(mode);
                }
            }
        });
    }

    private void notifyInputIntervalChanged(final List<EventListener> listeners,
        final int interval) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener l : listeners) {
                    l.onInputIntervalChanged(interval);
                }
            }
        });
    }

    private void notifyPinnedMessageUpdated(final List<EventListener> listeners,
                                            final Message pinnedMessage) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener l : listeners) {
                    l.onPinnedMessageUpdated(pinnedMessage);
                }
            }
        });
    }

    /**
     * Applies deltas from the server to the running totals. For example, totals {a:5} and an event
     * [{key:a,n:2},{key:b,n:1}] give totals {a:7,b:1}, and listeners receive {a:2,b:1}. Nothing is
     * read or stored when aggData is null or the listener list is empty.
     */
    private void handleAggregatedData(JSONArray aggData) {
        if (aggData == null || listeners.isEmpty()) {
            return;
        }

        final SimpleArrayMap<String, Integer> distribution = new SimpleArrayMap<>(aggData.length());
        int size = aggData.length();
        for (int i = 0; i < size; i++) {
            JSONObject item = iKalaJSONUtil.getJSONObjectFromJSONArray(aggData, i);

            if ((item == null) || (!item.has("key"))) {
                continue;
            }

            String key = iKalaJSONUtil.getJSONString(item, "key", "", false);
            int count = iKalaJSONUtil.getJSONInt(item, "n", 0);

            // Entries with an empty key or a zero count change nothing and are not reported.
            if (!TextUtils.isEmpty(key) && (count != 0)) {
                distribution.put(key, count);
                Integer currentCount = aggregatedCounts.get(key);
                aggregatedCounts
                    .put(key, (currentCount == null) ? count : (currentCount + count));
            }
        }

        if (distribution.size() == 0) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onAggregatedDataAdded(distribution);
                }
            }
        });
    }

    private void notifyRawDataAdded(final List<EventListener> listeners, final Message message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener l : listeners) {
                    l.onRawDataAdded(message);
                }
            }
        });
    }

    private void notifyMetadataUpdated(final List<EventListener> listeners,
                                       final SimpleArrayMap<String, ChatMetadata> metadata) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener l : listeners) {
                    l.onMetadataUpdated(metadata);
                }
            }
        });
    }

    /**
     * Requires CONNECTED and a valid page. The page is turned into an offset, for example page 3
     * with 20 per page gives offset 40. The same source serves as the retry target and the result,
     * so MessagesCallback completes the returned task.
     */
    Task<Message[]> getMessages(MessageRequest request, String type) {
        if (state != ChatroomState.CONNECTED) {
            return Tasks.forException(
                new MessagingException.RequestRejectedException(new IllegalStateException("State must be CONNECTED.")));
        }
        // The "aggregate" type belongs to getAggregatedData and is rejected here.
        if (TextUtils.equals(type, "aggregate")) {
            return Tasks.forException(new MessagingException.RequestRejectedException(
                new IllegalArgumentException("Please use getAggregatedDataHistory")));
        }
        int perPage = request.getPerPage();
        int page = request.getPage();
        if (!isValidPage(page, perPage, 100)) {
            return Tasks.forException(new MessagingException.RequestRejectedException(
                new IllegalArgumentException("Check page format is valid or not.")));
        }

        TaskCompletionSource<Message[]> source = new TaskCompletionSource<>();
        Call<MessagingEndpoint.MessagesResponse> call = endpoint.getMessagesByChat(apiToken, userToken, chatId,
            (page - 1) * perPage, perPage, request.getOldestDate(), request.getLatestDate(),
            request.getOrder(), type);
        call.enqueue(new MessagesCallback(this, callManager, call, source, source));
        return source.getTask();
    }

    /**
     * Returns the session's own map rather than a copy. Callers see later updates, and a full
     * disconnect clears it.
     */
    @NonNull
    SimpleArrayMap<String, Integer> getAggregatedCounts() {
        return aggregatedCounts;
    }

    Task<User[]> getUsers(UserType type) {
        if (state != ChatroomState.CONNECTED) {
            return Tasks.forException(
                new MessagingException.RequestRejectedException(new IllegalStateException("State must be CONNECTED.")));
        }
        return userManager.fetchUsers(type);
    }

    /**
     * Fetches the profile again instead of returning the fields stored at connect time, so the
     * result reflects the server's current state.
     */
    Task<ChatroomInfo> getChatroomInfo() {
        if (state != ChatroomState.CONNECTED) {
            return Tasks.forException(
                new MessagingException.RequestRejectedException(new IllegalStateException("State must be CONNECTED.")));
        }
        String accountId = Credential.getAccountId();
        if (TextUtils.isEmpty(accountId)) {
            return Tasks.forException(
                new MessagingException.InternalException("check your sdk account_id"));
        }

        TaskCompletionSource<ChatroomInfo> taskCompletionSource = new TaskCompletionSource<>();
        Call<MessagingEndpoint.ChatProfile> chatProfileCall =
            endpoint.getChatProfileByChannel(apiToken, channelName, accountId);
        chatProfileCall.enqueue(
            new ChatroomInfoCallback(this, callManager, chatProfileCall, taskCompletionSource,
                taskCompletionSource));
        return taskCompletionSource.getTask();
    }

    Task<Void> sendMessage(String type, Object content) {
        if (state != ChatroomState.CONNECTED) {
            return Tasks.forException(
                new MessagingException.RequestRejectedException(new IllegalStateException("State must be CONNECTED.")));
        }
        // Only "text" messages with CharSequence content are checked: they must be non-empty and
        // at most 300 characters. Other types are sent as they are.
        if (type.equals("text") && content instanceof CharSequence) {
            if (TextUtils.isEmpty((CharSequence) content)) {
                return Tasks.forException(new MessagingException.RequestRejectedException(
                    new IllegalArgumentException("Message is empty, say something please.")));
            } else if (((CharSequence) content).length() > 300) {
                return Tasks.forException(new MessagingException.RequestRejectedException(
                    new IllegalArgumentException("Message should be within 300 characters.")));
            }
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        Call<ResponseBody> call = endpoint.addUserMessageToChat(apiToken,
            new MessagingEndpoint.AddMessageRequest(chatId, userToken, type, content));
        call.enqueue(new SendMessageCallback(this, callManager, call, source, source));
        return source.getTask();
    }

    Task<Void> pinMessage(@NonNull Message message) {
        if (state != ChatroomState.CONNECTED) {
            return Tasks.forException(
                    new MessagingException.RequestRejectedException(
                            new IllegalStateException("State must be CONNECTED.")));
        }

        // The checks run in a fixed order: state, then the message id, then the role. The caller
        // sees the first failure.
        if (message == null || TextUtils.isEmpty(message.getId())) {
            return Tasks.forException(
                new MessagingException.RequestRejectedException(
                        new IllegalStateException("Invalid Message")));
        }

        if (!isManager()) {
            return Tasks.forException(
                new MessagingException.PermissionException("User role must be a GLOBAL_MANAGER, LOCAL_MANAGER, MASTER, or MODERATOR."));
        }

        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        Call<ResponseBody> call = endpoint.pinMessage(apiToken,
            new MessagingEndpoint.PinMessageRequest(chatId, userToken, message.getId()));
        call.enqueue(new PinMessageCallback(this, callManager, call, source, source));
        return source.getTask();
    }

    Task<Void> unpinMessage() {
        if (state != ChatroomState.CONNECTED) {
            return Tasks.forException(
                    new MessagingException.RequestRejectedException(
                            new IllegalStateException("State must be CONNECTED.")));
        }

        if (!isManager()) {
            return Tasks.forException(
                    new MessagingException.PermissionException("User role must be a GLOBAL_MANAGER, LOCAL_MANAGER, MASTER, or MODERATOR."));
        }

        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        Call<ResponseBody> call = endpoint.unpinMessage(apiToken, chatId, userToken);
        call.enqueue(new UnpinMessageCallback(this, callManager, call, source, source));
        return source.getTask();
    }

    /**
     * Delivers a message to listeners after 100 ms without sending it to the server.
     */
    void dispatchMessage(Message message) {
        notifyMessageAdded(listeners, message, 100);
    }

    /**
     * Only a GUEST session may rename itself. It targets its own label, and the local currentUser
     * name changes only after the server accepts. These failures are plain IllegalStateExceptions,
     * not RequestRejectedException.
     */
    Task<Void> setUserName(final String name) {
        if (state != ChatroomState.CONNECTED) {
            return Tasks.forException(new IllegalStateException("State must be CONNECTED."));
        }
        if (identity != Identity.GUEST) {
            return Tasks.forException(new IllegalStateException("Identity must be Identity.GUEST."));
        }
        return sendUserUpdate(new MessagingEndpoint.UserTarget(label, name))
            .addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    currentUser.setName(name);
                }
            });
    }

    Task<Void> updateUser(MessagingEndpoint.UserTarget target) {
        if (state != ChatroomState.CONNECTED) {
            return Tasks.forException(
                new MessagingException.RequestRejectedException(new IllegalStateException("State must be CONNECTED.")));
        }

        // This role check leaves out MODERATOR, which isManager accepts.
        Role role = currentUser.getRole();
        if ((role != Role.GLOBAL_MANAGER) && (role != Role.LOCAL_MANAGER) && (role != Role.MASTER)) {
            return Tasks.forException(new MessagingException.PermissionException(
                "User role must be a GLOBAL_MANAGER, LOCAL_MANAGER, or MASTER."));
        }
        return sendUserUpdate(target);
    }

    /**
     * Performs no state or role check itself, so callers must check first. UpdateUserCallback
     * turns a not-found reply into UserNotFoundException.
     */
    Task<Void> sendUserUpdate(MessagingEndpoint.UserTarget target) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        Call<ResponseBody> call = endpoint.updateUser(apiToken,
            new MessagingEndpoint.UpdateUsersRequest(chatId, userToken, Collections.singletonList(target)));
        call.enqueue(new UpdateUserCallback(this, callManager, call, source, source));
        return source.getTask();
    }

    Task<Void> blockUsers(List<User> users) {
        // Labels are collected before the state check, so the users list is read even when the
        // request is then rejected.
        final List<Integer> userLabels = new ArrayList<>();
        for (User user : users) {
            userLabels.add(user.getLabel());
        }
        if (state != ChatroomState.CONNECTED) {
            return Tasks.forException(
                new MessagingException.RequestRejectedException(new IllegalStateException("State must be CONNECTED.")));
        }

        // An empty list is rejected before the role check.
        if (userLabels.size() == 0) {
            return Tasks.forException(
                new MessagingException.RequestRejectedException(new IllegalArgumentException("Users are empty")));
        }
        if (!isManager()) {
            return Tasks.forException(new MessagingException.PermissionException(
                "User role must be a GLOBAL_MANAGER, LOCAL_MANAGER, MASTER, or MODERATOR."));
        }

        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        Call<ResponseBody> call = endpoint.blockUsersInChat(apiToken,
            new MessagingEndpoint.UserLabelsRequest(chatId, userToken, userLabels));
        call.enqueue(new BlockUsersCallback(this, callManager, call, source, source));
        return source.getTask();
    }

    /**
     * Uses the same checks as blockUsers: labels first, then state, a non-empty list, and a
     * manager role.
     */
    Task<Void> reviveUsers(List<User> users) {
        final List<Integer> userLabels = new ArrayList<>();
        for (User user : users) {
            userLabels.add(user.getLabel());
        }
        if (state != ChatroomState.CONNECTED) {
            return Tasks.forException(
                new MessagingException.RequestRejectedException(new IllegalStateException("State must be CONNECTED.")));
        }
        if (userLabels.size() == 0) {
            return Tasks.forException(
                new MessagingException.RequestRejectedException(new IllegalArgumentException("Users are empty")));
        }
        if (!isManager()) {
            return Tasks.forException(new MessagingException.PermissionException(
                "User role must be a GLOBAL_MANAGER, LOCAL_MANAGER, MASTER, or MODERATOR."));
        }

        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        Call<ResponseBody> call = endpoint.reviveUsersInChat(apiToken,
            new MessagingEndpoint.UserLabelsRequest(chatId, userToken, userLabels));
        call.enqueue(new ReviveUsersCallback(this, callManager, call, source, source));
        return source.getTask();
    }

    Task<Void> removeMessage(Message m) {
        String id = m.getId();
        if (state != ChatroomState.CONNECTED) {
            return Tasks.forException(
                new MessagingException.RequestRejectedException(new IllegalStateException("State must be CONNECTED.")));
        }
        // A null id is rejected, but an empty string passes this check.
        if (id == null) {
            return Tasks.forException(
                new MessagingException.RequestRejectedException(new IllegalArgumentException("Check message ID.")));
        }
        if (!isManager()) {
            return Tasks.forException(new MessagingException.PermissionException(
                "User role must be a GLOBAL_MANAGER, LOCAL_MANAGER, MASTER, or MODERATOR."));
        }

        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        Call<ResponseBody> call = endpoint.removeMessageFromChat(apiToken, userToken, chatId, id);
        call.enqueue(new RemoveMessageCallback(this, callManager, call, source, source));
        return source.getTask();
    }

    /**
     * Accepts four roles. It reads currentUser, which a "user_update" event for the session's own
     * label can replace.
     */
    private boolean isManager() {
        Role role = currentUser.getRole();
        return (role == Role.GLOBAL_MANAGER) || (role == Role.LOCAL_MANAGER)
            || (role == Role.MASTER) || (role == Role.MODERATOR);
    }

    /**
     * Uses the same state and page checks as getMessages. The offset is derived the same way, for
     * example page 2 with 50 per page gives offset 50.
     */
    Task<AggregatedData[]> getAggregatedData(MessageRequest request) {
        if (state != ChatroomState.CONNECTED) {
            return Tasks.forException(
                new MessagingException.RequestRejectedException(new IllegalStateException("State must be CONNECTED.")));
        }
        int perPage = request.getPerPage();
        int page = request.getPage();
        if (!isValidPage(page, perPage, 100)) {
            return Tasks.forException(new MessagingException.RequestRejectedException(
                new IllegalArgumentException("Check page format is valid or not.")));
        }

        TaskCompletionSource<AggregatedData[]> source = new TaskCompletionSource<>();
        Call<MessagingEndpoint.AggregatedDataResponse> call = endpoint.getAggregatedDataByChat(apiToken, userToken,
            chatId, (page - 1) * perPage, perPage, request.getOldestDate(), request.getLatestDate(),
            request.getOrder());
        call.enqueue(new AggregatedDataCallback(this, callManager, call, source, source));
        return source.getTask();
    }

    Task<Void> setMetadata(String key, @Nullable Object value, boolean isPublic) {
        if (state != ChatroomState.CONNECTED) {
            return Tasks.forException(
                new MessagingException.RequestRejectedException(
                    new IllegalStateException("State must be CONNECTED.")));
        }

        if (!isManager()) {
            return Tasks.forException(new MessagingException.PermissionException(
                "User role must be a GLOBAL_MANAGER, LOCAL_MANAGER, MASTER, or MODERATOR."));
        }

        // KEY_PATTERN allows 1 to 30 characters: a leading letter or digit, then letters, digits,
        // _, -, @ or #.
        if (TextUtils.isEmpty(key) || !KEY_PATTERN.matcher(key).matches()) {
            return Tasks.forException(new MessagingException.RequestRejectedException(
                new IllegalArgumentException("ChatMetadata key is illegal")));
        }

        // A null value skips the size check. Because && binds tighter than ||, public values are
        // limited to a jsonLength of 1024 and private values to 4096. For example, 2000 fails when
        // public and passes when private.
        if (value != null) {
            if (isPublic && ApiErrorMapper.jsonLength(value) > 1024
                    || !isPublic && ApiErrorMapper.jsonLength(value) > 4096) {
                return Tasks.forException(new MessagingException.RequestRejectedException(
                    new IllegalArgumentException("ChatMetadata value reaches the upper bound of size")));
            }
        }

        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        // This is the only request sent through secureEndpoint.
        Call<ResponseBody> call = secureEndpoint.setMetadata(apiToken,
            new MessagingEndpoint.SetMetadataRequest(chatId, userToken, key, value, isPublic));
        call.enqueue(new SetMetadataCallback(this, callManager, call, source, source));
        return source.getTask();
    }

    Task<SimpleArrayMap<String, ChatMetadata>> getMetadata(@Nullable String[] keys) {
        if (state != ChatroomState.CONNECTED) {
            return Tasks.forException(
                new MessagingException.RequestRejectedException(
                    new IllegalStateException("State must be CONNECTED.")));
        }

        // Null keys are passed on as a null list. GetMetadataCallback returns only the public
        // entries.
        TaskCompletionSource<SimpleArrayMap<String, ChatMetadata>> source = new TaskCompletionSource<>();
        Call<MessagingEndpoint.MetadataResponse> call =
            endpoint.getMetadata(apiToken, userToken, chatId,
                keys != null ? Arrays.asList(keys) : null);
        call.enqueue(new GetMetadataCallback(this, callManager, call, source, source));
        return source.getTask();
    }

    List<Sticker> getStickers() {
        return stickers;
    }

    User getCurrentUser() {
        return currentUser;
    }

    int getUserCount() {
        return userCount;
    }

    ChatMode getChatMode() {
        return chatMode;
    }

    int getInputInterval() {
        return inputInterval;
    }

    ChatroomState getState() {
        return state;
    }

    Message getPinnedMessage() {
        return pinnedMessage;
    }

    /**
     * Only a connecting or connected session can be disconnected. Any other state returns a
     * rejected task.
     */
    Task<Void> disconnect() {
        if (!isActive()) {
            return Tasks.forException(
                new MessagingException.RequestRejectedException(new IllegalStateException()));
        }
        return closeConnection(false);
    }

    /**
     * Tears the session down either to reconnect or for good. A reconnect keeps the counts and
     * retry state. A final close stops retries, releases the user cache and clears the counts.
     */
    private Task<Void> closeConnection(final boolean reconnect) {
        if (reconnect) {
            state = ChatroomState.CONNECTING;
            userManager.reset();
        } else {
            state = ChatroomState.DISCONNECTING;
            controller.stop();
            userManager.release();
            aggregatedCounts.clear();
        }

        // Pending calls are cancelled before removeSelf enqueues its own call, so the removal
        // request is not cancelled along with them.
        callManager.cancelAllCalls();
        closeSocket();
        // Without a token, chat id or label the server has nothing to remove, so a reconnect
        // starts over at once. Otherwise removeSelf builds its call from these fields before
        // clearChatroomInfo sets them to null.
        if (iKalaUtils.isEmptyString(userToken) || iKalaUtils.isEmptyString(chatId) || (label == null)) {
            if (reconnect) { // isActive() = true, try again!
                beginConnect();
            }
        } else {
            removeSelf(reconnect);
            clearChatroomInfo();
        }

        // A final close ends in IDLE. The returned task succeeds and onDisconnected is posted only
        // if the connect had finished. Every other path returns a failed task, which the retry
        // path ignores.
        if (!reconnect) {
            state = ChatroomState.IDLE;
            if (hasConnected) {
                notifyDisconnected(listeners);
                return Tasks.forResult(null);
            }
        }

        return Tasks.forException(new Exception());
    }

    /**
     * Clearing socketConfig makes the next retry take the full restart path.
     */
    private void clearChatroomInfo() {
        this.chatId = null;
        this.userToken = null;
        this.label = null;
        this.socketConfig = null;
    }

    /**
     * off() removes every handler before disconnect(), so the socket's own disconnect event cannot
     * reach handleError. socketWrapper keeps pointing at the closed socket.
     */
    synchronized private void closeSocket() {
        if (socketWrapper == null) {
            return;
        }

        socketWrapper.socket.off();
        socketWrapper.socket.disconnect();
    }

    /**
     * Uses a plain CallManager.Callback, so its errors never reach handleError. When reconnecting
     * it restarts the connect sequence after any reply, and after a failure unless that failure
     * maps to InterruptedIOException.
     */
    private void removeSelf(final boolean reconnect) {
        Call<ResponseBody> call = endpoint.removeUsersFromChat(apiToken, userToken, chatId,
            Collections.singletonList(label));
        call.enqueue(new CallManager.Callback<ResponseBody>(callManager, call, null) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                super.onResponse(call, response);
                if (reconnect) {
                    beginConnect();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                Exception e = ApiErrorMapper.fromThrowable(call, t);
                if (reconnect && !(e instanceof InterruptedIOException)) {
                    beginConnect();
                }
            }
        });
    }

    /**
     * An error after the session stopped is only reported. During a session, an error that is not
     * retryable, or one where controller.retry() returns false, first disconnects to IDLE and then
     * reports. hasConnected is left untouched, so notifyFailure picks the right path.
     */
    private void handleError(Exception exception) {
        if (!isActive()) {
            notifyFailure(exception);
            return;
        }

        if (!isRetryable(exception) || !controller.retry()) {
            disconnect();
            notifyFailure(exception);
        }
    }

    /**
     * Before the first successful connect, it fails the connect task and posts onConnectFailed.
     * After that, it posts onError, except for InterruptedIOException.
     */
    private void notifyFailure(Exception exception) {
        if (!hasConnected) {
            notifyConnectFailed(listeners, exception);
            if (connectSource != null) {
                connectSource.trySetException(exception);
            }
        } else if (!(exception instanceof InterruptedIOException)) {
            notifyError(listeners, exception);
        }
    }

    /**
     * Only these three types lead to a retry. Errors such as not-found or request rejections
     * disconnect at once.
     */
    private boolean isRetryable(Exception exception) {
        return exception instanceof MessagingException.NetworkException
                || exception instanceof MessagingException.InternalException
                || exception instanceof MessagingException.ServerException;
    }

    /**
     * The page must be at least 1 and perPage between 1 and the maximum. For example, perPage 101
     * with a maximum of 100 is rejected.
     */
    private boolean isValidPage(int page, int perPage, int maxEntityCount) {
        return page > 0 && perPage > 0 && perPage <= maxEntityCount;
    }

    final boolean isActive() {
        return (state == ChatroomState.CONNECTING) || (state == ChatroomState.CONNECTED);
    }

    /**
     * Keeps only public entries, keyed by key. A later entry with the same key replaces an earlier
     * one.
     */
    SimpleArrayMap<String, ChatMetadata> toMetadataMap(MessagingEndpoint.MetadataResponse.MetaEntry[] array) {
        SimpleArrayMap<String, ChatMetadata> mapping = new SimpleArrayMap<>();
        for (MessagingEndpoint.MetadataResponse.MetaEntry me : array) {
            if (me.isPublicMeta()) {
                mapping.put(me.key, new ChatMetadata(me));
            }
        }
        return mapping;
    }

    /**
     * Holds the current socket and forwards emit and on. closeSocket reaches the socket field
     * directly.
     */
    private static final class SocketWrapper {
        Socket socket;

        SocketWrapper(Socket socket) {
            this.socket = socket;
        }

        Emitter emit(String event, Object... objects) {
            return socket.emit(event, objects);
        }

        Emitter on(String event, Emitter.Listener fn) {
            return socket.on(event, fn);
        }
    }

    /**
     * Anchored at both ends, so the whole key must match. A key of 31 characters or one starting
     * with "_" fails.
     */
    private static final Pattern KEY_PATTERN = Pattern
        .compile("^[A-Za-z0-9][A-Za-z0-9_\\-@#]{0,29}$");

    /**
     * Used for the connect-sequence requests. A non-2xx reply or transport failure is mapped by
     * ApiErrorMapper and passed to forwardError, which subclasses may override. Subclasses call
     * super first and then handle success themselves.
     */
    class SessionCallback<T> extends CallManager.Callback<T> {
        SessionCallback(@Nullable CallManager callManager, @Nullable Call<T> call,
            @Nullable CallManager.OnHttpTaskLoadingCallback loadCallback) {
            super(callManager, call, loadCallback);
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            super.onResponse(call, response);

            if (!response.isSuccessful()) {
                forwardError(ApiErrorMapper.fromResponse(response));
            }
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            super.onFailure(call, t);

            forwardError(ApiErrorMapper.fromThrowable(call, t));
        }

        protected void forwardError(Exception exception) {
            handleError(exception);
        }
    }

    /**
     * Used for per-operation requests. A retryable failure while the session is active is retried
     * up to three times, 1 second apart. After that the source fails, except for
     * InterruptedIOException, which leaves the task pending.
     */
    class RetryingCallback<T> extends CallManager.Callback<T> {
        private final TaskCompletionSource source;
        private int retryCount = 0;

        RetryingCallback(@Nullable CallManager callManager, @Nullable Call<T> call,
            TaskCompletionSource source) {
            super(callManager, call, null);
            this.source = source;
        }

        @Override
        public void onResponse(final Call<T> call, Response<T> response) {
            super.onResponse(call, response);
            if (!response.isSuccessful()) {
                handleFailure(call, ApiErrorMapper.fromResponse(response));
            }
        }

        @Override
        public void onFailure(final Call<T> call, Throwable t) {
            super.onFailure(call, t);
            handleFailure(call, ApiErrorMapper.fromThrowable(call, t));
        }

        protected void handleFailure(final Call<T> call, Exception exception) {
            // retryCount belongs to this callback instance, which is enqueued again each time. The
            // fourth failure makes it 4 and ends retrying.
            if (++retryCount <= 3 && isActive() && isRetryable(exception)) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A Retrofit Call runs only once, so each retry enqueues a clone of the
                        // original.
                        call.clone().enqueue(RetryingCallback.this);
                    }
                }, 1000);
            } else {
                if (source != null && !(exception instanceof InterruptedIOException)) {
                    source.trySetException(exception);
                }
            }
        }
    }
}

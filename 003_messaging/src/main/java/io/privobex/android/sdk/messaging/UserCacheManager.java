/*
 * Keeps a bounded, role-ordered cache of a chat's online users and serves snapshots of it, and
 * every cache change runs on one worker HandlerThread. Public methods only post messages to
 * WorkerHandler, which applies them to UserCache in posting order. The first GET_USERS starts a
 * network fetch and queues add, update and remove changes that arrive meanwhile. When the fetch
 * finishes it replays those changes, then resolves every waiting task with one snapshot.
 * Supervisor and blocked lists skip the cache and are requested fresh on each call. initialize
 * must run before any fetch, because requests read the chat id and tokens it stores, and release
 * ends the worker thread.
 */
package io.privobex.android.sdk.messaging;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.util.SimpleArrayMap;
import android.util.SparseArray;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.ikala.android.httptask.error.HttpTaskError;

import io.privobex.android.sdk.base.internal.Utils;
import io.privobex.android.sdk.messaging.http.MessagingEndpoint;
import io.privobex.android.sdk.messaging.user.UserType;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class UserCacheManager {
    private static final String LOG_TAG = UserCacheManager.class.getSimpleName();

    /**
     * Four lists split the cached users by role and guest flag, and usersByLabel indexes the same
     * users by label. The two must change together, which addUser and removeUser do. Only the
     * worker thread touches this object, so it has no locking.
     */
    private static class UserCache {
        private SparseArray<User> usersByLabel = new SparseArray<>();
        /**
         * Chat population reported through SET_COUNT, not the number of users cached. It gates
         * removeLabels and clearIfAllowed.
         */
        private int count;

        private List<User> managers = new ArrayList<>(); // including global/local manager, master, moderator
        private List<User> normalUsers = new ArrayList<>(); // normal users who are not guests
        private List<User> guestUsers = new ArrayList<>(); // normal users who are guests
        private List<User> blockedUsers = new ArrayList<>();
        /**
         * Order matters: snapshots take users from the front of this array first, and evictLast
         * removes from the back. So blocked users are evicted first and managers last.
         */
        private List<User>[] allLists = new List[] {managers, normalUsers, guestUsers, blockedUsers};
        /**
         * A lower value sorts earlier in managers. A role missing here gets rolePriority.size(),
         * which is 4, placing it after all four.
         */
        private SimpleArrayMap<Role, Integer> rolePriority = new SimpleArrayMap<>();

        UserCache() {
            initRolePriority();
        }

        private void initRolePriority() {
            rolePriority.put(Role.GLOBAL_MANAGER, 0);
            rolePriority.put(Role.LOCAL_MANAGER, 1);
            rolePriority.put(Role.MASTER, 2);
            rolePriority.put(Role.MODERATOR, 3);
        }

        // number of users in the chat
        private void setCount(int count) {
            this.count = count;
        }

        private void addUsers(@NonNull User[] users) {
            for (User user : users) {
                addUser(user);
            }
        }

        // returns true if labels removed
        private boolean removeLabels(@NonNull Integer[] labels) {
            // For a chat with a count above 4000, removals are ignored and false is returned; at
            // exactly 4000 they still apply. A label that is not cached gives null, which
            // removeUser ignores.
            if (count > UserCacheManager.MAP_MAX_USER_COUNT) {
                return false;
            }

            for (Integer label : labels) {
                removeUser(usersByLabel.get(label));
            }
            return true;
        }

        private void updateUsers(@NonNull User[] users) {
            for (User user : users) {
                // Users whose role has no list are skipped. Otherwise the cached entry with the
                // same label is dropped first, so a role change moves the user between lists. An
                // offline update is then refused by addUser, which leaves the user removed.
                if (listFor(user) == null) {
                    continue;
                }
                removeUser(usersByLabel.get(user.getLabel()));
                addUser(user);
            }
        }

        // returns true if cleared
        private boolean clearIfAllowed(boolean force) {
            // Only allow a total clear if forced or if the chat has a small number of users.
            boolean allowed = force || (count < UserCacheManager.MAP_MAX_USER_COUNT);
            // A count of 4000 or more refuses a non-forced clear, while removeLabels still works
            // at exactly 4000.
            if (allowed) {
                usersByLabel.clear();
                for (List<User> list : allLists) {
                    list.clear();
                }

                // count is reset too, so until the next SET_COUNT both limits treat the chat as
                // empty.
                count = 0;
            }

            return allowed;
        }

        // returns true if user added to any list
        private boolean addUser(User user) {
            if (user == null || !user.isOnline()) {
                return false;
            }

            // Fails for a user whose role has no list or who is already present, and leaves
            // usersByLabel untouched.
            if (!insertSorted(user)) {
                return false;
            }

            usersByLabel.put(user.getLabel(), user);

            // Keeps at most 220 entries: the 221st add evicts one user. That can be the user just
            // added, if it sits last in the last non-empty list.
            if (usersByLabel.size() > UserCacheManager.MAP_USER_CAPACITY) {
                evictLast();
            }

            return true;
        }

        private boolean insertSorted(User user) {
            List<User> list = listFor(user);
            if (list == null) {
                return false;
            }

            if (list.contains(user)) {
                return false;
            }

            // only the managers list is kept sorted, by role priority
            int insertAt = 0;
            // Other lists keep insertAt 0, so newer users go to the front and eviction removes the
            // oldest. In managers, the user goes before the first entry of equal or lower rank.
            // Example: inserting MASTER (2) into [GLOBAL_MANAGER (0), MODERATOR (3)] stops at i=1
            // and gives [GLOBAL_MANAGER, MASTER, MODERATOR]. A lowest-ranked user reaches the last
            // index and is appended.
            for (int i = 0; list == managers && i < list.size(); i++) {
                if (rolePriorityOf(user) <= rolePriorityOf(list.get(i))) {
                    insertAt = i;
                    break;
                }
                if (i == list.size() - 1) {
                    insertAt = list.size();
                    break;
                }
            }
            list.add(insertAt, user);

            return true;
        }

        private int rolePriorityOf(User user) {
            Integer priority = rolePriority.get(user.getRole());
            return priority != null? priority : rolePriority.size();
        }

        private void removeUser(User user) {
            if (user == null || !user.isOnline()) {
                return;
            }
            usersByLabel.remove(user.getLabel());
            List<User> list = listFor(user);
            if (list != null) {
                list.remove(user);
            }
        }

        private void evictLast() {
            // Scans from blocked back towards managers and drops the tail of the first non-empty
            // list: the oldest non-manager, or the lowest-ranked manager.
            for (int i = allLists.length - 1; i >= 0; i--) {
                List<User> list = allLists[i];
                if (list.size() > 0) {
                    User last = list.get(list.size() - 1);
                    removeUser(last);
                    break;
                }
            }
        }

        /**
         * Joins the lists in allLists order, capped at 200. Example: 10 managers, 195 normal users
         * and 15 guests give the 10 managers plus the first 190 normal users, leaving out the
         * guests and blocked users.
         */
        private User[] takeSnapshot() {
            List<User> snapshot = new ArrayList<>();
            for (List<User> list : allLists) {
                if (snapshot.size() + list.size() > UserCacheManager.CHANNEL_USER_CAPACITY) {
                    for (User user : list) {
                        if (snapshot.size() >= UserCacheManager.CHANNEL_USER_CAPACITY) {
                            break;
                        }
                        snapshot.add(user);
                    }
                    break;
                }
                snapshot.addAll(list);
            }

            return snapshot.toArray(new User[0]);
        }

        /**
         * NORMAL users are split by guest flag. Any other unlisted role returns null, and such
         * users are never cached.
         */
        private List<User> listFor(User user) {
            switch (user.getRole()) {
                case NORMAL:
                    return user.isGuest() ? guestUsers : normalUsers;
                case BLOCKED:
                    return blockedUsers;
                case GLOBAL_MANAGER:
                case LOCAL_MANAGER:
                case MASTER:
                case MODERATOR:
                    return managers;
                default:
                    return null;
            }
        }
    }

    /**
     * Message.what codes for WorkerHandler. MODIFY_CACHE also uses arg1: 0 add, 1 update, 2
     * remove, 3 clear.
     */
    private static final int SET_COUNT = 1;
    private static final int GET_USERS = 2;
    private static final int MODIFY_CACHE = 3;
    private static final int RELEASE = 4;

    private static final int CHANNEL_USER_CAPACITY = 200; // Maximum number of users in a snapshot.
    private static final int MAP_USER_CAPACITY = 220; // Maximum number of users kept in the cache.
    private static final int MAP_MAX_USER_COUNT = 4000; // Maximum count that disables clearing cache, in case of huge amount.

    private class WorkerHandler extends Handler {
        /**
         * Task sources from GET_USERS that wait for the initial load; they are resolved or failed
         * together.
         */
        private List<TaskCompletionSource<User[]>> waiters = new ArrayList<>();
        /**
         * Copies of cache changes received during the initial fetch, replayed in arrival order
         * once the cache has loaded.
         */
        private List<android.os.Message> pending = new ArrayList<>();
        private Looper looper;

        WorkerHandler(Looper looper) {
            super(looper);
            this.looper = looper;
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            // Before the first successful load, cache changes never reach UserCache. When no fetch
            // is running they are dropped, and a clear is always dropped.
            if (!loaded && msg.what == MODIFY_CACHE) {
                if (fetching && msg.arg1 != 3) {
                    // Cache changes are not applied before the initial load. While it is being
                    // fetched, all changes except clearing are queued and replayed afterwards.
                    android.os.Message message = obtainMessage();
                    message.what = msg.what;
                    message.arg1 = msg.arg1;
                    message.obj = msg.obj;
                    pending.add(message);
                }
                super.handleMessage(msg);
                return;
            }

            switch (msg.what) {

                case SET_COUNT:
                    userCache.setCount(msg.arg1);
                    break;
                case GET_USERS:
                    waiters.add((TaskCompletionSource<User[]>)msg.obj); // defer resolution till initial fetching is done
                    if (fetching) {
                        break; // still fetching
                    }
                    // Reached only when no fetch is running. If the cache is loaded, the new
                    // waiter gets a snapshot now; otherwise a fetch starts, including after an
                    // earlier fetch failed, since failure leaves loaded false.
                    if (flushWaiters()) {
                        break; // already loaded and all waiters flushed
                    }

                    fetching = true;
                    // Both listeners run on executor, which is built on this handler, so the
                    // cache, waiters and flags change on the worker thread. One fetch brings at
                    // most MAP_USER_CAPACITY users, from offset 0.
                    requestUsers(UserType.ONLINE_USER)
                    .addOnSuccessListener(executor, new OnSuccessListener<User[]>() {
                        public void handleUsers(User[] users) {
                            userCache.addUsers(users);
                            fetching = false;
                            loaded = true;
                            // Replayed after loaded is set, so queued changes go through the
                            // normal switch instead of being queued again. Replayed before
                            // flushWaiters, so the snapshot includes them.
                            replayPending();
                            flushWaiters();
                        }

                        @Override
                        public void onSuccess(User[] users) {
                            handleUsers(users);
                        }
                    }).addOnFailureListener(executor, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Waiters get the fetch error, while pending changes are kept for a
                            // later successful fetch.
                            failWaiters(e);
                            fetching = false;
                        }
                    });
                    break;
                case MODIFY_CACHE:
                    switch (msg.arg1) {
                        case 0: // add
                            userCache.addUsers((User[]) msg.obj);
                            break;
                        case 1: // update
                            userCache.updateUsers((User[]) msg.obj);
                            break;
                        case 2: { // remove
                            userCache.removeLabels((Integer[]) msg.obj);
                            break;
                        }
                        case 3: // clear
                            // A successful clear marks the cache unloaded, so the next GET_USERS
                            // fetches again. A refused clear keeps the current cache: a count of
                            // 5000 returns false, so loaded stays true.
                            loaded = !userCache.clearIfAllowed(false);
                            break;
                    }
                    break;
                case RELEASE:
                    // Drops every queued message for this handler, including changes posted but
                    // not yet handled. Waiters are discarded without a result, and quitting the
                    // looper ends the worker thread, so later posts are not handled.
                    removeCallbacksAndMessages(null);
                    waiters.clear();
                    userCache.clearIfAllowed(true);
                    looper.quit();
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }

        // resolve all waiters with a snapshot of the cache if it is loaded
        private boolean flushWaiters() {
            if (!loaded) {
                return false;
            }

            // One snapshot array is shared by all waiters resolved in this flush.
            User[] snapshot = userCache.takeSnapshot();
            for (TaskCompletionSource<User[]> waiter : waiters) {
                waiter.setResult(snapshot);
            }
            waiters.clear();
            return true;
        }

        private void failWaiters(@NonNull Exception e) {
            for (TaskCompletionSource<User[]> waiter : waiters) {
                waiter.setException(e);
            }
            waiters.clear();
        }

        // replay pending messages that arrived while loading
        private void replayPending() {
            for (int i = 0; i < pending.size(); i++) {
                handleMessage(pending.get(i));
            }
            pending.clear();
        }
    }

    private MessagingEndpoint endpoint;
    private Utils.HandlerThreadExecutor executor;
    private WorkerHandler handler;
    private UserCache userCache = new UserCache();
    /**
     * fetching and loaded are read and written only on the worker thread, by the handler and by
     * the fetch listeners run on executor.
     */
    private boolean fetching = false;
    private boolean loaded = false;
    private String chatId;
    private String userToken;
    private String apiToken;

    UserCacheManager(MessagingEndpoint endpoint) {
        this.endpoint = endpoint;

        HandlerThread workerThread = new HandlerThread(LOG_TAG);
        workerThread.start();
        handler = new WorkerHandler(workerThread.getLooper());
        executor = new Utils.HandlerThreadExecutor(handler);
    }

    /**
     * The count is posted before the prefetch, so the worker sets it first. The prefetch task is
     * ignored; later fetchUsers(ONLINE_USER) calls wait on it or get a snapshot.
     */
    public void initialize(String chatId, String userToken, String apiToken, int channelUserCount) {
        this.chatId = chatId;
        this.userToken = userToken;
        this.apiToken = apiToken;
        setCount(channelUserCount);

        // pre-fetch onlineUserList from backend
        fetchUsers(UserType.ONLINE_USER);
    }

    /**
     * Goes through the worker like clearCache, so in chats with a count of 4000 or more the cache
     * is kept.
     */
    void reset() {
        clearCache();
    }

    void release() {
        handler.sendEmptyMessage(RELEASE);
    }

    /**
     * ONLINE_USER is served from the cache through GET_USERS, resolving after the initial load or
     * at once if already loaded. SUPERVISOR and BLOCKED hit the network on each call. Any other
     * type fails at once with IllegalArgumentException.
     */
    Task<User[]> fetchUsers(UserType type) {
        switch (type) {
            case ONLINE_USER: {
                TaskCompletionSource<User[]> source = new TaskCompletionSource<>();
                android.os.Message message = handler.obtainMessage();
                message.what = GET_USERS;
                message.obj = source;
                handler.sendMessage(message);

                return source.getTask();
            }
            case SUPERVISOR:
            case BLOCKED:
                return requestUsers(type);
            default:
                return Tasks.forException(new IllegalArgumentException());
        }
    }

    private Task<User[]> requestUsers(UserType type) {
        final TaskCompletionSource<User[]> source = new TaskCompletionSource<>();
        List<String> statuses = statusesFor(type);
        List<Role> roles = rolesFor(type);

        // Always the first page of at most 220 users, matching the cache capacity.
        Call<MessagingEndpoint.UsersResponse> call = endpoint.getUsersByChat(chatId, userToken, apiToken,
                statuses, roles, MAP_USER_CAPACITY, 0);

        call.enqueue(new Callback<MessagingEndpoint.UsersResponse>() {
            @Override
            public void onResponse(Call<MessagingEndpoint.UsersResponse> call, Response<MessagingEndpoint.UsersResponse> response) {
                MessagingEndpoint.UsersResponse body = response.body();
                // A 2xx response without a body or users array is also reported, as
                // ServerException with the success code, for example 200.
                if (!response.isSuccessful() || body == null || body.users == null) {
                    source.trySetException(new MessagingException.ServerException(response.code()));
                    return;
                }
                User[] users = new User[body.users.length];
                for (int i = 0; i < users.length; i ++) {
                    users[i] = new User.UserBuilder(body.users[i]).build();
                }

                source.setResult(users);
            }

            @Override
            public void onFailure(Call<MessagingEndpoint.UsersResponse> call, Throwable t) {
                // A cancelled call or an unparseable response becomes InternalException, and every
                // other failure becomes NetworkException.
                switch (HttpTaskError.getThrowableMappingId(call, t)) {
                    case HttpTaskError.CANCELLED:
                    case HttpTaskError.UNPARSEABLE:
                        source.setException(new MessagingException.InternalException(t));
                        break;
                    default:
                        source.setException(new MessagingException.NetworkException(t));
                }
            }
        });
        return source.getTask();
    }

    /**
     * Online users are ACTIVE only; supervisor and blocked lists also include PREACTIVE and
     * DELETED users.
     */
    private List<String> statusesFor(UserType type) {
        List<String> statuses = new ArrayList<>();
        switch (type) {
            case ONLINE_USER:
                statuses.add("ACTIVE");
                break;
            case SUPERVISOR:
                // fall through
            case BLOCKED:
                statuses.add("PREACTIVE");
                statuses.add("ACTIVE");
                statuses.add("DELETED");
                break;
            default:
                break;
        }
        return statuses;
    }

    private List<Role> rolesFor(UserType type) {
        List<Role> roles = new ArrayList<>();
        switch (type) {
            case ONLINE_USER:
                // ONLINE_USER asks for all six roles, so blocked users can enter the cache's
                // blocked list.
                roles.add(Role.GLOBAL_MANAGER);
                roles.add(Role.LOCAL_MANAGER);
                roles.add(Role.MASTER);
                roles.add(Role.MODERATOR);
                roles.add(Role.NORMAL);
                roles.add(Role.BLOCKED);
                break;
            case SUPERVISOR:
                roles.add(Role.GLOBAL_MANAGER);
                roles.add(Role.LOCAL_MANAGER);
                roles.add(Role.MASTER);
                roles.add(Role.MODERATOR);
                break;
            case BLOCKED:
                roles.add(Role.BLOCKED);
                break;
            default:
                break;
        }
        return roles;
    }

    /**
     * Like the mutators below, this posts a message and returns at once. The effect appears when
     * the worker handles the message, in posting order.
     */
    void setCount(int countByChat) {
        android.os.Message message = handler.obtainMessage();
        message.what = SET_COUNT;
        message.arg1 = countByChat;
        handler.sendMessage(message);
    }

    void addUsers(User[] users) {
        android.os.Message message = handler.obtainMessage();
        message.what = MODIFY_CACHE;
        message.arg1 = 0;
        message.obj = users;
        handler.sendMessage(message);
    }

    void updateUsers(User[] users) {
        android.os.Message message = handler.obtainMessage();
        message.what = MODIFY_CACHE;
        message.arg1 = 1;
        message.obj = users;
        handler.sendMessage(message);
    }

    void removeUsers(Integer[] labels) {
        android.os.Message message = handler.obtainMessage();
        message.what = MODIFY_CACHE;
        message.arg1 = 2;
        message.obj = labels;
        handler.sendMessage(message);
    }

    void clearCache() {
        android.os.Message message = handler.obtainMessage();
        message.what = MODIFY_CACHE;
        message.arg1 = 3;
        handler.sendMessage(message);
    }
}

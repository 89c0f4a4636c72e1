/*
 * Shared set-up for the chat tests. One static CloudServer is created lazily, and each test gets a
 * new room plus an SDK pointed at that server's host. afterValidation makes managers through their
 * private ManagerInitializer, and connect joins them to the room. await and failure drive
 * Robolectric's main looper until a task completes, and Events records listener callbacks for
 * later checks.
 */
package io.privobex.android.sdk.messaging;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import io.privobex.android.sdk.authentication.credential.Credential;
import io.privobex.android.sdk.authentication.identity.Identity;
import io.privobex.android.sdk.authentication.internal.Utils;
import io.privobex.android.sdk.messaging.interfaces.EventListener;
import io.privobex.cloud.ChatService;
import io.privobex.cloud.CloudServer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the cloud stand-in (once per class: its socket server takes seconds to stop) with a new
 * room for each test, and makes managers behind the licence check: as ChatroomManager.initialize
 * does once Credential.validate() has succeeded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatTestBase {
    /**
     * Static so the server outlives each test; stopServer clears it after the last test of the
     * class.
     */
    static CloudServer server;
    /**
     * Counts rooms across tests, so every room gets a distinct name.
     */
    static int rooms;
    ChatService.Room room;
    final List<ChatroomManager> managers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = new CloudServer();
        }
        // Sends the SDK's requests to the local server.
        Utils.setHostOverride(server.getHost());
        Credential.initialize(RuntimeEnvironment.getApplication(), "app-key", "account-1");
        // The account id matches the one given to Credential.initialize.
        room = server.chat.createRoom("room-" + ++rooms, "account-1");
    }

    @After
    public void disconnectAll() {
        for (ChatroomManager manager : managers) {
            // Disconnects every manager created in the test, then idles once so the disconnect
            // work runs before the next test starts.
            manager.disconnect();
        }
        idle();
    }

    @AfterClass
    public static void stopServer() {
        Utils.setHostOverride(null);
        // Set to null so the next test class starts a new server.
        server.close();
        server = null;
    }

    @SuppressWarnings("unchecked")
    public static <T> T afterValidation(Class<?> manager, Class<?> argType, Object arg) throws Exception {
        // Finds the nested ManagerInitializer of the manager class by name, through its
        // constructor that takes argType.
        Constructor<?> constructor = Class.forName(manager.getName() + "$ManagerInitializer")
                .getDeclaredConstructor(argType);
        constructor.setAccessible(true);
        // Calls then with an already successful validation task, which yields the manager
        // directly.
        return ((Continuation<Void, T>) constructor.newInstance(arg)).then(Tasks.<Void>forResult(null));
    }

    /** A connected manager with the given listeners; a member identity gets the role first. */
    ChatroomManager connect(String memberId, String role, EventListener... listeners) throws Exception {
        ChatroomManager manager = afterValidation(ChatroomManager.class, ChatroomManager.ChatroomConfig.class,
                new ChatroomManager.ChatroomConfig.Builder().build());
        managers.add(manager);
        // Listeners are added before connecting, so events raised during the connect are seen too.
        manager.addAllEventListener(listeners);
        Identity identity = Identity.GUEST;
        if (memberId != null) {
            // The role is set on the server before the member's token connects, so the member
            // joins with it.
            server.chat.setRole(room, memberId, role);
            identity = new Identity(CloudServer.memberToken(memberId));
        }
        await(manager.connect(room.name, identity));
        return manager;
    }

    /** Runs the main looper until the task completes; its result, or its failure thrown. */
    static <T> T await(Task<T> task) throws Exception {
        // At most 1000 rounds of idle, each running the looper and sleeping 10 ms, so a stuck task
        // fails the assertion after roughly 10 s.
        for (int i = 0; i < 1000 && !task.isComplete(); i++) {
            idle();
        }
        assertTrue("task not complete", task.isComplete());
        if (!task.isSuccessful()) {
            // Rethrows the task's own exception, so callers can check its type.
            throw task.getException();
        }
        return task.getResult();
    }

    /** The failure of the task. */
    static Exception failure(Task<?> task) {
        try {
            await(task);
        } catch (Exception e) {
            return e;
        }
        // fail throws, so the null return is never reached.
        fail("task succeeded");
        return null;
    }

    static void idle() {
        // Runs whatever is queued on the main looper. The sleep then gives background threads time
        // to post their results.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Records every EventListener call, in order. */
    static class Events {
        final List<Object[]> calls = new ArrayList<>();
        /**
         * A dynamic proxy that implements every EventListener method by recording its name and
         * arguments.
         */
        final EventListener listener = (EventListener) Proxy.newProxyInstance(
                EventListener.class.getClassLoader(), new Class<?>[] {EventListener.class},
                (proxy, method, args) -> {
                    // Callbacks may come from other threads, so calls is read and written only
                    // under its own lock.
                    synchronized (calls) {
                        // varargs (User..., Integer...) are recorded as their elements
                        calls.add(new Object[] {method.getName(), args == null ? new Object[0]
                                : args.length == 1 && args[0] instanceof Object[] ? args[0] : args});
                    }
                    // equals and hashCode get real answers, so the proxy can be stored and looked
                    // up in collections. Every other method returns null.
                    return method.getName().equals("equals") ? proxy == args[0]
                            : method.getName().equals("hashCode") ? 0 : null;
                });

        /** The arguments of the first call of the method not yet taken, waiting for it. */
        Object[] take(String method) {
            // Up to 500 rounds of idle before giving up.
            for (int i = 0; i < 500; i++) {
                synchronized (calls) {
                    for (Object[] call : calls) {
                        if (call[0].equals(method)) {
                            // Removing while iterating is allowed here only because the method
                            // returns right away. The same callback can then be taken once only.
                            calls.remove(call);
                            return (Object[]) call[1];
                        }
                    }
                }
                idle();
            }
            throw new AssertionError("no " + method);
        }
    }
}

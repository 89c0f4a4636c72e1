/*
 * Shared setup for Robolectric UI tests. Each test gets a fresh local server with one room named
 * lobby, a credential for the app and a started TestActivity, all torn down afterwards. Managers
 * are built the way initialize builds them after validation, so views can be given a working
 * manager even though their own connect is refused. Asynchronous work runs by idling the main
 * looper in small steps: await, waitFor and waitForEquals poll up to 500 times, each step an idle
 * plus a 5 ms sleep.
 */
package io.privobex.android.sdk.messaging.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.tasks.Task;

import io.privobex.android.sdk.authentication.credential.Credential;
import io.privobex.android.sdk.authentication.identity.Identity;
import io.privobex.android.sdk.authentication.internal.Utils;
import io.privobex.android.sdk.messaging.ChatTestBase;
import io.privobex.android.sdk.messaging.ChatroomManager;
import io.privobex.android.sdk.messaging.Message;
import io.privobex.android.sdk.messaging.interfaces.EventListener;
import io.privobex.android.sdk.messaging.ui.interfaces.CredentialAuthorizeListener;
import io.privobex.cloud.ChatService;
import io.privobex.cloud.CloudServer;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cloud stand-in with one room, an app's activity, and managers made behind the licence
 * check: as ChatroomManager.initialize makes them once Credential.validate() has succeeded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatViewTestBase {
    protected CloudServer server;
    protected ChatService.Room room;
    protected TestActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new CloudServer();
        // Points SDK requests at the local server's host; stopServer clears the override so it
        // does not outlive the test.
        Utils.setHostOverride(server.getHost());
        Credential.initialize(RuntimeEnvironment.getApplication(), "app-key", "account-1");
        // The room is created under account-1, the same account the credential was initialised
        // with.
        room = server.chat.createRoom("lobby", "account-1");
        activity = Robolectric.buildActivity(TestActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        Utils.setHostOverride(null);
        server.close();
    }

    /** A manager as ChatroomManager.initialize makes it once the credential is valid. */
    protected static ChatroomManager newManager() throws Exception {
        return ChatTestBase.afterValidation(ChatroomManager.class, ChatroomManager.ChatroomConfig.class,
                new ChatroomManager.ChatroomConfig.Builder().build());
    }

    /** The identity of a member with a role in the room, or the guest for a null member. */
    protected Identity identity(String memberId, String role) {
        // A null member id means the guest, and no role is set on the server.
        if (memberId == null) {
            return Identity.GUEST;
        }
        // The role is set on the server before the token is made, so the member already has it
        // when connecting.
        server.chat.setRole(room, memberId, role);
        return new Identity(CloudServer.memberToken(memberId));
    }

    /** A connected manager for a member with a role (or the guest), with the given listeners. */
    protected ChatroomManager connect(String memberId, String role, EventListener... listeners) throws Exception {
        ChatroomManager manager = newManager();
        // Listeners are added before connect so they also see the events that connecting produces.
        manager.addAllEventListener(listeners);
        await(manager.connect(room.name, identity(memberId, role)));
        return manager;
    }

    /** Lays the view out as the activity's content. */
    protected <V extends View> V show(V view) {
        activity.setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Idling lets work posted during attach and layout run before the view is returned.
        idle();
        return view;
    }

    /**
     * A ChatroomView laid out in the activity and connected to the room. Its own connect is
     * refused by the licence check; the view then takes the manager that initialize would have
     * given it.
     */
    protected ChatroomView connectedView(Identity identity) throws Exception {
        return connectedView(show(new ChatroomView(activity)), identity);
    }

    /** The view, connected (again) to the room. */
    protected ChatroomView connectedView(final ChatroomView view, Identity identity) throws Exception {
        // An array cell, so the anonymous listener can record the refusal for the polling loop to
        // see.
        final Exception[] refused = new Exception[1];
        view.setCredentialAuthorizeListener(new CredentialAuthorizeListener() {
            @Override
            public void onSuccess(ChatroomManager chatroomManager) {
            }

            @Override
            public void onFailure(Exception exception) {
                refused[0] = exception;
            }
        });
        view.connect(room.name, identity);
        waitFor("refusal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return refused[0] != null;
            }
        });
        // The refusal must be the credential's UnauthorizedException, and the loading bar must be
        // hidden again afterwards.
        assertTrue(refused[0] instanceof Credential.UnauthorizedException);
        assertEquals(View.GONE, view.findViewById(R.id.loadingBar).getVisibility());

        // attachManager is private, so reflection calls it with a newly built manager and the same
        // identity. The send button becoming visible marks the connect as done.
        Method attach = ChatroomView.class.getDeclaredMethod("attachManager", ChatroomManager.class, Identity.class);
        attach.setAccessible(true);
        attach.invoke(view, newManager(), identity);
        waitFor("connect", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.findViewById(R.id.btnSend).getVisibility() == View.VISIBLE;
            }
        });
        return view;
    }

    /** A ChatroomInputView laid out in the activity with a one-line field, on the manager. */
    protected ChatroomInputView inputView(ChatroomManager manager) {
        // The inputMaxLines attribute of 1 gives the one-line field.
        ChatroomInputView view = show(new ChatroomInputView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.inputMaxLines, "1").build()));
        view.setChatroomManager(manager);
        idle();
        return view;
    }

    /** The first view of the class under the root. */
    protected static <V extends View> V find(View root, Class<V> type) {
        // Depth-first search, checking the root itself and then its children in order; returns
        // null when nothing matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // The short sleep gives work on other threads time to post results before the next
            // check.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper until the condition holds. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // At most 500 rounds, about 2.5 s of sleep plus looper time, then an AssertionError naming
        // what was awaited.
        for (int i = 0; i < 500; i++) {
            if (condition.call()) {
                return;
            }
            idle();
        }
        throw new AssertionError("no " + what);
    }

    /** Runs the main looper until the value is the one expected, then checks it. */
    protected static void waitForEquals(String expected, Callable<String> actual) throws Exception {
        // The loop stops as soon as the value matches. If it never does, the final assertEquals
        // reports the last value read.
        for (int i = 0; i < 500 && !expected.equals(actual.call()); i++) {
            idle();
        }
        assertEquals(expected, actual.call());
    }

    /** Runs the main looper until the task completes; its result, or its failure thrown. */
    protected static <T> T await(final Task<T> task) throws Exception {
        waitFor("task result", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return task.isComplete();
            }
        });
        // A failed task rethrows its own exception, so callers can check its type.
        if (!task.isSuccessful()) {
            throw task.getException();
        }
        return task.getResult();
    }

    /** A finger put down on the view. */
    protected static void touch(View view) {
        // A down and an up event at (1, 1) make a tap; idle then lets click handlers and posted
        // work run.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** Records the messages that reach a client. */
    public static class Messages {
        public final List<Message> added = new ArrayList<>();
        /**
         * A dynamic proxy implements every EventListener method but records only onMessageAdded.
         * equals and hashCode are answered by identity so the listener can be stored in and found
         * in collections.
         */
        public final EventListener listener = (EventListener) Proxy.newProxyInstance(
                EventListener.class.getClassLoader(), new Class<?>[] {EventListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onMessageAdded")) {
                        added.add((Message) args[0]);
                    }
                    return method.getName().equals("equals") ? proxy == args[0]
                            : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : null;
                });

        /** Waits for a message with the text. */
        public Message await(final String text) throws Exception {
            final Message[] found = new Message[1];
            waitFor("message " + text, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Every recorded message is scanned on each round; when several match the
                    // text, the last one wins.
                    for (Message message : added) {
                        if (text.equals(message.getText())) {
                            found[0] = message;
                        }
                    }
                    return found[0] != null;
                }
            });
            return found[0];
        }
    }
}

/*
 * Robolectric tests of Credential's gate: validate() with the fields unset, validate() after
 * initialize(), and each manager's initialize passing the licence result through. Both tests rely
 * on the licence service refusing "app-key" for "account-1" in this environment, so the refusal is
 * the outcome they assert.
 */
package io.privobex.android.sdk.authentication.credential;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import io.privobex.android.sdk.authentication.identity.Identity;
import io.privobex.android.sdk.media.LiveEventListener;
import io.privobex.android.sdk.messaging.ArchivedMessagesManager;
import io.privobex.android.sdk.messaging.ChatroomManager;
import io.privobex.android.sdk.streaming.StreamManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CredentialTest {

    @Test
    public void validateFailsBeforeInitializeThenWithTheRefusal() throws Exception {
        // Other tests in this sandbox may have set the credential already.
        for (String name : new String[] {"context", "key", "accountId"}) {
            // Reflection clears the static fields because Credential has no reset method, and
            // statics outlive a single test within the same class loader.
            Field field = Credential.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Task<Void> unset = Credential.validate();
        // validate() returns a task that has already failed, so no looper idling is needed before
        // checking it.
        assertTrue(unset.isComplete());
        assertTrue(unset.getException() instanceof IllegalStateException);

        Context context = RuntimeEnvironment.getApplication();
        Credential.initialize(context, "app-key", "account-1");
        assertSame(context, Credential.getContext());
        assertEquals("app-key", Credential.getKey());
        assertEquals("account-1", Credential.getAccountId());

        // This check is also synchronous: the refusal is complete without running the main looper.
        Task<Void> refused = Credential.validate();
        assertTrue(refused.isComplete());
        assertTrue(refused.getException() instanceof Credential.UnauthorizedException);
    }

    @Test
    public void everyManagerFailsWithTheRefusal() {
        Credential.initialize(RuntimeEnvironment.getApplication(), "app-key", "account-1");
        // Each manager's initialize is expected to run Credential.validate() first. A refused key
        // must surface as the manager task's own exception, as an UnauthorizedException rather
        // than some other type.
        List<Task<?>> tasks = Arrays.asList(ChatroomManager.initialize(),
                ArchivedMessagesManager.initialize(Identity.GUEST),
                LiveEventListener.initWithLiveId(Identity.GUEST, null),
                StreamManager.initialize(Identity.GUEST));
        // Idling the main looper lets continuations posted there run, because the managers' tasks
        // may complete only after that, unlike the direct validate() calls above.
        shadowOf(Looper.getMainLooper()).idle();
        for (Task<?> task : tasks) {
            assertTrue(task.isComplete());
            // The exception's text is the assertion message, so a failure shows what the manager
            // reported instead.
            assertTrue(String.valueOf(task.getException()),
                    task.getException() instanceof Credential.UnauthorizedException);
        }
    }
}

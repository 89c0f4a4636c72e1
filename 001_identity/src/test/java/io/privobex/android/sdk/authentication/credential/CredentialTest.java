package io.privobex.android.sdk.authentication.credential;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CredentialTest {

    @Test
    public void validateFailsBeforeInitializeThenWithTheRefusal() {
        Task<Void> unset = Credential.validate();
        assertTrue(unset.isComplete());
        assertTrue(unset.getException() instanceof IllegalStateException);

        Context context = RuntimeEnvironment.getApplication();
        Credential.initialize(context, "app-key", "account-1");
        assertSame(context, Credential.getContext());
        assertEquals("app-key", Credential.getKey());
        assertEquals("account-1", Credential.getAccountId());

        Task<Void> refused = Credential.validate();
        assertTrue(refused.isComplete());
        assertTrue(refused.getException() instanceof Credential.UnauthorizedException);
    }
}

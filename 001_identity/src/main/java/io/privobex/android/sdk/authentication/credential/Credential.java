/*
 * Holds the process-wide app context, app key and account id in static fields and gates the SDK on
 * them. initialize() stores all three, and validate() checks that each is set before passing the
 * key and account id to LicenceService.authorize, whose task carries the licence answer. A later
 * initialize() replaces all three values at once.
 */
package io.privobex.android.sdk.authentication.credential;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * The app's credential: its context, app key and account id. Every manager is created only after
 * validate() has succeeded.
 */
public final class Credential {

    private static Context context;
    private static String key;
    private static String accountId;

    private Credential() {
    }

    /**
     * Sets the app's context, app key and account id. Call this before any manager's initialize().
     */
    public static void initialize(@NonNull Context context, @NonNull String key, @NonNull String accountId) {
        // The application context is kept when there is one, so the static field does not hold an
        // activity alive; the given context is used only when getApplicationContext() returns
        // null.
        Credential.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Credential.key = key;
        Credential.accountId = accountId;
    }

    public static Context getContext() {
        return context;
    }

    public static String getKey() {
        return key;
    }

    public static String getAccountId() {
        return accountId;
    }

    /**
     * Asks the licence service to authorize the app key. Fails at once with IllegalStateException
     * while the context, key or account id is not set.
     */
    @NonNull
    public static Task<Void> validate() {
        // Empty strings count as unset, just like null, so initialize(context, "", id) still fails
        // here without reaching the licence service.
        if (context == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(accountId)) {
            return Tasks.forException(new IllegalStateException("Credential is not initialized."));
        }
        return LicenceService.authorize(key, accountId);
    }

    /**
     * The licence service refused the app key.
     */
    public static class UnauthorizedException extends Exception {
        public UnauthorizedException(String message) {
            super(message);
        }
    }
}

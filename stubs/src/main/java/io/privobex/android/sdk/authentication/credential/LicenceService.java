package io.privobex.android.sdk.authentication.credential;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for the vendor's licence service, which can't be reached here. It refuses every app
 * key, always: no key, account, setting or date makes it authorize one.
 */
final class LicenceService {

    private LicenceService() {
    }

    static Task<Void> authorize(String key, String accountId) {
        return Tasks.forException(new Credential.UnauthorizedException(
                "The licence service refused the app key for account " + accountId + "."));
    }
}

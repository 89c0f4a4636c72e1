/*
 * Builds the base URLs and Retrofit clients for the SDK's HTTP services. One static override, read
 * from the system property when the class loads and replaceable through setHostOverride, sends
 * every base URL to a single host:port over plain HTTP, whatever the named host and the secure
 * flag are. createMemberRetrofit adds a bearer-token interceptor and any caller interceptors to a
 * builder copied from the shared OkHttp client, then wraps the result in a Retrofit that uses
 * Moshi for JSON.
 */
package io.privobex.android.sdk.authentication.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ikala.android.httptask.auth.TokenContainer;
import com.ikala.android.httptask.iKalaHttpUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

/**
 * Makes every base URL of the SDK. The hosts in the code are placeholders; the system property
 * {@value #HOST_PROPERTY} (or setHostOverride) points them all at one host:port instead, over
 * plain HTTP.
 */
public final class Utils {

    public static final String HOST_PROPERTY = "io.privobex.host";

    /**
     * Read once when the class loads; after that, changing the system property has no effect and
     * only setHostOverride changes the value.
     */
    private static String hostOverride = System.getProperty(HOST_PROPERTY);

    private Utils() {
    }

    /**
     * Points every host at the given host:port; null restores the hosts that the code names.
     */
    public static void setHostOverride(@Nullable String hostAndPort) {
        hostOverride = hostAndPort;
    }

    @Nullable
    public static String getHostOverride() {
        return hostOverride;
    }

    @NonNull
    public static String createBaseUrl(@NonNull String host) {
        return createBaseUrl(host, true);
    }

    private static String createBaseUrl(String host, boolean secure) {
        if (!TextUtils.isEmpty(hostOverride)) {
            return "http://" + hostOverride + "/";
        }
        return (secure ? "https://" : "http://") + host + "/";
    }

    @NonNull
    public static Retrofit createMemberRetrofit(@NonNull String host, @NonNull String cmsHost,
            @Nullable TokenContainer identity, @Nullable Interceptor[] interceptors) {
        // This overload always asks for HTTPS, which only the host override can turn into HTTP.
        return createMemberRetrofit(host, cmsHost, identity, true, interceptors);
    }

    /**
     * A Retrofit on the host's base URL that sends the identity's member token as a bearer
     * token (none for a guest) and runs the given interceptors on the shared OkHttp client.
     * cmsHost is where member tokens are issued; requests go to host only.
     */
    @NonNull
    public static Retrofit createMemberRetrofit(@NonNull String host, @NonNull String cmsHost,
            @Nullable final TokenContainer identity, boolean secure, @Nullable Interceptor[] interceptors) {
        // newBuilder() keeps the shared client's settings, and the interceptors added below apply
        // only to this copy, not to the shared client.
        OkHttpClient.Builder client = iKalaHttpUtils.getOkHttpClient().newBuilder();
        client.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // The token is read on every request rather than once, so a token reset on the
                // identity applies to later calls through the same Retrofit. A null identity or an
                // empty token sends no Authorization header.
                String token = identity == null ? null : identity.getToken();
                Request request = chain.request();
                if (!TextUtils.isEmpty(token)) {
                    request = request.newBuilder().header("Authorization", "Bearer " + token).build();
                }
                return chain.proceed(request);
            }
        });
        // Caller interceptors are added after the token interceptor, so they see the request with
        // the Authorization header already set.
        if (interceptors != null) {
            for (Interceptor interceptor : interceptors) {
                client.addInterceptor(interceptor);
            }
        }
        // createBaseUrl always ends the URL with a slash, as Retrofit's baseUrl requires.
        return new Retrofit.Builder()
                .baseUrl(createBaseUrl(host, secure))
                .addConverterFactory(MoshiConverterFactory.create())
                .client(client.build())
                .build();
    }
}

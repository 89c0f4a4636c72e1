/*
 * An OkHttp interceptor that passes every response through unchanged. When a response brings an
 * API token header that differs from the one the request sent, and the request went to the
 * configured chat host, it reports the new token to the listener.
 */
package io.privobex.android.sdk.messaging.http.interceptor;

import android.text.TextUtils;

import io.privobex.android.sdk.authentication.internal.Utils;
import io.privobex.android.sdk.messaging.http.MessagingEndpoint;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Watches the responses of the chat service's host for a newly issued API token and reports it,
 * so the caller sends it from then on.
 */
public class AuthTokenInterceptor implements Interceptor {

    public interface TokenListener {
        void onTokenReceived(String token);
    }

    private final String host;
    private final TokenListener listener;

    /**
     * @param host the service host as configured; its base URL decides which responses count
     * @param listener told of each new token
     */
    public AuthTokenInterceptor(String host, TokenListener listener) {
        // Reduces the configured host to a bare host name via the same base URL the SDK builds, so
        // it compares equal to request.url().host(). If parsing fails, the raw string is kept.
        HttpUrl baseUrl = HttpUrl.parse(Utils.createBaseUrl(host));
        this.host = baseUrl != null ? baseUrl.host() : host;
        this.listener = listener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        String token = response.header(MessagingEndpoint.API_TOKEN);
        // A token the request already carried is not reported again. Responses from any other host
        // are ignored. The listener runs on the thread executing the call.
        if (!TextUtils.isEmpty(token) && !token.equals(request.header(MessagingEndpoint.API_TOKEN))
                && host.equals(request.url().host()) && listener != null) {
            listener.onTokenReceived(token);
        }
        return response;
    }
}

/*
 * Turns failed HTTP responses and call failures from the messaging endpoint into
 * MessagingException subtypes, or into an InterruptedIOException when a call is cancelled. It also
 * parses UTC timestamps and measures JSON length. fromResponse reads the error body through
 * parseErrorBody, then picks an exception from the HTTP status and the body's error code. Statuses
 * 422, 429 and 500 to 505 are decided by the status alone. parseTime shares one static parser and
 * takes the class lock for each call, since SimpleDateFormat keeps mutable state while parsing.
 */
package io.privobex.android.sdk.messaging;

import com.ikala.android.httptask.error.HttpTaskError;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;

import io.privobex.android.sdk.messaging.http.MessagingEndpoint;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

class ApiErrorMapper {
    private static final UtcDateParser parser = new UtcDateParser();

    static UtcDateParser getParser() {
        return parser;
    }

    /**
     * Text such as 1970-01-01T00:00:01.000 is read in UTC and gives 1000 epoch milliseconds; text
     * that fails to parse gives 0.
     */
    synchronized static long parseTime(String text) {
        return parser.parse(text);
    }

    static class UtcDateParser {
        private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);

        UtcDateParser() {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        long parse(String text) {
            try {
                return format.parse(text).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
                return 0;
            }
        }
    }

    /**
     * Example: 404 with code EntityNotFoundError gives NotFoundException carrying the body's
     * message. 404 with any other code falls to the end and gives InternalException with no
     * message. 503 gives ServerException(503) whether or not the body has a code. 418 with no code
     * gives InternalException("Unknown error").
     */
    static Exception fromResponse(Response response) {
        int code = response.code();
        MessagingEndpoint.ErrorResponse errorResponse = parseErrorBody(response.errorBody());

        // Without an error code in the body, only the statuses that are mapped alone (422, 429 and
        // 5xx) are inspected; every other status becomes this InternalException.
        if ((errorResponse == null || errorResponse.code == null)
                && code != 422 && code != 429
                && (code < HttpURLConnection.HTTP_INTERNAL_ERROR || code > HttpURLConnection.HTTP_VERSION)) {
            return new MessagingException.InternalException("Unknown error");
        }
        switch (code) {
            case HttpURLConnection.HTTP_BAD_REQUEST:
                return new MessagingException.InternalException(Integer.toString(code));
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                // Reaching 401, 403, 404 or 409 means the early return above was skipped, so
                // errorResponse and its code are non-null here. An unmatched code breaks out to
                // the generic InternalException.
                if (errorResponse.code.equals("UnauthorizedError")) {
                    return new MessagingException.UnauthorizedException();
                }
                break;
            case HttpURLConnection.HTTP_FORBIDDEN:
                if (errorResponse.code.equals("PermissionViolationError")) {
                    return new MessagingException.PermissionException();
                }
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                if (errorResponse.code.equals("EntityNotFoundError")) {
                    return new MessagingException.NotFoundException(errorResponse.message);
                }
                break;
            case HttpURLConnection.HTTP_CONFLICT:
                if (errorResponse.code.equals("DuplicateEntityError") ||
                        errorResponse.code.equals("InvalidRequestError")) {
                    return new MessagingException.InternalException(Integer.toString(code));
                }
                break;
            // 422 and 429 never read the body, so they are mapped even when it could not be
            // parsed.
            case 422: // unprocessable entity
                return new MessagingException.BannedWordException();
            case 429: // too many requests
                return new MessagingException.TooManyRequestsException();
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
            case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
            case HttpURLConnection.HTTP_BAD_GATEWAY:
            case HttpURLConnection.HTTP_UNAVAILABLE:
            case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
            case HttpURLConnection.HTTP_VERSION:
                return new MessagingException.ServerException(code);
            default:
                break;
        }
        return new MessagingException.InternalException();
    }

    private static MessagingEndpoint.ErrorResponse parseErrorBody(ResponseBody errorBody) {
        MessagingEndpoint.ErrorResponse errorResponse;
        Moshi moshi = new Moshi.Builder().build();

        try {
            // Reads straight from the body's source. An I/O failure or JSON that does not fit
            // ErrorResponse gives a freshly constructed ErrorResponse instead of an exception.
            errorResponse = moshi.adapter(MessagingEndpoint.ErrorResponse.class)
                    .fromJson(errorBody.source());
        } catch (IOException | JsonDataException e) {
            e.printStackTrace();
            errorResponse = new MessagingEndpoint.ErrorResponse();
        }

        return errorResponse;
    }

    static Exception fromThrowable(Call call, Throwable t) {

        switch (HttpTaskError.getThrowableMappingId(call, t)) {

            // A cancelled call gives an InterruptedIOException instead of a MessagingException.
            case HttpTaskError.CANCELLED:
                return new InterruptedIOException("canceled");

            default:
                return new MessagingException.NetworkException(t);
        }
    }

    static <T> int jsonLength(T object) {
        Moshi moshi = new Moshi.Builder().build();
        // Serializes with an adapter for the runtime class and counts UTF-16 chars, not bytes. For
        // example, an object whose only field x holds "ab" becomes {"x":"ab"}, giving 10.
        return moshi.adapter((Class<T>) object.getClass()).toJson(object).length();
    }
}

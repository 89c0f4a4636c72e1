/*
 * Translates a failed Retrofit response's HTTP status into the media package's exception types, so
 * callers can check exception classes instead of status codes.
 */
package io.privobex.android.sdk.media;

import retrofit2.Response;

/**
 * Helpers of the media package.
 */
final class Utils {

    private Utils() {
    }

    /**
     * Maps an HTTP error status to a {@link MediaException}: 5xx other than 503 keeps its code in
     * a ServerException, and a status not listed here becomes an InternalException with its code.
     */
    static Exception toException(Response<?> response) {
        // For example, 423 and 503 both give UnavailableException, 502 gives ServerException(502),
        // and 418 falls through to InternalException(418).
        int code = response.code();
        switch (code) {
            case 401:
                return new MediaException.UnauthorizedException();
            case 403:
                return new MediaException.PermissionDeniedException();
            case 404:
                return new MediaException.NotFoundException();
            case 422:
                return new MediaException.UnprocessableEntityException();
            case 423:
            case 503:
                return new MediaException.UnavailableException();
            case 429:
                return new MediaException.TooManyRequestException();
            default:
                if (code >= 500 && code < 600) {
                    return new MediaException.ServerException(code);
                }
                return new MediaException.InternalException(code);
        }
    }
}

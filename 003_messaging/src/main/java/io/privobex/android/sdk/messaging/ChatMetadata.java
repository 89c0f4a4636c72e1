package io.privobex.android.sdk.messaging;

import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;

import io.privobex.android.sdk.messaging.http.MessagingEndpoint;

import org.json.JSONException;

/**
 * {@code ChatMetadata} represents a metadata with key-value object that belongs to the
 * chatroom.
 */
public class ChatMetadata {
    private String key;
    private Object value;

    private ChatMetadata(String key, Object metadata) {
        this.key = key;
        this.value = metadata;
    }

    /**
     * Takes the key and value unchanged from the response entry.
     */
    ChatMetadata(MessagingEndpoint.MetadataResponse.MetaEntry internalMeta) {
        this(internalMeta.key, internalMeta.value);
    }

    /**
     * Get the metadata key.
     *
     * @return The metadata key.
     */
    public String getKey() {
        return key;
    }

    /**
     * Get the metadata value Object.
     *
     * @return The metadata value Object.
     */
    public Object getValue() {
        return value;
    }

    /**
     * If value is a subclass of JSONObject, this method can parse it into a class.
     *
     * @param type  The Class type.
     * @param <T>   The type of object for this Class.
     * @return An object of specified Class type.
     * @throws JSONException Throw exception when parsing Object to type failed.
     */
    public <T> T getValue(Class<T> type) throws JSONException {
        // Builds a new Moshi on each call. fromJsonValue maps the raw value (maps, lists, strings,
        // numbers, booleans) onto type. Moshi's JsonDataException is rethrown as JSONException,
        // the exception this method declares.
        Moshi moshi = new Moshi.Builder().build();
        try {
            return moshi.adapter(type).fromJsonValue(value);
        } catch (JsonDataException e) {
            throw new JSONException(e.getMessage());
        }
    }
}

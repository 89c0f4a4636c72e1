package io.privobex.android.sdk.messaging;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.text.TextUtils;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okio.Buffer;

import org.json.JSONException;

/**
 * Data object contains with JSON text and a helper methods to handle JSON data.
 *
 */
public final class RawData implements Parcelable {
    /**
     * Set once. Every instance from Builder.build() has non-empty text.
     */
    private final String jsonText;

    private RawData(@NonNull String jsonText) {
        this.jsonText = jsonText;
    }

    @NonNull
    public String getJsonText() {
        return jsonText;
    }

    /**
     * Convert JSON text to a specific type.
     *
     * @param type class type that want to convert json data to.
     * @return data object that convert from json text.
     */
    public <T> T getJsonTextAsData(Class<T> type) throws IOException, JSONException {
        final Moshi moshi = new Moshi.Builder().build();
        try {
            // Malformed JSON surfaces as IOException. JSON that does not fit the type raises a
            // runtime JsonDataException, which is rethrown as a checked JSONException.
            return moshi.adapter(type).fromJson(jsonText);
        } catch (JsonDataException jsonDataException) {
            throw new JSONException(jsonDataException.getMessage());
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when the JSON text matches character for character, so {"a":1} and { "a": 1 }
        // differ.
        return o == this || (o instanceof RawData && TextUtils.equals(((RawData) o).getJsonText(), jsonText));
    }

    @Override
    public int hashCode() {
        return jsonText == null ? 0 : jsonText.hashCode();
    }

    /**
     * Create a builder initialized with the data of this object.
     *
     * @return raw data builder witch constructed data from this object
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Raw data builder that can make the specific RawData
     * <p>
     * Use method setObject(T) if you trend to directly converting the data model to JSON string.
     * </p>
     */
    public static class Builder {
        private String jsonText;

        public Builder() {
        }

        private Builder(RawData rawData) {
            setJsonTextDirect(rawData.getJsonText());
        }

        /**
         * set data that expect to transfer in the form of JSON
         *
         * @param jsonText data to be used
         * @return the data that indicated the builder will be used to generate
         */
        public Builder setJsonText(@NonNull String jsonText) {
            // Length is counted in UTF-16 chars. "{}" is the shortest accepted text; 2049 chars is
            // rejected.
            if (jsonText.length() < 2 || jsonText.length() > 2048) {
                throw new IllegalArgumentException("Raw data must be between 2~2048 characters.");
            }

            try {
                Object readResult = JsonReader.of(new Buffer().writeUtf8(jsonText)).readJsonValue();
                // Only an object or array is accepted at top level. 42 or "x" parse but are
                // rejected.
                if (!(readResult instanceof Map || readResult instanceof List)) {
                    throw new IllegalArgumentException(new JSONException("Not a valid JSON format"));
                }

                this.jsonText = jsonText;

            } catch (IOException exception) {
                // Malformed JSON is rethrown unchecked, and jsonText keeps its previous value.
                throw new IllegalArgumentException(new JSONException(exception.getMessage()));
            }

            return this;
        }

        /**
         * Skips the length and format checks. Used for text taken from a message or from another
         * RawData.
         */
        Builder setJsonTextDirect(String jsonText) {
            this.jsonText = jsonText;
            return this;
        }

        /**
         * Helper function to convert Data Object to JSON text
         *
         * @param object source class
         * @return destination json text
         */
        public <T> Builder setObject(T object) {
            String json;
            try {
                final Moshi moshi = new Moshi.Builder().build();
                // Uses the object's runtime class. A null object fails here and surfaces as
                // IllegalArgumentException.
                final JsonAdapter jsonAdapter = moshi.adapter(object.getClass());

                json = jsonAdapter.toJson(object);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }

            // The serialized result still goes through setJsonText's checks, so an object that
            // serializes to a bare string or number is rejected.
            setJsonText(json);
            return this;
        }

        public RawData build() {
            // Both null text (nothing set) and "" fail here.
            if (TextUtils.isEmpty(jsonText)) {
                throw new IllegalStateException("Your JSON data is empty. Please use setObject or setJsonText first.");
            }

            return new RawData(jsonText);
        }
    }

    protected RawData(Parcel in, ClassLoader loader) {
        // Reads back the single string written by writeToParcel.
        jsonText = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(jsonText);
    }

    public static final Parcelable.Creator<RawData> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<RawData>() {
        @Override
        public RawData createFromParcel(Parcel in, ClassLoader loader) {
            return new RawData(in, loader);
        }

        @Override
        public RawData[] newArray(int size) {
            return new RawData[size];
        }
    });
}

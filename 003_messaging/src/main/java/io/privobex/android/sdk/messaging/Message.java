/*
 * Holds one chat message and exposes its text as a CharSequence, so a message can be handed
 * straight to text views. Instances come from the public Builder(id) for local messages, or from
 * fromJson, which parses server JSON into MessagingEndpoint.ChatMessage and feeds it to the
 * package-private Builder constructors. Those constructors normalize the status, flatten
 * structured values to JSON text and convert the creator. The sticker lookup happens last, in the
 * private constructor, against the map given to the builder.
 */
package io.privobex.android.sdk.messaging;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.StringDef;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import io.privobex.android.sdk.messaging.http.MessagingEndpoint;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class Message implements Parcelable, CharSequence {
    /**
     * Only ACTIVE and DELETED are kept by Builder.setStatus; every other value, including null or
     * empty, becomes UNKNOWN.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({MessageStatus.ACTIVE, MessageStatus.DELETED, MessageStatus.UNKNOWN})
    @interface MessageStatus {
        String ACTIVE = "ACTIVE";
        String DELETED = "DELETED";
        String UNKNOWN = "UNKNOWN";
    }

    private String id;
    private String status;
    private String text;
    private long createdDate;
    private User creator;
    private boolean sticker;
    private String stickerUrl;

    private Message(Builder builder) {
        this.id = builder.id;
        this.status = builder.status;
        this.text = builder.text;
        this.createdDate = builder.createdDate;
        this.creator = builder.creator;
        // The whole text is the lookup key: with a map holding "smile" mapped to a URL, a message
        // whose text is exactly "smile" becomes a sticker with that URL, while "smile!" does not.
        if (builder.stickerMap != null && builder.stickerMap.containsKey(text)) {
            sticker = true;
            stickerUrl = builder.stickerMap.get(text);
        }
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them: id, text, createdDate,
     * creator, stickerUrl, then the sticker flag as a byte.
     */
    protected Message(Parcel in, ClassLoader loader) {
        id = in.readString();
        text = in.readString();
        createdDate = in.readLong();
        // The creator is read with User's own class loader; the loader argument passed in is not
        // used.
        creator = in.readParcelable(User.class.getClassLoader());
        stickerUrl = in.readString();
        sticker = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(text);
        dest.writeLong(createdDate);
        dest.writeParcelable(creator, flags);
        dest.writeString(stickerUrl);
        dest.writeByte((byte) (sticker ? 1 : 0));
    }

    public static final Creator<Message> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<Message>() {
        @Override
        public Message createFromParcel(Parcel in, ClassLoader loader) {
            return new Message(in, loader);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    });

    public String getId() {
        return id;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public String getText() {
        return text;
    }

    public RawData getRawData() {
        // The text is wrapped without the 2 to 2048 length and JSON-shape checks of
        // RawData.Builder.setJsonText. An empty text makes RawData.Builder.build throw
        // IllegalStateException.
        return new RawData.Builder().setJsonTextDirect(text).build();
    }

    public User getCreator() {
        return creator;
    }

    public boolean isSticker() {
        return sticker;
    }

    public String getStickerUrl() {
        return stickerUrl;
    }

    /**
     * Round-trips the JSONObject through its string form so that Moshi can bind it to ChatMessage.
     * The sticker map is applied when the message is built.
     */
    static Message fromJson(JSONObject jobj, SimpleArrayMap<String, String> stickerMap) {
        final Moshi moshi = new Moshi.Builder().build();
        final JsonAdapter<MessagingEndpoint.ChatMessage> jsonAdapter = moshi.adapter(MessagingEndpoint.ChatMessage.class);
        Message message = null;
        try {
            MessagingEndpoint.ChatMessage chatMessage = jsonAdapter.fromJson(jobj.toString());
            message = new Builder(chatMessage, stickerMap).build();
        } catch (IOException e) {
            // A parse failure is only printed, so callers get null and must check for it.
            e.printStackTrace();
        }
        return message;
    }

    @Override
    public int length() {
        // A null text, which can arise when a message is read from a Parcel, is treated as the
        // empty sequence here and in the methods below.
        if (text == null) return 0;
        return text.length();
    }

    @Override
    public char charAt(int index) {
        // With a null text this returns char 0 for any index instead of throwing.
        if (text == null) return 0;
        return text.charAt(index);
    }

    @NonNull
    @Override
    public CharSequence subSequence(int start, int end) {
        if (text == null) return "";
        return text.subSequence(start, end);
    }

    @NonNull
    @Override
    public String toString() {
        if (text == null) return "";
        return text;
    }

    public static class Builder {
        private String id;
        private String status;
        private String text = "";
        private long createdDate;
        private User creator;
        private SimpleArrayMap<String, String> stickerMap;

        public Builder(@NonNull String id) {
            this.id = id;
        }

        public Builder buildCreator(User creator) {
            this.creator = creator;
            return this;
        }

        public Builder buildText(String text) {
            if (null != text) {
                this.text = text;
            }
            return this;
        }

        public Builder buildCreatedDate(long createdDate) {
            this.createdDate = createdDate;
            return this;
        }

        public Message build() {
            return new Message(this);
        }

        /**
         * Builds from a server message. The text field wins when present; otherwise a Map or List
         * value is serialized back to JSON text. Any other value leaves the default empty text,
         * because buildText ignores null.
         */
        Builder(MessagingEndpoint.ChatMessage chatMessage, ApiErrorMapper.UtcDateParser parser) {
            final long dateLong = parser.parse(chatMessage.createdDate);
            String msgContent = null;

            this.id = chatMessage.id;

            if (chatMessage.text != null) {
                msgContent = chatMessage.text;
            } else if (chatMessage.value instanceof Map) {
                final Moshi moshi = new Moshi.Builder().build();
                final JsonAdapter<Map> jsonAdapter = moshi.adapter(Map.class);
                msgContent = jsonAdapter.toJson((Map) chatMessage.value);
            } else if (chatMessage.value instanceof List) {
                final Moshi moshi = new Moshi.Builder().build();
                final JsonAdapter<List> jsonAdapter = moshi.adapter(List.class);
                msgContent = jsonAdapter.toJson((List) chatMessage.value);
            }


            // Status is normalized first, then the date, the text and the creator. A missing
            // creator stays null rather than producing an empty User.
            setStatus(chatMessage.status)
                    .buildCreatedDate(dateLong)
                    .buildText(msgContent)
                    .buildCreator(chatMessage.creator == null ? null : new User.UserBuilder(chatMessage.creator).build());
        }

        Builder(MessagingEndpoint.ChatMessage chatMessage) {
            this(chatMessage, ApiErrorMapper.getParser());
        }

        /**
         * Only records the map; the actual sticker match is done in Message's constructor when
         * build() runs.
         */
        Builder(MessagingEndpoint.ChatMessage chatMessage, SimpleArrayMap<String, String> stickerMap) {
            this(chatMessage);
            setSticker(stickerMap);
        }

        Builder setSticker(SimpleArrayMap<String, String> stickerMap) {
            this.stickerMap = stickerMap;
            return this;
        }

        Builder setStatus(String status) {
            if (TextUtils.isEmpty(status)) {
                this.status = MessageStatus.UNKNOWN;
                return this;
            }

            switch (status) {
                case MessageStatus.ACTIVE:
                case MessageStatus.DELETED:
                    this.status = status;
                    break;
                default:
                    this.status = MessageStatus.UNKNOWN;
            }

            return this;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Identity is the id alone, so two messages with the same id but different text are equal.
        // A message with a null id equals nothing, not even itself.
        if (getId() != null && obj instanceof Message) {
            final Message msg = (Message) obj;
            return getId().equals(msg.getId());
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals: null id hashes to 0, otherwise the id's hash.
        return getId() == null ? 0 : getId().hashCode();
    }
}

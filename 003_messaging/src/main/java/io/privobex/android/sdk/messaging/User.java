/*
 * Represents a chat participant, built from the server's MessagingEndpoint.ChatUser through
 * UserBuilder or restored from a Parcel. Guest status is never sent anywhere; it is derived from
 * an empty or missing userId. The role travels as its name and is resolved back through
 * Role.fromName. Equality and hashing rest only on the numeric label, so two User objects with the
 * same label are treated as the same participant.
 */
package io.privobex.android.sdk.messaging;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.text.TextUtils;

import com.ikala.android.utils.iKalaUtils;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import io.privobex.android.sdk.messaging.http.MessagingEndpoint;

import java.io.IOException;

import org.json.JSONObject;

/**
 * User information holder in this SDK.
 */
public final class User implements Parcelable {

    private final static String LOG_TAG = iKalaUtils.getLogTag(User.class.getSimpleName());

    /**
     * Default label given by UserBuilder when none is supplied.
     */
    public static final int USER_LABEL_NOT_EXIST = -1;
    private String userId;
    private boolean guest;
    private String name;
    private String avatar;
    private Role role;
    private Integer label;

    // user online status
    private String status;

    private User(UserBuilder builder) {
        this.userId = builder.userId;
        this.guest = builder.guest;
        this.name = builder.name;
        this.avatar = builder.avatar;
        this.role = builder.role;
        this.label = builder.label;
        this.status = builder.status;
    }

    public User setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(userId);
        parcel.writeString(name);
        parcel.writeString(avatar);
        // Stored by enum name so the read side can resolve it with Role.fromName.
        parcel.writeString(role == null ? null : role.name());
        // writeInt unboxes the label, so the label must be non-null when the user is parceled.
        parcel.writeInt(label);
        parcel.writeString(status);
    }

    protected User(Parcel in, ClassLoader loader) {
        userId = in.readString();
        // Guest is not parceled; it is recomputed here by the same rule UserBuilder uses.
        guest = TextUtils.isEmpty(userId);
        name = in.readString();
        avatar = in.readString();
        role = Role.fromName(in.readString());
        label = in.readInt();
        status = in.readString();
    }

    public static final Parcelable.Creator<User> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<User>() {
        @Override
        public User createFromParcel(Parcel in, ClassLoader loader) {
            return new User(in, loader);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    });

    public String getAvatar() {
        return avatar;
    }

    public String getName() {
        return name;
    }

    public Integer getLabel() {
        return label;
    }

    public boolean isGuest() {
        return guest;
    }

    public Role getRole() {
        return role;
    }

    public boolean isOnline() {
        // Online only when status is exactly "ACTIVE"; null or any other value, including
        // "active", counts as offline.
        return status != null && status.equals("ACTIVE");
    }

    User setStatus(String status) {
        this.status = status;
        return this;
    }

    /**
     * Same pattern as Message.fromJson: the JSONObject string is bound to ChatUser, and on an
     * IOException the stack trace is printed and null is returned.
     */
    static User fromJson(JSONObject jobj) {
        final Moshi moshi = new Moshi.Builder().build();
        final JsonAdapter<MessagingEndpoint.ChatUser> jsonAdapter = moshi.adapter(MessagingEndpoint.ChatUser.class);
        User user = null;

        try {
            MessagingEndpoint.ChatUser chatUser = jsonAdapter.fromJson(jobj.toString());
            user = new UserBuilder(chatUser).build();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return user;
    }

    static class UserBuilder {
        private String userId;
        private boolean guest = true;
        private String name;
        private String avatar;
        private Role role;
        /**
         * Starts at -1; the ChatUser constructor replaces it with whatever the server sent, which
         * may be null.
         */
        private Integer label = USER_LABEL_NOT_EXIST;
        // user online status
        private String status;

        UserBuilder() {
        }

        UserBuilder(MessagingEndpoint.ChatUser chatUser) {
            this.userId = chatUser.userId;
            // A null or empty userId marks the user as a guest.
            this.guest = TextUtils.isEmpty(chatUser.userId);
            this.name = chatUser.name;
            this.avatar = chatUser.avatar;
            // The role is looked up by the exact name the server sent; a missing or unknown name is
            // UNKNOWN.
            this.role = Role.fromName(chatUser.role);
            this.label = chatUser.label;
            this.status = chatUser.status;
        }

        UserBuilder setLabel(Integer label) {
            this.label = label;
            return this;
        }

        UserBuilder setStatus(String status) {
            this.status = status;
            return this;
        }

        User build() {
            return new User(this);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Compares labels only. getLabel() must be non-null here, since equals is called on it
        // directly.
        if (obj instanceof User) {
            return getLabel().equals(((User) obj).getLabel());
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the label, with 0 for a null label.
        return getLabel() == null ? 0 : getLabel().hashCode();
    }
}

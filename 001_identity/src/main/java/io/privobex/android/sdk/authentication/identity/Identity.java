/*
 * Holds an authentication token as a parcelable value, with a shared GUEST instance whose token is
 * null meaning no signed-in user. Parceling writes only the token, and reading an empty or null
 * token back returns GUEST.
 */
package io.privobex.android.sdk.authentication.identity;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ikala.android.httptask.auth.TokenContainer;

public final class Identity implements Parcelable, TokenContainer {

    public static final Identity GUEST = new Identity();

    public static final Creator<Identity> CREATOR = new Creator<Identity>() {
        @Override
        public Identity createFromParcel(Parcel source) {
            String token = source.readString();
            // An empty token cannot go through the public constructor, which throws, so it maps to
            // the GUEST singleton.
            return TextUtils.isEmpty(token) ? GUEST : new Identity(token);
        }

        @Override
        public Identity[] newArray(int size) {
            return new Identity[size];
        }
    };

    private String token;

    public Identity(@NonNull String token) {
        this.token = token;
        // Rejects null and empty tokens, so only the private constructor and resetToken can
        // produce a tokenless instance.
        if (TextUtils.isEmpty(this.token)) {
            throw new IllegalArgumentException("Please use Identity.GUEST instead.");
        }
    }

    private Identity() {
    }

    @Override
    public String getToken() {
        return token;
    }

    /**
     * Guest status follows the current token, so resetToken with an empty value makes any instance
     * report guest.
     */
    public boolean isGuest() {
        return TextUtils.isEmpty(token);
    }

    @Override
    public String toString() {
        return "Identity{" +
                "token='" + token + '\'' +
                '}';
    }

    public void resetToken(String token) {
        this.token = token;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Parcelable
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
    }

}

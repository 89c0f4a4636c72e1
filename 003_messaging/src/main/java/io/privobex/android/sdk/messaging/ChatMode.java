package io.privobex.android.sdk.messaging;

public enum ChatMode {
    /**
     * All anchors can talk.
     */
    ALL,
    /**
     * Only anchor that has signed in can talk.
     */
    LOGIN,
    /**
     * Only the anchor in the floatMessage can talk.
     */
    ANCHOR;

    public static final String MODE_ALL = "ALL";
    public static final String MODE_LOGIN = "LOGIN";
    public static final String MODE_ANCHOR = "ANCHOR";

    /**
     * Unknown strings fall back to ALL, and matching is case-sensitive. A null type throws
     * NullPointerException from the String switch.
     */
    public static ChatMode fromString(String type) {
        switch (type) {
            case MODE_ALL:
                return ALL;
            case MODE_LOGIN:
                return LOGIN;
            case MODE_ANCHOR:
                return ANCHOR;
            default:
                return ALL;
        }
    }

    @Override
    public String toString() {
        // Constant names are already upper case, so this equals name().
        return super.toString().toUpperCase();
    }
}

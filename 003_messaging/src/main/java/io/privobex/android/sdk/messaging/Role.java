package io.privobex.android.sdk.messaging;

/**
 * Reordering constants changes their ordinal() values and compareTo ordering.
 */
public enum Role {
    MASTER,
    MODERATOR,
    NORMAL,
    GLOBAL_MANAGER,
    BLOCKED,
    UNKNOWN,
    LOCAL_MANAGER;

    /**
     * The role of the given name, or UNKNOWN for null or a name no constant has.
     */
    public static Role fromName(String name) {
        for (Role role : values()) {
            if (role.name().equals(name)) {
                return role;
            }
        }
        return UNKNOWN;
    }
}

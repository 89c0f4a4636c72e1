package io.privobex.android.sdk.messaging;

import java.util.List;

/**
 * Store the chatroom info.
 */
public class ChatroomInfo {
    /**
     * the type of chatroom
     */
    public ChatMode mChatMode;
    /**
     * chatroom name
     */
    public String mChatroomName;
    /**
     * user counter in the chatroom
     */
    public int mUserCount;
    /**
     * wait time if chatroom limit the chat interval
     */
    public int mInputInterval;
    /**
     * sticker array
     */
    public List<Sticker> mSticker;

    public ChatroomInfo(ChatMode mode, String chatroomName, int guestCount, int memberCount, int inputInterval, List<Sticker> sticker) {
        mChatMode = mode;
        mChatroomName = removeHashMarks(chatroomName);
        // Guests and members are merged into one count.
        mUserCount = guestCount + memberCount;
        mInputInterval = inputInterval;
        mSticker = sticker;
    }

    static String removeHashMarks(String originString) {
        // Removes every "#" together with a single "p" just before it, so "p#room#1" becomes
        // "room1". A null name throws NullPointerException.
        return originString.replaceAll("p?#", "");
    }
}

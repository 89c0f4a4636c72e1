package io.privobex.android.sdk.messaging.message;

/**
 * What an archive of a chatroom holds: the time span of its messages and their number.
 */
public class ArchivedMessagesMeta {
    private final String archiveId;
    private final String chatroomName;
    private final long startTime;
    private final long endTime;
    private final int messageCount;

    public ArchivedMessagesMeta(String archiveId, String chatroomName, long startTime, long endTime,
                                int messageCount) {
        this.archiveId = archiveId;
        this.chatroomName = chatroomName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.messageCount = messageCount;
    }

    public String getArchiveId() {
        return archiveId;
    }

    public String getChatroomName() {
        return chatroomName;
    }

    /**
     * @return creation time of the first archived message, in milliseconds
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * @return creation time of the last archived message, in milliseconds
     */
    public long getEndTime() {
        return endTime;
    }

    public int getMessageCount() {
        return messageCount;
    }
}

/*
 * An immutable summary of one archive, built by toArchivedMessagesMeta from the archive's file
 * list: the span covered and the number of messages.
 */
package io.privobex.android.sdk.messaging.message;

/**
 * What an archive of a chatroom holds: the time span its messages fall in and their number.
 */
public class ArchivedMessagesMeta {
    private final String archiveId;
    private final String chatroomName;
    private final long startTime;
    private final long endTime;
    /**
     * The sum of the files' message counts. It is 0, with start and end also 0, for an archive
     * with no files.
     */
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
     * @return start of the archived time span, in milliseconds
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * @return end of the archived time span, in milliseconds
     */
    public long getEndTime() {
        return endTime;
    }

    public int getMessageCount() {
        return messageCount;
    }
}

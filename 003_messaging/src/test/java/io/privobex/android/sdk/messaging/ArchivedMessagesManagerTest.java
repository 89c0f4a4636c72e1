/*
 * Checks archive reading end to end. The test sends three messages and has the server archive
 * them. It then reads the archive summary and the messages for several time ranges, and checks
 * which exceptions bad ids and a reversed range produce.
 */
package io.privobex.android.sdk.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.privobex.android.sdk.authentication.identity.Identity;
import io.privobex.android.sdk.messaging.message.ArchivedMessagesMeta;
import io.privobex.android.sdk.messaging.message.MessageRequest;

import org.junit.Test;

/**
 * ArchivedMessagesManager -> the chat profile's archive URL -> the stand-in's archive files.
 */
public class ArchivedMessagesManagerTest extends ChatTestBase {

    @Test
    public void archiveMetaAndMessagesInRange() throws Exception {
        ChatroomManager chat = connect(null, null);
        await(chat.sendMessage("a1"));
        await(chat.sendMessage("a2"));
        // The pause of over a second between a2 and a3 is what lets the archive put a3 in a later
        // file than a1 and a2.
        Thread.sleep(1100);
        await(chat.sendMessage("a3"));
        // Ascending order makes sent[0..2] equal a1, a2, a3, and their creation times bound the
        // ranges below.
        Message[] sent = await(chat.getMessages(new MessageRequest.Builder()
                .order(MessageRequest.ASCENDING_ORDER).build()));
        // a1 and a2 in the first file, a3 in a later one
        server.archives.archive(room, "arc-1", 1000);

        // Made for a guest identity, the same way ChatTestBase makes chatroom managers.
        ArchivedMessagesManager archive = afterValidation(ArchivedMessagesManager.class, Identity.class,
                Identity.GUEST);
        ArchivedMessagesMeta meta = await(archive.getArchivedMessagesMeta(room.name, "arc-1"));
        assertEquals(3, meta.getMessageCount());
        assertEquals(sent[0].getCreatedDate(), meta.getStartTime());
        // The end is checked only to be no earlier than a3's creation time.
        assertTrue(meta.getEndTime() >= sent[2].getCreatedDate());

        assertArrayEquals(new String[] {"a1", "a2", "a3"}, ChatroomManagerTest.texts(await(archive
                .getArchivedMessages(room.name, "arc-1", sent[0].getCreatedDate(), sent[2].getCreatedDate()))));
        // Both bounds are included, so a range of the single instant of a2's creation returns a2.
        assertArrayEquals(new String[] {"a2"}, ChatroomManagerTest.texts(await(archive
                .getArchivedMessages(room.name, "arc-1", sent[1].getCreatedDate(), sent[1].getCreatedDate()))));
        // the first file's span reaches into the range, but none of its messages do
        assertArrayEquals(new String[] {"a3"}, ChatroomManagerTest.texts(await(archive
                .getArchivedMessages(room.name, "arc-1", sent[1].getCreatedDate() + 1, sent[2].getCreatedDate()))));

        // An archive id the server does not hold fails as NotFoundException.
        assertTrue(failure(archive.getArchivedMessagesMeta(room.name, "arc-2"))
                instanceof MessagingException.NotFoundException);
        // An archive id containing a slash is refused.
        assertTrue(failure(archive.getArchivedMessages(room.name, "arc/1", 1, 2))
                instanceof MessagingException.RequestRejectedException);
        // A start of 2 after an end of 1 is refused.
        assertTrue(failure(archive.getArchivedMessages(room.name, "arc-1", 2, 1))
                instanceof MessagingException.RequestRejectedException);
    }
}

/*
 * Exercises ChatroomManager end to end against the in-process server from the test base. Each test
 * connects one or more managers to the shared room, either as the guest or as a member with a
 * role. It then drives actions through one manager and checks what the others receive. Events
 * objects collect listener calls, and take returns an event's arguments, as the casts on its first
 * element show. await yields a task's result and failure its error. Timing is checked by advancing
 * the Robolectric main looper by exact durations.
 */
package io.privobex.android.sdk.messaging;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.util.SimpleArrayMap;

import io.privobex.android.sdk.authentication.identity.Identity;
import io.privobex.android.sdk.messaging.message.MessageRequest;
import io.privobex.android.sdk.messaging.user.UserType;
import io.privobex.cloud.CloudServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

/**
 * ChatroomManager -> ChatroomSession -> Retrofit and socket.io -> the cloud stand-in.
 */
public class ChatroomManagerTest extends ChatTestBase {

    /**
     * Returns a fresh builder for each query, so options such as perPage or order never carry over
     * between requests in one test.
     */
    static MessageRequest.Builder request() {
        return new MessageRequest.Builder();
    }

    /**
     * Maps messages to their texts in the same order, so history order can be compared with
     * assertArrayEquals; an empty array gives an empty array.
     */
    static String[] texts(Message[] messages) {
        String[] texts = new String[messages.length];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = messages[i].getText();
        }
        return texts;
    }

    /**
     * A null member id connects as the guest, named Guest. A member id with a role connects a
     * member whose join reaches the guest's listener, leaving two users in the room.
     */
    @Test
    public void connectAsGuestOrMember() throws Exception {
        Events events = new Events();
        ChatroomManager guest = connect(null, null, events.listener);
        assertEquals(ChatroomState.CONNECTED, guest.getChatroomState());
        events.take("onConnected");
        assertTrue(guest.getCurrentUser().isGuest());
        assertEquals("Guest", guest.getCurrentUser().getName());
        ChatroomManager member = connect("m1", "MASTER");
        assertFalse(member.getCurrentUser().isGuest());
        assertEquals(Role.MASTER, member.getCurrentUser().getRole());
        // The join is compared by label, the same key onUserLeft reports elsewhere.
        assertEquals(member.getCurrentUser().getLabel(), ((User) events.take("onUserJoined")[0]).getLabel());
        assertEquals(2, guest.getUserCount());

        // A manager with a default config that connects to an unknown room name fails with
        // ChatroomNameNotFoundException and is left IDLE.
        ChatroomManager unknown = afterValidation(ChatroomManager.class, ChatroomManager.ChatroomConfig.class,
                new ChatroomManager.ChatroomConfig.Builder().build());
        assertTrue(failure(unknown.connect("no-such-room", Identity.GUEST))
                instanceof MessagingException.ChatroomNameNotFoundException);
        assertEquals(ChatroomState.IDLE, unknown.getChatroomState());
    }

    /**
     * Two listeners on one manager must each receive every event type. The boss triggers the
     * client-side events, and server.chat pushes the room-level ones.
     */
    @Test
    public void liveEventsReachEveryListener() throws Exception {
        Events a = new Events();
        Events b = new Events();
        ChatroomManager listener = connect(null, null, a.listener, b.listener);
        ChatroomManager boss = connect("boss", "MASTER");
        await(boss.sendMessage("hi"));
        Message hi = (Message) a.take("onMessageAdded")[0];
        assertEquals("hi", hi.getText());
        await(boss.sendRawData(new RawData.Builder().setJsonText("{\"x\":1}").build()));
        await(boss.sendAggregatedData("like"));
        await(boss.pinMessage(hi));
        await(boss.removeMessage(hi));
        await(boss.setMetadata("k", "v", true));
        await(boss.blockUsers(singletonList(listener.getCurrentUser())));
        // Flush, chat mode and input interval changes come from the server side rather than from a
        // client call.
        server.chat.flush(room);
        server.chat.setChatMode(room, "LOGIN");
        server.chat.setInputInterval(room, 3);
        await(boss.disconnect());

        assertEquals(boss.getCurrentUser().getLabel(), ((User) a.take("onUserJoined")[0]).getLabel());
        // The raw JSON comes back with the integer 1 written as 1.0, so the assertion uses that
        // form.
        assertEquals("{\"x\":1.0}", ((Message) a.take("onRawDataAdded")[0]).getRawData().getJsonText());
        // Aggregated data arrives as counts per key: one like gives 1.
        assertEquals(Integer.valueOf(1), ((SimpleArrayMap<?, ?>) a.take("onAggregatedDataAdded")[0]).get("like"));
        assertEquals(hi, a.take("onPinnedMessageUpdated")[0]);
        // Removal reports only the message id, not the message.
        assertEquals(hi.getId(), a.take("onMessageRemoved")[0]);
        assertEquals("v", ((SimpleArrayMap<?, ChatMetadata>) a.take("onMetadataUpdated")[0]).get("k").getValue());
        assertEquals(Role.BLOCKED, ((User) a.take("onUserUpdated")[0]).getRole());
        assertEquals(ChatMode.LOGIN, a.take("onChatWriteModeChanged")[0]);
        assertEquals(3, a.take("onInputIntervalChanged")[0]);
        assertEquals(boss.getCurrentUser().getLabel(), a.take("onUserLeft")[0]);
        // These two events carry no argument checked here; taking them only proves they were
        // delivered.
        a.take("onMessageFlushed");
        a.take("userCount");
        // Listener b must have received the same thirteen events, one take each.
        for (String event : new String[] {"onUserJoined", "onMessageAdded", "onRawDataAdded",
                "onAggregatedDataAdded", "onPinnedMessageUpdated", "onMessageRemoved", "onMetadataUpdated",
                "onUserUpdated", "onChatWriteModeChanged", "onInputIntervalChanged", "onUserLeft",
                "onMessageFlushed", "userCount"}) {
            b.take(event);
        }
        // The block and the new interval of 3 are applied to the listening manager's own state,
        // not only reported to its listeners.
        assertEquals(Role.BLOCKED, listener.getCurrentUser().getRole());
        assertEquals(3, listener.getSendMessageInterval());
    }

    @Test
    public void sendText() throws Exception {
        Events events = new Events();
        connect(null, null, events.listener);
        ChatroomManager sender = connect("m1", "NORMAL");
        await(sender.sendMessage("hello"));
        Message message = (Message) events.take("onMessageAdded")[0];
        assertEquals("hello", message.getText());
        // A message's string form is its text.
        assertEquals("hello", "" + message);
        // the live message and the stored one are one message, in a hashed set too
        assertEquals(1, new HashSet<>(Arrays.asList(message, await(sender.getMessages(request().build()))[0])).size());
        assertEquals(sender.getCurrentUser(), message.getCreator());
        // An empty text fails with RequestRejectedException instead of being sent.
        assertTrue(failure(sender.sendMessage("")) instanceof MessagingException.RequestRejectedException);
    }

    @Test
    public void aggregatedDataAndTotals() throws Exception {
        Events events = new Events();
        ChatroomManager manager = connect(null, null, events.listener);
        for (String data : new String[] {"like", "like", "wow"}) {
            await(manager.sendAggregatedData(data));
            // Each send is awaited and its event taken before the next one, so the totals read
            // after the loop include all three.
            events.take("onAggregatedDataAdded");
        }
        // Totals accumulate per key: like sent twice gives 2, and wow sent once gives 1.
        SimpleArrayMap<String, Integer> totals = manager.getTotalAggregatedData();
        assertEquals(Integer.valueOf(2), totals.get("like"));
        assertEquals(Integer.valueOf(1), totals.get("wow"));
        // a later connection starts from the room's totals
        assertEquals(totals, connect(null, null).getTotalAggregatedData());
    }

    @Test
    public void sendRawData() throws Exception {
        Events events = new Events();
        ChatroomManager manager = connect(null, null, events.listener);
        // setObject serialises Score, and its default points of 3 is read back through
        // getJsonTextAsData.
        await(manager.sendRawData(new RawData.Builder().setObject(new Score()).build()));
        Message raw = (Message) events.take("onRawDataAdded")[0];
        assertEquals(3, raw.getRawData().getJsonTextAsData(Score.class).points);
        Message stored = await(manager.getRawData(request().build()))[0];
        // The stored raw data must hash and compare equal to the live one for the set lookup to
        // succeed.
        assertTrue(new HashSet<>(singletonList(raw.getRawData())).contains(stored.getRawData()));
    }

    @Test
    public void fakeMessageIsLocalAndLate() throws Exception {
        Events events = new Events();
        ChatroomManager manager = connect(null, null, events.listener);
        Message fake = new Message.Builder("fake-1").buildText("local").buildCreator(manager.getCurrentUser()).build();
        manager.addFakeMessage(fake);
        // The fake message arrives only after a delay. At 99 ms of looper time nothing has
        // arrived; the next 1 ms, 100 ms in all, brings onMessageAdded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertTrue(events.calls.stream().noneMatch(call -> call[0].equals("onMessageAdded")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(fake, events.take("onMessageAdded")[0]);
        // The fake message is never stored, so history stays empty.
        assertEquals(0, await(manager.getMessages(request().build())).length);
    }

    @Test
    public void historyPagedAndOrdered() throws Exception {
        ChatroomManager manager = connect(null, null);
        for (String text : new String[] {"m1", "m2", "m3"}) {
            await(manager.sendMessage(text));
        }
        await(manager.sendRawData(new RawData.Builder().setJsonText("[1]").build()));
        // The default order is newest first. With m1, m2 and m3 and perPage 2, page one is m3, m2
        // and page two holds m1. The raw-data message sent last is absent, otherwise it would lead
        // page one.
        assertArrayEquals(new String[] {"m3", "m2"}, texts(await(manager.getMessages(request().perPage(2).build()))));
        assertArrayEquals(new String[] {"m1"}, texts(await(manager.getMessages(request().perPage(2).page(2).build()))));
        Message[] asc = await(manager.getMessages(request().order(MessageRequest.ASCENDING_ORDER).build()));
        assertArrayEquals(new String[] {"m1", "m2", "m3"}, texts(asc));
        // The oldest bound is m2's time and the latest is one less than m3's, so only m2 falls
        // inside, given distinct creation times.
        assertArrayEquals(new String[] {"m2"}, texts(await(manager.getMessages(request()
                .oldestDate(asc[1].getCreatedDate()).latestDate(asc[2].getCreatedDate() - 1).build()))));
        // Raw-data history returns the JSON as text, with 1 written as 1.0.
        assertArrayEquals(new String[] {"[1.0]"}, texts(await(manager.getRawData(request().build()))));
    }

    @Test
    public void aggregatedHistory() throws Exception {
        ChatroomManager manager = connect(null, null);
        // Taken before sending; each entry's date is allowed one second of slack below it.
        long before = System.currentTimeMillis();
        for (String data : new String[] {"like", "wow", "like"}) {
            await(manager.sendAggregatedData(data));
        }
        Map<String, Integer> sums = new HashMap<>();
        // Counts are summed per key across all returned entries, however the sends are grouped:
        // like is 1 + 1 = 2, and wow is 1.
        for (AggregatedData entry : await(manager.getAggregatedData(request().build()))) {
            assertTrue(entry.getCreatedDate() >= before - 1000);
            for (int i = 0; i < entry.getData().size(); i++) {
                sums.merge(entry.getData().keyAt(i), entry.getData().valueAt(i), Integer::sum);
            }
        }
        assertEquals(Integer.valueOf(2), sums.get("like"));
        assertEquals(Integer.valueOf(1), sums.get("wow"));
    }

    @Test
    public void listUsers() throws Exception {
        ChatroomManager guest = connect(null, null);
        ChatroomManager normal = connect("n1", "NORMAL");
        Events events = new Events();
        ChatroomManager boss = connect("boss", "MASTER", events.listener);
        await(boss.blockUsers(singletonList(normal.getCurrentUser())));
        events.take("onUserUpdated");
        User[] online = await(boss.getUsers(UserType.ONLINE_USER));
        // The online list is asserted in exact order, boss then guest then normal, and the blocked
        // user is still among the online users.
        assertArrayEquals(new User[] {boss.getCurrentUser(), guest.getCurrentUser(), normal.getCurrentUser()}, online);
        assertTrue(new HashSet<>(Arrays.asList(online)).contains(guest.getCurrentUser()));
        // Of the three users, only the MASTER is listed as a supervisor.
        assertArrayEquals(new User[] {boss.getCurrentUser()}, await(boss.getUsers(UserType.SUPERVISOR)));
        User[] blocked = await(boss.getUsers(UserType.BLOCKED));
        assertArrayEquals(new User[] {normal.getCurrentUser()}, blocked);
        assertEquals(Role.BLOCKED, blocked[0].getRole());
    }

    @Test
    public void chatroomInfo() throws Exception {
        Map<String, Object> set = new HashMap<>();
        set.put("mainImage", "http://127.0.0.1/set.png");
        set.put("stickers", Collections.singletonMap("smile", "http://127.0.0.1/smile.png"));
        // A sticker set is seeded before anyone connects. It is a map with a mainImage and a
        // stickers map from names to images.
        room.stickers.add(set);
        server.chat.setChatMode(room, "LOGIN");
        server.chat.setInputInterval(room, 2);
        ChatroomManager manager = connect("m1", "NORMAL");
        // The second connection makes the user count 2.
        connect(null, null);
        ChatroomInfo info = await(manager.getChatroomInfo());
        assertEquals(room.name, info.mChatroomName);
        assertEquals(ChatMode.LOGIN, info.mChatMode);
        assertEquals(2, info.mInputInterval);
        assertEquals(2, info.mUserCount);
        assertEquals("http://127.0.0.1/smile.png", info.mSticker.get(0).mStickers.get("smile"));
        assertEquals("http://127.0.0.1/set.png", manager.getSticker().get(0).mMainImage);
        assertEquals(ChatMode.LOGIN, manager.getChatMode());
    }

    @Test
    public void guestChangesNickname() throws Exception {
        Events events = new Events();
        connect("m1", "NORMAL", events.listener);
        ChatroomManager guest = connect(null, null);
        // The rename shows on the guest's own user and reaches the member's listener as
        // onUserUpdated.
        await(guest.updateNickname("Neo"));
        assertEquals("Neo", guest.getCurrentUser().getName());
        assertEquals("Neo", ((User) events.take("onUserUpdated")[0]).getName());
    }

    @Test
    public void managerChangesRoles() throws Exception {
        Events guestEvents = new Events();
        Events memberEvents = new Events();
        ChatroomManager guest = connect(null, null, guestEvents.listener);
        ChatroomManager member = connect("m2", "NORMAL", memberEvents.listener);
        ChatroomManager boss = connect("boss", "MASTER");
        // A role can be set by User or by member id. Each change reaches the target's listener,
        // and the target's current user shows the new role once that event is taken.
        await(boss.updateUserRole(guest.getCurrentUser(), Role.MODERATOR));
        guestEvents.take("onUserUpdated");
        assertEquals(Role.MODERATOR, guest.getCurrentUser().getRole());
        await(boss.updateUserRoleByMemberId("m2", Role.LOCAL_MANAGER));
        memberEvents.take("onUserUpdated");
        assertEquals(Role.LOCAL_MANAGER, member.getCurrentUser().getRole());
    }

    @Test
    public void blockAndRevive() throws Exception {
        Events events = new Events();
        ChatroomManager normal = connect("n1", "NORMAL", events.listener);
        ChatroomManager boss = connect("boss", "MODERATOR");
        // A MODERATOR can block. The blocked user's sends fail with PermissionException until a
        // revive returns the role to NORMAL.
        await(boss.blockUsers(singletonList(normal.getCurrentUser())));
        events.take("onUserUpdated");
        assertEquals(Role.BLOCKED, normal.getCurrentUser().getRole());
        assertTrue(failure(normal.sendMessage("x")) instanceof MessagingException.PermissionException);
        await(boss.reviveUsers(singletonList(normal.getCurrentUser())));
        events.take("onUserUpdated");
        assertEquals(Role.NORMAL, normal.getCurrentUser().getRole());
        await(normal.sendMessage("x"));
    }

    @Test
    public void removeMessage() throws Exception {
        Events events = new Events();
        ChatroomManager guest = connect(null, null, events.listener);
        ChatroomManager boss = connect("boss", "LOCAL_MANAGER");
        await(guest.sendMessage("spam"));
        await(guest.sendMessage("ok"));
        // The first onMessageAdded taken is spam, the earlier of the two sends, which a
        // LOCAL_MANAGER may then remove.
        Message spam = (Message) events.take("onMessageAdded")[0];
        await(boss.removeMessage(spam));
        assertEquals(spam.getId(), events.take("onMessageRemoved")[0]);
        assertArrayEquals(new String[] {"ok"}, texts(await(guest.getMessages(request().build()))));
    }

    @Test
    public void pinAndUnpin() throws Exception {
        Events events = new Events();
        ChatroomManager guest = connect(null, null, events.listener);
        ChatroomManager boss = connect("boss", "GLOBAL_MANAGER");
        await(guest.sendMessage("look"));
        Message look = (Message) events.take("onMessageAdded")[0];
        await(boss.pinMessage(look));
        assertEquals(look, events.take("onPinnedMessageUpdated")[0]);
        assertEquals("look", guest.getPinnedMessage().getText());
        // A manager that connects after the pin starts with the pinned message already set.
        assertEquals("look", connect(null, null).getPinnedMessage().getText());
        await(boss.unpinMessage());
        // Unpinning is reported as onPinnedMessageUpdated with null.
        assertNull(events.take("onPinnedMessageUpdated")[0]);
        assertNull(guest.getPinnedMessage());
    }

    /**
     * A plain object used as a raw-data and metadata value; points defaults to 3.
     */
    static class Score {
        int points = 3;
    }

    @Test
    public void metadataPublicAndPrivate() throws Exception {
        ChatroomManager boss = connect("boss", "MASTER");
        Score score = new Score();
        score.points = 7;
        await(boss.setMetadata("score", score, true));
        await(boss.setMetadata("secret", "x", false));
        // Asked for both keys, a new guest gets only the public one, so the size is 1 and the
        // private secret is left out.
        SimpleArrayMap<String, ChatMetadata> meta = await(connect(null, null).getMetadata("score", "secret"));
        assertEquals(1, meta.size());
        // getValue(Class) reads the stored object back with points 7.
        assertEquals(7, meta.get("score").getValue(Score.class).points);
    }

    @Test
    public void resetIdentity() throws Exception {
        ChatroomManager manager = connect(null, null);
        // A connected guest can switch to a member identity. As a member, updateNickname then
        // fails with IllegalStateException, while sending still works. After disconnect,
        // resetIdentity returns false.
        assertTrue(manager.resetIdentity(new Identity(CloudServer.memberToken("m9"))));
        assertTrue("only a guest may rename", failure(manager.updateNickname("renamed")) instanceof IllegalStateException);
        await(manager.sendMessage("still here"));
        await(manager.disconnect());
        assertFalse(manager.resetIdentity(Identity.GUEST));
    }

    @Test
    public void disconnect() throws Exception {
        Events others = new Events();
        Events own = new Events();
        connect(null, null, others.listener);
        ChatroomManager manager = connect("m1", "NORMAL", own.listener);
        // Disconnect returns the manager to IDLE and sends onDisconnected to its own listener and
        // onUserLeft with its label to the others. A second disconnect, or a send afterwards,
        // fails with RequestRejectedException.
        await(manager.disconnect());
        assertEquals(ChatroomState.IDLE, manager.getChatroomState());
        own.take("onDisconnected");
        assertEquals(manager.getCurrentUser().getLabel(), others.take("onUserLeft")[0]);
        assertTrue(failure(manager.disconnect()) instanceof MessagingException.RequestRejectedException);
        assertTrue(failure(manager.sendMessage("gone")) instanceof MessagingException.RequestRejectedException);
    }
}

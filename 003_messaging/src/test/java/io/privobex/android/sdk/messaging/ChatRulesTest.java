/*
 * Checks the limits the chat calls enforce on messages, raw data, metadata and paging. It checks
 * which roles and chat modes refuse which calls, and how ApiErrorMapper turns service errors into
 * MessagingException types. rejected and refused check the exception kind of a failed task. Each
 * test connects its own managers to a fresh room from ChatTestBase.
 */
package io.privobex.android.sdk.messaging;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.google.android.gms.tasks.Task;

import io.privobex.android.sdk.authentication.identity.Identity;
import io.privobex.android.sdk.messaging.message.MessageRequest;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.Test;

import retrofit2.Response;

/**
 * The rules and error paths the chat calls rest on.
 */
public class ChatRulesTest extends ChatTestBase {

    /**
     * A zero-filled char array of the given length has every NUL replaced by s. For example,
     * repeat("t", 3) gives "ttt", and 0 gives "".
     */
    static String repeat(String s, int times) {
        return new String(new char[times]).replace("\0", s);
    }

    /**
     * Input the SDK or service refuses as invalid.
     */
    static void rejected(Task<?> task) {
        Exception e = failure(task);
        assertTrue(String.valueOf(e), e instanceof MessagingException.RequestRejectedException);
    }

    /**
     * A call the user's role or the chat mode does not allow.
     */
    static void refused(Task<?> task) {
        Exception e = failure(task);
        assertTrue(String.valueOf(e), e instanceof MessagingException.PermissionException);
    }

    @Test
    public void textAggregateAndRawLimits() throws Exception {
        ChatroomManager manager = connect(null, null);
        // A text of 300 characters is accepted and 301 is refused.
        await(manager.sendMessage(repeat("t", 300)));
        rejected(manager.sendMessage(repeat("t", 301)));
        await(manager.sendAggregatedData(repeat("a", 100)));
        rejected(manager.sendAggregatedData(repeat("a", 101)));
        // Aggregated data must be 1 to 100 characters long.
        rejected(manager.sendAggregatedData(""));

        // With the two characters on each side, this JSON text is 2048 characters long and is
        // accepted. The 2045 variant below is 2049 characters long and is refused.
        await(manager.sendRawData(new RawData.Builder().setJsonText("[\"" + repeat("r", 2044) + "\"]").build()));
        // Numbers, a bare string and broken JSON are all refused as raw data when the builder is
        // given them, before any send.
        for (String bad : new String[] {"1", "42", "\"text\"", "{\"a\":", "[\"" + repeat("r", 2045) + "\"]"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> new RawData.Builder().setJsonText(bad));
        }
        // A plain String object is refused just like a JSON string.
        assertThrows(IllegalArgumentException.class, () -> new RawData.Builder().setObject("text"));
        // Building with no content set fails.
        assertThrows(IllegalStateException.class, () -> new RawData.Builder().build());
        // Valid JSON text comes back unchanged.
        assertEquals("{}", new RawData.Builder().setJsonText("{}").build().getJsonText());
    }

    @Test
    public void metadataKeyAndSizeRules() throws Exception {
        ChatroomManager boss = connect("boss", "MASTER");
        // Keys may contain letters, digits and _ @ # - but may not start with _, contain a space,
        // be empty or run past 30 characters.
        await(boss.setMetadata("a_b@#-9", 1, true));
        await(boss.setMetadata(repeat("k", 30), "v", true));
        for (String bad : new String[] {"", "_ab", "a b", repeat("k", 31)}) {
            rejected(boss.setMetadata(bad, 1, true));
        }
        String value = repeat("v", 1100);
        // A 1100-character value is refused as public but accepted as private. A private value of
        // 4095 characters is refused.
        rejected(boss.setMetadata("big", value, true));
        await(boss.setMetadata("big", value, false));
        rejected(boss.setMetadata("big", repeat("v", 4095), false));
        // Setting null removes the key, so a later read of it yields null.
        await(boss.setMetadata("a_b@#-9", null, true));
        assertNull(await(boss.getMetadata("a_b@#-9")).get("a_b@#-9"));
        assertEquals("v", await(boss.getMetadata()).get(repeat("k", 30)).getValue());
    }

    @Test
    public void permissionRefusals() throws Exception {
        // A normal member tries every managing call on a moderator's message and user, and each
        // call is refused.
        ChatroomManager normal = connect("n1", "NORMAL");
        ChatroomManager moderator = connect("mod", "MODERATOR");
        User other = moderator.getCurrentUser();
        await(normal.sendMessage("x"));
        Message message = await(normal.getMessages(new MessageRequest.Builder().build()))[0];
        refused(normal.pinMessage(message));
        refused(normal.unpinMessage());
        refused(normal.removeMessage(message));
        refused(normal.blockUsers(singletonList(other)));
        refused(normal.reviveUsers(singletonList(other)));
        refused(normal.setMetadata("k", 1, true));
        refused(normal.updateUserRole(other, Role.NORMAL));
        // A moderator may not raise a member to moderator by member id.
        refused(moderator.updateUserRoleByMemberId("n1", Role.MODERATOR));
        // Changing a member's nickname fails with IllegalStateException, not with a
        // MessagingException.
        assertTrue(failure(normal.updateNickname("nick")) instanceof IllegalStateException);

        // the service's own refusals reach the caller through ApiErrorMapper
        ChatroomManager guest = connect(null, null);
        // LOGIN refuses guests. ANCHOR also refuses normal members but lets a moderator send. ALL
        // lets everyone send.
        server.chat.setChatMode(room, "LOGIN");
        refused(guest.sendMessage("hi"));
        server.chat.setChatMode(room, "ANCHOR");
        refused(normal.sendMessage("hi"));
        await(moderator.sendMessage("hi"));
        server.chat.setChatMode(room, "ALL");
        // With an input interval of 60, a guest's second message right after the first fails as
        // TooManyRequestsException.
        server.chat.setInputInterval(room, 60);
        await(guest.sendMessage("one"));
        assertTrue(failure(guest.sendMessage("two")) instanceof MessagingException.TooManyRequestsException);
    }

    /**
     * Builds a failed Retrofit response with the given status and a JSON {code, message} body,
     * then maps it.
     */
    static Exception mapped(int status, String code) {
        return ApiErrorMapper.fromResponse(Response.error(status, ResponseBody.create(
                MediaType.parse("application/json"), "{\"code\":\"" + code + "\",\"message\":\"m\"}")));
    }

    @Test
    public void apiErrorMapping() throws Exception {
        // For some errors the exception message is the status number. For EntityNotFoundError it
        // is the body's message, "m".
        assertEquals("400", mapped(400, "InvalidRequestError").getMessage());
        assertTrue(mapped(401, "UnauthorizedError") instanceof MessagingException.UnauthorizedException);
        assertTrue(mapped(403, "PermissionViolationError") instanceof MessagingException.PermissionException);
        assertEquals("m", mapped(404, "EntityNotFoundError").getMessage());
        assertTrue(mapped(404, "EntityNotFoundError") instanceof MessagingException.NotFoundException);
        assertEquals("409", mapped(409, "DuplicateEntityError").getMessage());
        // A status paired with a code it does not expect maps to InternalException.
        assertTrue(mapped(401, "OtherError") instanceof MessagingException.InternalException);
        assertTrue(mapped(422, "BannedWordError") instanceof MessagingException.BannedWordException);
        assertTrue(mapped(429, "TooManyRequestsError") instanceof MessagingException.TooManyRequestsException);
        // ServerException keeps the HTTP status.
        assertEquals(503, ((MessagingException.ServerException) mapped(503, "ServerError")).getStatusCode());
        // a status that maps alone, behind a body that is not JSON
        assertTrue(ApiErrorMapper.fromResponse(Response.error(503, ResponseBody.create(MediaType.parse("text/html"),
                "<html>busy</html>"))) instanceof MessagingException.ServerException);
        // An IOException, with no call given, maps to NetworkException.
        assertTrue(ApiErrorMapper.fromThrowable(null, new IOException()) instanceof MessagingException.NetworkException);

        // through the service: a member token it cannot read is refused, without retries
        ChatroomManager manager = afterValidation(ChatroomManager.class, ChatroomManager.ChatroomConfig.class,
                new ChatroomManager.ChatroomConfig.Builder().build());
        // Connecting with a token the service cannot read fails as UnauthorizedException.
        assertTrue(failure(manager.connect(room.name, new Identity("not-a-token")))
                instanceof MessagingException.UnauthorizedException);
        // A failed connect leaves the manager IDLE.
        assertEquals(ChatroomState.IDLE, manager.getChatroomState());
        // an unknown user label
        ChatroomManager boss = connect("boss", "MASTER");
        // A label that no user in the room has.
        User ghost = new User.UserBuilder().setLabel(999).build();
        // a user built without a role parcels
        ghost.writeToParcel(Parcel.obtain(), 0);
        // Updating an unknown label fails as UserNotFoundException.
        assertTrue(failure(boss.updateUserRole(ghost, Role.NORMAL)) instanceof MessagingException.UserNotFoundException);
    }

    @Test
    public void pagingAndState() throws Exception {
        // Neither 0 nor 101 is kept for perPage and page 0 is not kept, so the request ends with
        // 10 per page, page 1 and descending order.
        MessageRequest request = new MessageRequest.Builder().perPage(0).perPage(101).page(0).build();
        assertEquals(10, request.getPerPage());
        assertEquals(1, request.getPage());
        assertEquals(MessageRequest.DESCENDING_ORDER, request.getOrder());
        ChatroomManager manager = afterValidation(ChatroomManager.class, ChatroomManager.ChatroomConfig.class,
                new ChatroomManager.ChatroomConfig.Builder().build());
        // A manager that is not connected refuses reading and sending, and an empty room name is
        // refused.
        rejected(manager.getMessages(request));
        rejected(manager.sendMessage("x"));
        rejected(manager.connect("", Identity.GUEST));
        manager = connect(null, null);
        // Connecting a manager that is already connected is refused.
        rejected(manager.connect(room.name, Identity.GUEST));
        for (int i = 0; i < 3; i++) {
            await(manager.sendMessage("p" + i));
        }
        // Page 4 at 10 per page starts past the 3 messages and is empty. One page of 100 holds all
        // 3.
        assertEquals(0, await(manager.getMessages(new MessageRequest.Builder().page(4).build())).length);
        assertEquals(3, await(manager.getMessages(new MessageRequest.Builder().perPage(100).build())).length);
    }

    @Test
    public void roleTheSdkDoesNotKnowIsUnknown() throws Exception {
        Events events = new Events();
        ChatroomManager member = connect("m1", "NORMAL", events.listener);
        // Waiting for onUserUpdated makes sure the role change has reached the manager before it
        // is checked.
        server.chat.setRole(room, "m1", "VIP");
        events.take("onUserUpdated");
        assertEquals(Role.UNKNOWN, member.getCurrentUser().getRole());
    }
}

/*
 * Exercises ChatroomInputView against the test server, with ChatroomManager connections made as
 * host, member, moderator or guest and attached to input views. The views are driven by typing,
 * clicking and touching. Room changes are made on the server through server.chat, or through a
 * host manager for blocks and role updates. waitFor and waitForEquals poll until the views show
 * each change. Countdown checks advance the main looper's clock by set amounts with idleFor, so
 * the hint can be read second by second.
 */
package io.privobex.android.sdk.messaging.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.tasks.Task;

import io.privobex.android.sdk.messaging.ChatroomManager;
import io.privobex.android.sdk.messaging.MessagingException;
import io.privobex.android.sdk.messaging.Role;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ChatroomInputViewTest extends ChatViewTestBase {

    /**
     * Text typed and sent reaches the room; a blocked user's message is shown to them alone;
     * a guest chooses a nickname before typing.
     */
    @Test
    public void sendBlockedAndNickname() throws Exception {
        // others collects what the host's connection receives and mine what the sending member
        // receives, so a message seen only by its sender can be told apart.
        Messages others = new Messages();
        ChatroomManager host = connect("m-host", "MASTER", others.listener);
        Messages mine = new Messages();
        final ChatroomManager manager = connect("m-1", "NORMAL", mine.listener);
        ChatroomInputView view = inputView(manager);
        EditText input = view.findViewById(R.id.inputEditText);
        View send = view.findViewById(R.id.btnSend);
        // Send is gated on text: off while the field is empty, on once "hello" is set.
        assertFalse(send.isEnabled());
        input.setText("hello");
        assertTrue(send.isEnabled());
        send.performClick();
        // others.await returns only after the host's connection has the text; the field is cleared
        // after a successful send.
        others.await("hello");
        assertEquals("", input.getText().toString());

        // The block is applied on the server and reaches the member's own manager asynchronously,
        // so the role is polled before sending.
        await(host.blockUsers(Collections.singletonList(manager.getCurrentUser())));
        waitFor("blocked", () -> manager.getCurrentUser().getRole() == Role.BLOCKED);
        input.setText("secret");
        send.performClick();
        // Running the main looper for 100 ms lets the send complete and reach the member's own
        // listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        mine.await("secret");
        // The host's "after" acts as a marker: once it has reached others, anything sent earlier
        // would have arrived too, so the scan proves "secret" never did.
        await(host.sendMessage("after"));
        others.await("after");
        for (int i = 0; i < others.added.size(); i++) {
            assertFalse("secret".equals(others.added.get(i).getText()));
        }

        // connect(null, null) gives the guest connection; this new view replaces the member's for
        // the nickname part.
        view = inputView(connect(null, null));
        final EditText guestInput = view.findViewById(R.id.inputEditText);
        // Touching a guest's field opens the nickname dialog, whose confirm button stays off until
        // a name is typed.
        touch(guestInput);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(confirm.isEnabled());
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Ann");
        confirm.performClick();
        // The hint carries the chosen name only once the update has been applied, so the hint is
        // polled.
        waitFor("new name", () -> "Say something as Ann…".equals(guestInput.getHint().toString()));
        guestInput.setText("hi from Ann");
        view.findViewById(R.id.btnSend).performClick();
        // The host sees the guest's message with the nickname as its creator's name.
        assertEquals("Ann", others.await("hi from Ann").getCreator().getName());
    }

    /**
     * Joins hint and enabled flag into one string, e.g. "Say something… on", so a whole row of the
     * table can be compared at once.
     */
    private static String state(EditText input) {
        return input.getHint() + (input.isEnabled() ? " on" : " off");
    }

    /**
     * Who may type in each chat mode: members and managers in ALL and LOGIN, only managers in
     * ANCHOR; a guest outside ALL is asked to sign in instead; a promotion opens the field.
     */
    @Test
    public void inputGatedByModeAndRole() throws Exception {
        // The three input views share one vertical layout, so all are shown together and follow
        // the same mode changes.
        ChatroomManager host = connect("m-host", "MASTER");
        ChatroomManager member = connect("m-1", "NORMAL");
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        ChatroomInputView memberView = new ChatroomInputView(activity);
        ChatroomInputView guestView = new ChatroomInputView(activity);
        ChatroomInputView moderatorView = new ChatroomInputView(activity);
        layout.addView(memberView);
        layout.addView(guestView);
        layout.addView(moderatorView);
        show(layout);
        // A tap before a manager is set is the field's own.
        touch(guestView.findViewById(R.id.inputEditText));
        memberView.setChatroomManager(member);
        guestView.setChatroomManager(connect(null, null));
        moderatorView.setChatroomManager(connect("m-mod", "MODERATOR"));
        // A one-element array lets the lambda count sign-in requests; only the guest view gets
        // this listener.
        final int[] signIns = {0};
        guestView.setSignInListener(() -> signIns[0]++);
        EditText memberInput = memberView.findViewById(R.id.inputEditText);
        EditText guestInput = guestView.findViewById(R.id.inputEditText);
        EditText moderatorInput = moderatorView.findViewById(R.id.inputEditText);

        // mode, then the hint and whether the field is enabled for member, guest and moderator
        String[][] cases = {
                {"LOGIN", "Say something… on|Please sign in to chat on|Say something… on"},
                {"ANCHOR", "Only the host can chat now off|Only the host can chat now on|Say something… on"},
                {"ALL", "Say something… on|Say something… on|Say something… on"}};
        // Each row of cases is checked for member, guest and moderator in that order, joined by
        // "|". Under ANCHOR, for example, the member's field is off while the guest's stays on.
        for (String[] c : cases) {
            server.chat.setChatMode(room, c[0]);
            waitForEquals(c[1], () -> state(memberInput) + "|" + state(guestInput) + "|" + state(moderatorInput));
            // Each round taps both the guest's field and its sticker button. Two modes outside ALL
            // with two taps each gives the count of 4.
            touch(guestInput);
            guestView.findViewById(R.id.btnSticker).performClick();
        }
        // The sticker button, like the field, only asks a guest outside ALL to sign in.
        assertEquals(4, signIns[0]);
        // None of the taps left a fragment behind, so the guest's sticker taps opened no sticker
        // panel in any mode.
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());

        // Waiting for the member's field to turn off makes sure ANCHOR has reached the member
        // before sendMessage is called directly.
        server.chat.setChatMode(room, "ANCHOR");
        waitFor("ANCHOR", () -> !memberInput.isEnabled());
        final List<Task<Void>> results = new ArrayList<>();
        // The listener gets each send's Task. Calling sendMessage directly goes around the
        // disabled field, and the Task fails with RequestRejectedException.
        memberView.setSendMessageListener(results::add);
        memberView.sendMessage("not now");
        waitFor("refusal", () -> !results.isEmpty() && results.get(0).isComplete());
        assertTrue(results.get(0).getException() instanceof MessagingException.RequestRejectedException);
        // Promotion to MODERATOR reopens the field without any change of mode.
        await(host.updateUserRole(member.getCurrentUser(), Role.MODERATOR));
        waitForEquals("Say something… on", () -> state(memberInput));
    }

    /**
     * After a send the field is locked for the room's interval, counting down in its hint, and
     * sends are refused until it opens again.
     */
    @Test
    public void sendCooldown() throws Exception {
        server.chat.setInputInterval(room, 2);
        ChatroomInputView view = inputView(connect("m-1", "NORMAL"));
        EditText input = view.findViewById(R.id.inputEditText);
        final List<Task<Void>> results = new ArrayList<>();
        view.setSendMessageListener(results::add);
        view.sendMessage("one");
        waitFor("sent", () -> results.size() == 1 && results.get(0).isComplete());
        assertTrue(results.get(0).isSuccessful());
        // For a 2 s interval the countdown starts at 3. After 1100 ms it reads 2, and 1000 ms
        // later, 2.1 s after the send, the field is open again.
        assertEquals("You can send again in 3 s off", state(input));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("You can send again in 2 s off", state(input));
        // A second send during the countdown is refused: its Task completes with
        // RequestRejectedException.
        view.sendMessage("two");
        waitFor("refusal", () -> results.size() == 2 && results.get(1).isComplete());
        assertTrue(results.get(1).getException() instanceof MessagingException.RequestRejectedException);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Say something… on", state(input));
    }
}

/*
 * Drives the full ChatroomView, with its message list, input and dialogs, against the test server
 * through views that connectedView builds for an identity. History loads newest page first, in
 * pages of 40. While older pages remain, a ProgressBar row sits on top of the list, and bringing
 * it into view loads the page before. The rows helper turns the laid-out children into a comma
 * string, and waitFor polls until list, hint or counts settle after server-side events. The last
 * test calls ViewUtils.loadAvatar directly on bare ImageViews.
 */
package io.privobex.android.sdk.messaging.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.privobex.android.sdk.authentication.identity.Identity;
import io.privobex.android.sdk.messaging.ChatroomManager;
import io.privobex.android.sdk.messaging.Message;
import io.privobex.android.sdk.messaging.User;
import io.privobex.android.sdk.messaging.ui.interfaces.SendMessageListener;
import io.privobex.android.sdk.messaging.ui.interfaces.SignInListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ChatroomViewTest extends ChatViewTestBase {

    /** The rows laid out, top to bottom: a message's text, or "…" for the spinner row. */
    private static String rows(RecyclerView list) {
        // Only the children currently attached are read, so the string depends on scroll position.
        // Every row that is not a ProgressBar must hold a message TextView; one without it would
        // throw.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.append(i > 0 ? "," : "").append(row instanceof ProgressBar ? "…"
                    : ((TextView) row.findViewById(R.id.message)).getText());
        }
        return rows.toString();
    }

    /**
     * Connect (behind the licence check), history page by page as the spinner row comes into
     * view, live messages, and a send followed by the room's cooldown.
     */
    @Test
    public void historyLiveAndSend() throws Exception {
        // 85 messages are sent before m-1 connects, so all are history: pages of 40, 40 and 5.
        ChatroomManager other = connect("m-2", "NORMAL");
        for (int i = 1; i <= 85; i++) {
            await(other.sendMessage("m" + i));
        }
        final ChatroomView view = connectedView(identity("m-1", "NORMAL"));
        final List<Object> sent = new ArrayList<>();
        // Records "sent" on success or the exception on failure, so "[sent]" below means exactly
        // one successful callback.
        view.setSendMessageListener(new SendMessageListener() {
            @Override
            public void onSuccess(Void unused) {
                sent.add("sent");
            }

            @Override
            public void onFailure(Exception exception) {
                sent.add(exception);
            }
        });
        final RecyclerView list = view.findViewById(android.R.id.list);
        // 41 items: the newest 40 messages, m46 to m85, plus the spinner row above them.
        waitFor("first page", () -> list.getAdapter().getItemCount() == 41);
        // idle lets the list lay out before rows is read; the newest message is at the bottom.
        idle();
        assertTrue(rows(list), rows(list).endsWith(",m84,m85"));

        // The spinner row asks for the page before once it comes into view, and stays on top.
        list.scrollToPosition(0);
        // Bringing the spinner into view loads m6 to m45, which gives 81 items.
        waitFor("second page", () -> list.getAdapter().getItemCount() == 81);
        // The spinner is still visible, yet twenty rounds of idling load nothing more. Another
        // request needs the row to leave view and come back, which the scroll to 80 and back to 0
        // does.
        for (int i = 0; i < 20; i++) {
            idle();
        }
        assertEquals(81, list.getAdapter().getItemCount());
        assertTrue(rows(list), rows(list).startsWith("…,m6,m7,"));
        // Past the first row no spinner appears, so it is only ever on top.
        assertFalse(rows(list), rows(list).substring(1).contains("…"));
        list.scrollToPosition(80);
        idle();
        list.scrollToPosition(0);
        // The last page adds m1 to m5, and the spinner row is dropped: 85 messages and no extra
        // row.
        waitFor("last page", () -> list.getAdapter().getItemCount() == 85);
        list.scrollToPosition(0);
        idle();
        assertTrue(rows(list), rows(list).startsWith("m1,m2,"));

        // A live message is appended at the bottom, after m85.
        await(other.sendMessage("live"));
        waitFor("live message at the bottom", () -> rows(list).endsWith(",m85,live"));

        // The interval changes while connected, so the manager is polled until it reports 2 before
        // sending.
        server.chat.setInputInterval(room, 2);
        waitFor("interval", () -> view.getChatroomManager().getSendMessageInterval() == 2);
        EditText input = view.findViewById(R.id.input);
        Button send = view.findViewById(R.id.btnSend);
        input.setText("hello");
        send.performClick();
        waitFor("sent", () -> !sent.isEmpty());
        assertEquals("[sent]", sent.toString());
        assertEquals("", input.getText().toString());
        // (the spinner's frames move the clock on while the looper runs)
        assertTrue(input.getHint().toString().matches("You can send again in [1-3] s"));
        assertFalse(input.isEnabled());
        assertFalse(send.isEnabled());
        // While locked, the send button is dimmed to 0.3 alpha; it is back at 1 once the field
        // reopens.
        assertEquals(0.3f, send.getAlpha(), 0);
        // The sender's own message also reaches the list, after "live".
        waitFor("own message", () -> rows(list).endsWith(",live,hello"));
        // 2100 ms covers the 2 s interval with margin, after which the plain hint returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("Say something…", input.getHint().toString());
        assertTrue(input.isEnabled());
        assertEquals(1f, send.getAlpha(), 0);
    }

    /**
     * A guest is asked to sign in where only members chat, and to choose a nickname where all
     * do; the chosen name shows in the hint.
     */
    @Test
    public void guestSignInAndNickname() throws Exception {
        // LOGIN is set before the guest connects, so the first state is the sign-in hint.
        server.chat.setChatMode(room, "LOGIN");
        ChatroomView view = connectedView(Identity.GUEST);
        final int[] signIns = {0};
        view.setSignInListener(new SignInListener() {
            @Override
            public void signIn() {
                signIns[0]++;
            }
        });
        EditText input = view.findViewById(R.id.input);
        assertEquals("Please sign in to chat", input.getHint().toString());
        assertFalse(view.findViewById(R.id.btnSend).isEnabled());
        // Touching the field in LOGIN calls the sign-in listener exactly once.
        touch(input);
        assertEquals(1, signIns[0]);
        // The room opening to all opens the field to the guest.
        server.chat.setChatMode(room, "ALL");
        waitFor("mode ALL", () -> "Say something…".equals(input.getHint().toString()));
        assertTrue(view.findViewById(R.id.btnSend).isEnabled());

        server.chat.setChatMode(room, "ALL");
        // A second guest view is made while the room is already ALL.
        view = connectedView(Identity.GUEST);
        final EditText allInput = view.findViewById(R.id.input);
        assertEquals("Say something…", allInput.getHint().toString());
        // In ALL, touching the field opens the nickname dialog instead.
        touch(allInput);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Button confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(confirm.isEnabled());
        // The name's field sits inside the theme's dialog padding.
        assertEquals(activity.getResources().getDimensionPixelSize(android.support.v7.appcompat.R.dimen.abc_dialog_padding_material),
                ((View) find(dialog.getWindow().getDecorView(), EditText.class).getParent()).getPaddingLeft());
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Bob");
        // Confirm turns on as soon as the name field holds text.
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        assertFalse(dialog.isShowing());
        waitFor("new name", () -> "Say something as Bob…".equals(allInput.getHint().toString()));
        // Once a name is chosen, another touch opens no new dialog: the latest dialog is still the
        // first.
        touch(allInput);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    /**
     * Connected again, to another room, the view shows that room's history from its newest page,
     * and no more of the first room's messages.
     */
    @Test
    public void connectAgainToAnotherRoom() throws Exception {
        // 45 messages give a first page of 40 plus the spinner row, 41 items.
        ChatroomManager other = connect("m-2", "NORMAL");
        for (int i = 1; i <= 45; i++) {
            await(other.sendMessage("m" + i));
        }
        ChatroomView view = connectedView(identity("m-1", "NORMAL"));
        final RecyclerView list = view.findViewById(android.R.id.list);
        waitFor("first page", () -> list.getAdapter().getItemCount() == 41);
        // A listener on the first room's manager shows when a later message there has been
        // delivered, so its absence from the list can then be checked.
        Messages lobby = new Messages();
        view.getChatroomManager().addEventListener(lobby.listener);

        // The room field now points to the new room, so the following connect sends "h1" there.
        room = server.chat.createRoom("hall", "account-1");
        await(connect("m-2", "NORMAL").sendMessage("h1"));
        // The same view is connected again, so the list must drop the first room's rows.
        connectedView(view, identity("m-1", "NORMAL"));
        waitFor("the hall's history", () -> "h1".equals(rows(list)));
        // other is still in the first room. Once its message has reached that room's listener and
        // the looper has run, the list must still show only h1.
        await(other.sendMessage("lobby live"));
        lobby.await("lobby live");
        idle();
        assertEquals("h1", rows(list));
    }

    /**
     * A row bound again to a message without an avatar shows the default avatar, also once the
     * avatar of the message it showed before has loaded.
     */
    @Test
    public void rowWithoutAvatarKeepsDefault() throws Exception {
        // The strings and the int are written in the order User.CREATOR reads them, and
        // setDataPosition(0) rewinds before reading.
        Parcel parcel = Parcel.obtain();
        for (String value : new String[] {"m-9", "Ann", server.images.url("ann"), "NORMAL"}) {
            parcel.writeString(value);
        }
        parcel.writeInt(9);
        parcel.writeString("ACTIVE");
        parcel.setDataPosition(0);
        Message withAvatar = new Message.Builder("1").buildCreator(User.CREATOR.createFromParcel(parcel)).build();
        Drawable fallback = new ColorDrawable(Color.GRAY);
        ImageView row = new ImageView(activity);
        final ImageView other = new ImageView(activity);
        row.setLayoutParams(new ViewGroup.LayoutParams(32, 32));
        other.setLayoutParams(new ViewGroup.LayoutParams(32, 32));
        // row is bound first to the message with an avatar and then at once to one without, while
        // other loads that same avatar. Waiting for other's bitmap gives the load time to finish,
        // and row must still hold the fallback.
        ViewUtils.loadAvatar(row, withAvatar, fallback, true);
        ViewUtils.loadAvatar(row, new Message.Builder("2").build(), fallback, true);
        ViewUtils.loadAvatar(other, withAvatar, fallback, true);
        waitFor("avatar", () -> other.getDrawable() instanceof BitmapDrawable);
        assertSame(fallback, row.getDrawable());
    }
}

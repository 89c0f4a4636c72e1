/*
 * Shows MessageOperationDialog as a fragment on a TestActivity and checks which operations each
 * mode lists and where a tap goes. Mode, message and listener are passed through setters before
 * show. The main looper is idled after show and after each click so the fragment transactions run.
 * Labels are read by asking the list's adapter for each row's view and its title, and a tap goes
 * through performItemClick, after which the dialog must be gone. The second test recreates the
 * activity while the sheet is showing and checks that nothing remains under its tag.
 */
package io.privobex.android.sdk.messaging.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import io.privobex.android.sdk.messaging.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MessageOperationDialogTest {

    /**
     * Each mode offers its choices, and a tapped choice reaches the listener with the message.
     */
    @Test
    public void choicesReachListener() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        // One message instance is shared, so the listener can check with assertSame that the
        // dialog hands back that very object.
        final Message message = new Message.Builder("m1").buildText("hello").build();
        final List<String> calls = new ArrayList<>();
        MessageOperationDialog.OperationListener listener = new MessageOperationDialog.OperationListener() {
            @Override
            public void onPin(Message m) {
                assertSame(message, m);
                calls.add("pin");
            }

            @Override
            public void onUnpin() {
                calls.add("unpin");
            }

            @Override
            public void onDelete(Message m) {
                assertSame(message, m);
                calls.add("delete");
            }
        };

        // mode, the labels shown, the row tapped
        Object[][] cases = {{0, "Pin,Delete", 0}, {0, "Pin,Delete", 1}, {1, "Delete", 0}, {2, "Unpin", 0}};
        // From the table: mode 0 lists Pin and Delete, mode 1 only Delete, mode 2 only Unpin. The
        // four taps give pin, delete, delete and unpin in that order.
        for (Object[] c : cases) {
            MessageOperationDialog dialog = new MessageOperationDialog();
            dialog.setOperationMode((Integer) c[0]);
            dialog.setMessage(message);
            dialog.setListener(listener);
            dialog.show(activity.getSupportFragmentManager(), "operations");
            // show commits its transaction asynchronously, so the looper is idled before getDialog
            // and its list are used.
            shadowOf(Looper.getMainLooper()).idle();

            ListView list = dialog.getDialog().findViewById(android.R.id.list);
            StringBuilder labels = new StringBuilder();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                TextView title = list.getAdapter().getView(i, null, list).findViewById(android.R.id.title);
                labels.append(i > 0 ? "," : "").append(title.getText());
            }
            assertEquals(c[1], labels.toString());
            int row = (Integer) c[2];
            // the row drawn in the view of the first row, as the list recycles it
            list.performItemClick(list.getAdapter().getView(row, list.getAdapter().getView(0, null, list), list), row, row);
            shadowOf(Looper.getMainLooper()).idle();
            // A tap also dismisses the dialog, which leaves it no longer added.
            assertEquals(false, dialog.isAdded());
        }
        assertEquals("[pin, delete, delete, unpin]", calls.toString());
    }

    /**
     * A sheet open while its activity is made again (a rotation) closes: the message and listener
     * that its setters gave are gone.
     */
    @Test
    public void closesWhenRecreated() {
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
        MessageOperationDialog dialog = new MessageOperationDialog();
        dialog.setOperationMode(0);
        dialog.show(controller.get().getSupportFragmentManager(), "operations");
        shadowOf(Looper.getMainLooper()).idle();
        // recreate runs the activity through destroy and a new create, as a rotation does; once
        // idled, no fragment is left under the tag.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("operations"));
    }
}

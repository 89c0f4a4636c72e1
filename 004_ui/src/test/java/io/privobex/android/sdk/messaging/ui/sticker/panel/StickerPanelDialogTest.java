/*
 * Tests the sticker panel opened from ChatroomInputView's sticker button. addSet puts sets into
 * the server room. open clicks the button and returns the added StickerPanelDialog from the
 * activity's fragments. page selects a tab and returns that page's RecyclerView. Pages are found
 * by a tag equal to their index, so a page can only be reached after selectTab and idling have
 * laid it out. Tab 0 holds the recent stickers, and the sets follow in the order added.
 */
package io.privobex.android.sdk.messaging.ui.sticker.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import io.privobex.android.sdk.messaging.ui.ChatViewTestBase;
import io.privobex.android.sdk.messaging.ui.ChatroomInputView;
import io.privobex.android.sdk.messaging.ui.R;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class StickerPanelDialogTest extends ChatViewTestBase {

    /**
     * Each sticker's image is served by the test server under its key, and the set's own image
     * under its name.
     */
    private void addSet(String name, String... keys) {
        Map<String, Object> stickers = new LinkedHashMap<>();
        for (String key : keys) {
            stickers.put(key, server.images.url(key));
        }
        Map<String, Object> set = new LinkedHashMap<>();
        set.put("mainImage", server.images.url(name));
        set.put("stickers", stickers);
        room.stickers.add(set);
    }

    /** Opens the panel from the input view's sticker button. */
    private StickerPanelDialog open(ChatroomInputView view) throws Exception {
        view.findViewById(R.id.btnSticker).performClick();
        idle();
        // Only an added StickerPanelDialog counts; if none is found, the test fails.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof StickerPanelDialog && fragment.isAdded()) {
                return (StickerPanelDialog) fragment;
            }
        }
        throw new AssertionError("no sticker panel");
    }

    /** The grid of a page, laid out. */
    private RecyclerView page(StickerPanelDialog dialog, int index) {
        StickerPicPager pager = dialog.getDialog().findViewById(R.id.stickerTabPager);
        pager.selectTab(index);
        idle();
        return pager.getViewPager().findViewWithTag(index).findViewById(R.id.recyclerView);
    }

    /**
     * The panel has a recent tab and one tab per set of the room; a sticker picked is sent as
     * its key and leads the recent tab, which the next panel opens on.
     */
    @Test
    public void pickStickerSendsAndRecords() throws Exception {
        addSet("cats", "cat1", "cat2");
        addSet("dogs", "dog1", "dog2", "dog3");
        Messages others = new Messages();
        connect("m-2", "NORMAL", others.listener);
        ChatroomInputView view = inputView(connect("m-1", "NORMAL"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.btnSticker).getVisibility());

        StickerPanelDialog dialog = open(view);
        TabLayout tabs = ((StickerPicPager) dialog.getDialog().findViewById(R.id.stickerTabPager)).getTabLayout();
        // Three tabs: recent plus the two sets. With no recent stickers, the panel opens on the
        // first set's tab, index 1.
        assertEquals(3, tabs.getTabCount());
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(2, page(dialog, 1).getAdapter().getItemCount());
        RecyclerView recent = page(dialog, 0);
        assertEquals(0, recent.getAdapter().getItemCount());
        TextView empty = ((View) recent.getParent()).findViewById(R.id.emptyText);
        assertEquals("No recent stickers yet", empty.getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());

        RecyclerView dogs = page(dialog, 2);
        assertEquals(3, dogs.getAdapter().getItemCount());
        // Position 1 of the dogs page is dog2. Tapping it closes the panel and sends "dog2", which
        // the other member receives flagged as a sticker.
        dogs.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertFalse(dialog.isAdded());
        assertTrue(others.await("dog2").isSticker());

        // Opened again, the panel starts on the recent tab, which now holds dog2.
        dialog = open(view);
        tabs = ((StickerPicPager) dialog.getDialog().findViewById(R.id.stickerTabPager)).getTabLayout();
        assertEquals(0, tabs.getSelectedTabPosition());
        recent = page(dialog, 0);
        assertEquals(1, recent.getAdapter().getItemCount());
        assertEquals("dog2", ((StickerPicAdapter) recent.getAdapter()).getKeyAt(0));
    }
}

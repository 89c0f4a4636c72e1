/*
 * Checks how StickerManager renders message text. The room gets one sticker set whose image URLs
 * come from the test server. Another member sends a sticker key alone and a text that only begins
 * with it, and the chat view's rows are inspected. The span helper returns a row's last ImageSpan,
 * or null for plain text, and waitFor polls until that span's drawable is a loaded bitmap. A
 * standalone TextView checks that a later setMessageText is kept over an earlier sticker load.
 */
package io.privobex.android.sdk.messaging.ui.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import io.privobex.android.sdk.messaging.ChatroomManager;
import io.privobex.android.sdk.messaging.ui.ChatViewTestBase;
import io.privobex.android.sdk.messaging.ui.ChatroomView;
import io.privobex.android.sdk.messaging.ui.R;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class StickerManagerTest extends ChatViewTestBase {

    /** The sticker span over a row's text, if any. */
    private static ImageSpan span(RecyclerView list, int position) {
        // A row may carry at most two ImageSpans; the last one is returned.
        TextView text = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.message);
        if (!(text.getText() instanceof Spanned)) {
            return null;
        }
        Spanned spanned = (Spanned) text.getText();
        ImageSpan[] spans = spanned.getSpans(0, spanned.length(), ImageSpan.class);
        assertTrue(spans.length <= 2);
        return spans.length == 0 ? null : spans[spans.length - 1];
    }

    /**
     * A message whose text is a sticker key shows as that sticker's image, loaded from the
     * room's sticker set; other text shows as it is.
     */
    @Test
    public void stickerKeyShowsAsImage() throws Exception {
        // A set is a map holding a mainImage URL and a stickers map from key to image URL, here
        // the single key cat1.
        Map<String, Object> set = new LinkedHashMap<>();
        set.put("mainImage", server.images.url("cats"));
        set.put("stickers", Collections.singletonMap("cat1", server.images.url("cat1")));
        room.stickers.add(set);
        Messages seen = new Messages();
        ChatroomManager other = connect("m-2", "NORMAL", seen.listener);
        await(other.sendMessage("cat1"));
        await(other.sendMessage("cat1 is here"));
        // A view given other text before its sticker has loaded keeps that text.
        TextView shown = new TextView(activity);
        // Both messages are set into the same TextView one after the other. The second, plain text
        // must survive cat1's image arriving later.
        StickerManager.getInstance(activity).setMessageText(seen.await("cat1"), shown);
        StickerManager.getInstance(activity).setMessageText(seen.await("cat1 is here"), shown);
        ChatroomView view = connectedView(identity("m-1", "NORMAL"));
        final RecyclerView list = view.findViewById(android.R.id.list);
        waitFor("history", () -> list.getAdapter().getItemCount() == 2);
        idle();
        waitFor("sticker image", () -> span(list, 0) != null && span(list, 0).getDrawable() instanceof BitmapDrawable);
        ImageSpan sticker = span(list, 0);
        // The loaded sticker drawable is sized to sticker_icon_size in width.
        int size = (int) activity.getResources().getDimension(R.dimen.sticker_icon_size);
        assertEquals(size, sticker.getDrawable().getBounds().width());
        Spanned text = (Spanned) ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.message)).getText();
        // The span covers characters 0 to 4, the whole key "cat1".
        assertEquals(0, text.getSpanStart(sticker));
        assertEquals(4, text.getSpanEnd(sticker));
        // Text that only begins with a key gets no span.
        assertEquals(null, span(list, 1));
        assertEquals("cat1 is here", shown.getText().toString());
    }
}

/*
 * Checks the recent-sticker history of StickerPanelAdapter, which is stored through
 * BasePreferenceManager, so init must run before any adapter is made. set builds one Sticker set
 * with keys s<from> to s<to> mapped to image URLs; the adapter filters its loaded history by that
 * set.
 */
package io.privobex.android.sdk.messaging.ui.sticker.panel;

import static org.junit.Assert.assertEquals;

import android.support.v4.util.ArrayMap;

import io.privobex.android.sdk.messaging.Sticker;
import io.privobex.android.sdk.messaging.ui.sticker.panel.preference.BasePreferenceManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StickerPanelAdapterTest {

    private static List<Sticker> set(int from, int to) {
        Map<String, String> stickers = new ArrayMap<>();
        for (int i = from; i <= to; i++) {
            stickers.put("s" + i, "https://images.example/s" + i + ".png");
        }
        return Collections.singletonList(new Sticker("https://images.example/set.png", stickers));
    }

    /**
     * The recent list keeps the 20 latest, most recent first and each once; release stores it, and
     * the next panel loads it without stickers the room no longer has.
     */
    @Test
    public void recentListLimitAndStore() {
        BasePreferenceManager.init(RuntimeEnvironment.getApplication());
        StickerPanelAdapter history = new StickerPanelAdapter(set(1, 25));
        // Adding s1 to s22 keeps s22 down to s3. Adding s10 again moves it to the front without a
        // duplicate: s10, s22, s21 … s11, s9 … s3.
        for (int i = 1; i <= 22; i++) {
            history.addToHistory("s" + i);
        }
        history.addToHistory("s10");
        List<String> keys = history.getHistoryKeys();
        assertEquals(20, keys.size());
        assertEquals("s10", keys.get(0));
        assertEquals("s22", keys.get(1));
        assertEquals("s3", keys.get(19));
        assertEquals(20, history.getHistoryMap().size());
        assertEquals("https://images.example/s10.png", history.getHistoryMap().get("s10"));

        history.release();
        // The new set holds s5 to s30, so s3 and s4 drop from the stored 20, which leaves 18
        // ending at s5.
        StickerPanelAdapter next = new StickerPanelAdapter(set(5, 30));
        assertEquals(18, next.getHistorySize());
        assertEquals("s10", next.getHistoryKeys().get(0));
        assertEquals("s5", next.getHistoryKeys().get(17));
    }
}

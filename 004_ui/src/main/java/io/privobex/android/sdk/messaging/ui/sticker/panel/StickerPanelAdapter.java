/*
 * Keeps the recently used stickers for the sticker panel as a list of keys, newest first and
 * capped at twenty, plus a map from each key to its URL in the merged lookup of all sticker sets.
 * The constructor fills that lookup, reads the saved key list from preferences as JSON and drops
 * keys no longer known. addToHistory moves or inserts a key at the front and reports each removal
 * and insertion to an optional listener, so a RecyclerView adapter holding the same key list can
 * update its items. persistHistory writes the key list back as a JSON array.
 */
package io.privobex.android.sdk.messaging.ui.sticker.panel;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import io.privobex.android.sdk.messaging.Sticker;
import io.privobex.android.sdk.messaging.ui.sticker.panel.listener.StickerListener;
import io.privobex.android.sdk.messaging.ui.sticker.panel.preference.BasePreferenceManager;
import io.privobex.android.sdk.messaging.ui.sticker.panel.preference.SharedPreferenceUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds the recently used stickers, which are stored in the preferences by {@link #persistHistory()}.
 */
public class StickerPanelAdapter {

    /**
     * Cap on the history; once a new key makes the list longer than this, the key at this index,
     * the oldest one, is evicted.
     */
    private static final int HISTORY_MAX_SIZE = 20;

    /**
     * Key-to-URL lookup merged from every sticker set; a key present in several sets keeps the
     * value of the later set, since putAll overwrites.
     */
    private final ArrayMap<String, String> allStickers = new ArrayMap<>();
    private ArrayMap<String, String> historyMap;
    /**
     * Newest first. buildMapFromKeys replaces this object with the loaded list, so callers must
     * fetch it through getHistoryKeys after construction; from then on every change made here is
     * seen by whoever holds it.
     */
    private List<String> historyKeys = new ArrayList<>();
    private StickerListener listener;

    public StickerPanelAdapter(List<Sticker> stickers) {
        // create all-stickers map
        for (Sticker sticker : stickers) {
            allStickers.putAll(sticker.mStickers);
        }

        // allStickers has to be filled before this, because both loading and pruning look keys up
        // in it.
        this.historyMap = loadHistory();
        pruneMissing();
    }

    private ArrayMap<String, String> loadHistory() {
        BasePreferenceManager preferenceManager = BasePreferenceManager.getInstance();
        String jsonString = preferenceManager.getPreference(SharedPreferenceUtil.Module.STICKER,
                                                        SharedPreferenceUtil.SubModule.HISTORY_STICKERS_MAPPING);
        if (!TextUtils.isEmpty(jsonString)) {
            Moshi moshi = new Moshi.Builder().build();
            // The raw List type lets Moshi decode a JSON array; its elements are then used as key
            // strings.
            JsonAdapter<List> jsonAdapter = moshi.adapter(List.class);
            List<String> keyList = null;
            try {
                keyList = jsonAdapter.fromJson(jsonString);
            } catch (IOException e) {
                // A stored value that fails to parse is logged and treated like having no history.
                e.printStackTrace();
            }
            if (keyList != null) {
                return buildMapFromKeys(keyList);
            }
        }
        return new ArrayMap<>(); // return new one(don't return null)
    }

    private ArrayMap<String, String> buildMapFromKeys(List<String> keys) {
        ArrayMap<String, String> map = new ArrayMap<>();
        historyKeys = keys;
        for (String key : historyKeys) {
            // A key with no known sticker maps to null here and is removed again by pruneMissing.
            map.put(key, allStickers.get(key));
        }
        return map;
    }

    private void pruneMissing() {
        // Walks backwards so removals don't shift the entries still to visit. Example: keys [a, x,
        // b] with x unknown: index 2 keeps b, index 1 removes x, index 0 keeps a, leaving [a, b].
        for (int index = historyKeys.size() - 1; index >= 0; --index) {
            String key = historyKeys.get(index);
            if (!allStickers.containsKey(key)) {
                historyKeys.remove(key);
                historyMap.remove(key);
            }
        }
    }

    public Map<String, String> getHistoryMap() {
        return historyMap;
    }

    public List<String> getHistoryKeys() {
        return historyKeys;
    }

    public void addToHistory(String key) {
        // A key already in the history moves to the front: for [A, B, C] and B, B is reported
        // deselected at index 1, the list becomes [A, C], then B goes in at 0 giving [B, A, C].
        if (historyMap.containsKey(key)) {
            int index = historyKeys.indexOf(key);
            historyKeys.remove(key);
            if (listener != null) {
                listener.onStickerDeselected(key, index);
            }
        } else {
            historyMap.put(key, allStickers.get(key));
        }
        historyKeys.add(0, key);

        if (listener != null) {
            listener.onStickerSelected(key, 0);
        }

        // Only a new key can push the size past the cap: with 20 keys a new one makes 21, and the
        // key now at index 20 is removed from list and map and reported at that index.
        if (historyKeys.size() > HISTORY_MAX_SIZE) {
            key = historyKeys.get(HISTORY_MAX_SIZE);
            historyKeys.remove(key);
            historyMap.remove(key);
            if (listener != null) {
                listener.onStickerDeselected(key, HISTORY_MAX_SIZE);
            }
        }
    }

    /**
     * Save history to the preferences.
     */
    public void saveHistory() {
        persistHistory();
    }

    public void persistHistory() {
        // An empty history writes nothing, so a list stored earlier stays as it was.
        if (historyKeys.size() <= 0) {
            return;
        }

        Moshi moshi = new Moshi.Builder().build();
        JsonAdapter<List> jsonAdapter = moshi.adapter(List.class);

        String historyJson = jsonAdapter.toJson(historyKeys);

        BasePreferenceManager.getInstance()
                .setPreference(SharedPreferenceUtil.Module.STICKER,
                               SharedPreferenceUtil.SubModule.HISTORY_STICKERS_MAPPING,
                               historyJson);
    }

    public void setListener(StickerListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the history and lets go of the panel's listener, once the panels are done with.
     */
    public void release() {
        persistHistory();
        listener = null;
    }

    /**
     * Get the size of history.
     *
     * @return size of history, -1 if history is null
     */
    public int getHistorySize() {
        // Returns -1 only when one of the fields is null; otherwise the count of keys.
        if (historyMap == null || historyKeys == null) {
            return -1;
        }
        return historyKeys.size();
    }
}

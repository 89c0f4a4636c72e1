/*
 * Exercises NotificationOptions.Builder. A full build keeps every action, compact index, drawable
 * id, color and target class through a parcel, and the copy's notification channel keeps its id
 * and name. build() refuses action lists and compact-view indices that break its rules.
 */
package io.privobex.android.sdk.media.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.NotificationChannel;
import android.os.Parcel;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** NotificationOptions.Builder's rules and the parcel round trip. */
@RunWith(RobolectricTestRunner.class)
public class NotificationOptionsTest {

    /**
     * These are the action strings the builder accepts. A list containing the stop action is
     * refused even with a single index, where the two-action list with index 0 is not among the
     * refusals.
     */
    private static final String PLAYBACK = "io.privobex.android.sdk.media.playback";
    private static final String PREV = "io.privobex.android.sdk.media.prev";
    private static final String NEXT = "io.privobex.android.sdk.media.next";
    private static final String CLEAR = "io.privobex.android.sdk.media.clear";

    @Test
    public void buildsAndParcels() {
        // The three compact indices 0, 1 and 2 point at PREV, PLAYBACK and NEXT among the four
        // actions.
        NotificationOptions options = new NotificationOptions.Builder()
                .setActions(Arrays.asList(PREV, PLAYBACK, NEXT, CLEAR), new int[]{0, 1, 2})
                .setPauseDrawableResId(11).setPlayDrawableResId(12).setSkipPrevDrawableResId(13)
                .setSkipNextDrawableResId(14).setClearDrawableResId(15).setSmallIconResId(16)
                .setColor(0xFF00FF00).setTargetClassName("com.example.PlayerActivity")
                .build();
        // No builder call sets the channel id, so this value comes from the options themselves.
        assertEquals("PrivobexPlayer", options.getChannel().getId());

        Parcel parcel = Parcel.obtain();
        options.writeToParcel(parcel, 0);
        // The parcel must be rewound before createFromParcel and is recycled before the copy is
        // checked, so the copy has to hold its own values.
        parcel.setDataPosition(0);
        NotificationOptions copy = NotificationOptions.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(options.getActions(), copy.getActions());
        assertArrayEquals(new int[]{0, 1, 2}, copy.getCompatActionIndices());
        assertArrayEquals(new int[]{11, 12, 13, 14, 15, 16},
                new int[]{copy.getPauseDrawableResId(), copy.getPlayDrawableResId(), copy.getSkipPrevDrawableResId(),
                        copy.getSkipNextDrawableResId(), copy.getClearDrawableResId(), copy.getSmallIconResId()});
        assertEquals(0xFF00FF00, copy.getColor());
        assertEquals("com.example.PlayerActivity", copy.getTargetClassName());
        NotificationChannel channel = copy.getChannel();
        assertEquals("PrivobexPlayer", channel.getId());
        assertEquals("Player", channel.getName());
    }

    @Test
    public void refusesBrokenActions() {
        List<String> two = Arrays.asList(PLAYBACK, NEXT);
        // Null indices are refused.
        refused(two, null);
        // Five entries, with PLAYBACK listed twice, are refused even with one index.
        refused(Arrays.asList(PLAYBACK, NEXT, PREV, CLEAR, PLAYBACK), new int[]{0});
        // Four compact indices are refused, while the three in buildsAndParcels are accepted.
        refused(Arrays.asList(PLAYBACK, NEXT, PREV, CLEAR), new int[]{0, 1, 2, 3});
        refused(Arrays.asList(PLAYBACK, "io.privobex.android.sdk.media.stop"), new int[]{0});
        // Index 2 is out of range for two actions.
        refused(two, new int[]{0, 2});
        // A repeated index is refused.
        refused(two, new int[]{1, 1});
    }

    /**
     * Any IllegalArgumentException from setActions or build counts as a refusal; fail() runs only
     * if both accept the input.
     */
    private static void refused(List<String> actions, int[] compatActionIndices) {
        try {
            new NotificationOptions.Builder().setActions(actions, compatActionIndices).build();
            fail(actions + " " + Arrays.toString(compatActionIndices));
        } catch (IllegalArgumentException expected) {
            // Refused by validate().
        }
    }
}

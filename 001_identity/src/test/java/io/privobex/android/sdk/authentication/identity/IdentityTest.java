/*
 * Checks Identity's token rules: a non-empty token makes a member, resetting to an empty token
 * turns it into a guest, the constructor refuses an empty token, and a parcel round trip keeps the
 * token while GUEST comes back as the same shared instance.
 */
package io.privobex.android.sdk.authentication.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IdentityTest {

    @After
    public void restoreGuest() {
        // GUEST is a shared static, so any token a test sets on it must be cleared here, or it
        // would carry into later tests.
        Identity.GUEST.resetToken(null);
    }

    private static Identity roundTrip(Identity identity) {
        Parcel parcel = Parcel.obtain();
        try {
            identity.writeToParcel(parcel, 0);
            // Writing leaves the position at the end, so it must be rewound to zero before
            // reading.
            parcel.setDataPosition(0);
            return Identity.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void memberAndGuestTokens() {
        Identity member = new Identity("token-1");
        assertFalse(member.isGuest());
        assertEquals("token-1", member.getToken());
        assertTrue(Identity.GUEST.isGuest());
        assertNull(Identity.GUEST.getToken());

        member.resetToken("");
        assertTrue(member.isGuest());
        member.resetToken("token-2");
        assertEquals("token-2", member.getToken());
    }

    @Test(expected = IllegalArgumentException.class)
    public void emptyTokenIsRefused() {
        new Identity("");
    }

    @Test
    public void parcelRoundTrip() {
        assertEquals("token-1", roundTrip(new Identity("token-1")).getToken());
        // This uses assertSame, not assertEquals: reading a guest from a parcel must return the
        // singleton, so identity comparisons with GUEST keep working.
        assertSame(Identity.GUEST, roundTrip(Identity.GUEST));
    }
}

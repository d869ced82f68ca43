/*
 * Checks the client built for channel "1234": it must answer while the cached token is valid,
 * refresh an expired token once and retry only calls marked for it, hand back a second 403 or a
 * failed refresh as the result, and clear the cache on logout. The cache is built with the same
 * context and channel id as the client, so tokens the test writes there are the ones the client
 * reads. Channel reachability is switched off in one test and switched back on after every test.
 */
package com.linecorp.linesdk.d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.c.a.c_2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LineApiClientTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same channel id as client(), so this cache holds the token the client works with.
     */
    private final com.linecorp.linesdk.c.b_2 cache = new com.linecorp.linesdk.c.b_2(context, "1234");

    /**
     * Restores reachability even when a test fails, so later tests can reach the channel.
     */
    @After
    public void reachable() {
        c_2.setReachable(true);
    }

    private a_2 client() {
        return new b_2(context, "1234").a();
    }

    private static LineAccessToken token(String value, long expiresIn, long issuedAgo) {
        // The token was issued issuedAgo ms before now and lives expiresIn ms.
        return new LineAccessToken(value, expiresIn, System.currentTimeMillis() - issuedAgo);
    }

    @Test
    public void builtClientAnswersWithValidTokenAndLogsOut() {
        cache.a(token("valid", 60000, 0));
        a_2 client = client();

        assertFalse(client instanceof com.linecorp.linesdk.d.c.b_2);
        com.linecorp.linesdk.a_2<LineProfile> profile = client.c();
        assertTrue(profile.g());
        assertEquals("LINE user", profile.e().getDisplayName());
        assertEquals("valid", client.b().e().getAccessToken().getTokenString());
        assertTrue(client.logout().g());
        // Logging out empties the cache.
        assertNull(cache.a());
    }

    @Test
    public void expiredTokenIsRefreshedOnceForMarkedCalls() {
        // Issued 120 s ago with a 60 s life, the token expired 60 s ago.
        cache.a(token("old", 60000, 120000));

        assertTrue(client().c().g());
        // The refresh replaced the cached token.
        assertNotEquals("old", cache.a().getTokenString());

        // The cache is given an expired token again so the second call also starts out expired.
        cache.a(token("old", 60000, 120000));
        assertTrue(client().b().g());
    }

    @Test
    public void secondForbiddenIsReturnedAsIs() {
        // A token that lives 0 ms: its refresh is expired at once too.
        cache.a(token("short", 0, 0));

        com.linecorp.linesdk.a_2<LineProfile> profile = client().c();

        assertFalse(profile.g());
        // The 403 from the retry is returned as it is, with no second refresh, although the cache
        // already holds a new token.
        assertEquals(403, profile.c().a());
        assertNotEquals("short", cache.a().getTokenString());
    }

    @Test
    public void refreshFailingByNetworkErrorIsReturnedInPlaceOfForbidden() {
        cache.a(token("old", 60000, 120000));
        // With the channel unreachable the refresh fails, so its -1 comes back in place of the 403
        // and the old token stays cached.
        c_2.setReachable(false);

        com.linecorp.linesdk.a_2<LineProfile> profile = client().c();

        assertTrue(profile.f());
        assertEquals(-1, profile.c().a());
        assertEquals("old", cache.a().getTokenString());
    }

    @Test
    public void unmarkedCallIsNeverRetried() {
        cache.a(token("old", 60000, 120000));

        com.linecorp.linesdk.a_2<?> logout = client().logout();

        // The call is not retried: the 403 comes back and no refresh replaces the expired token.
        assertEquals(403, logout.c().a());
        assertEquals("old", cache.a().getTokenString());
    }

    @Test
    public void emptyOrNullChannelIdThrowsBeforeAnyClient() {
        // An empty or null channel id fails in the constructor, before a client can be built.
        for (String channelId : new String[]{"", null}) {
            try {
                new b_2(context, channelId);
                fail();
            } catch (IllegalArgumentException expected) {
                assertEquals("channel id is empty", expected.getMessage());
            }
        }
    }
}

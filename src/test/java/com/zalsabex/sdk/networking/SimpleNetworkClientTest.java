/*
 * Runs the shared SimpleNetworkClient against a MockWebServer. Each helper queues one canned reply
 * and returns its URL, the client call consumes that reply, and takeRequest reads what was sent,
 * so queued replies and taken requests must stay paired in order. Covers GET query and header
 * building, form and JSON posts, Authorization signatures, null results on failures, and storing
 * reply cookies in RedeemCache. GGPlatform is initialized before each test, and the server is
 * started and shut down around each test.
 */
package com.zalsabex.sdk.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.cache.RedeemCache;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class SimpleNetworkClientTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * getInstance() returns the one client used by every test in this class.
     */
    private final SimpleNetworkClient client = SimpleNetworkClient.getInstance();

    @Before
    public void setUp() throws Exception {
        GGPlatform.initialize(RuntimeEnvironment.getApplication(), "42", "app-key");
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static Map<String, String> params(String... pairs) {
        // A LinkedHashMap keeps insertion order, so params("k", "v", "n", "m") is encoded as
        // "k=v&n=m".
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private String ok(String body) {
        server.enqueue(new MockResponse().setBody(body));
        // Queues exactly one 200 reply with the given body and returns the URL that reaches it.
        return server.url("/api").toString();
    }

    @Test
    public void getAndPostReachTheServerWithUserAgentAndParameters() throws Exception {
        JSONObject got = client.makeGetRequest(ok("{\"a\":1}"), params("x", "1 2", "y", "z"), false,
                Collections.singletonList(new HttpParam("X-Extra", "e")));
        RecordedRequest get = server.takeRequest();
        assertEquals(1, got.getInt("a"));
        // The space in "1 2" is sent as %20, and the parameters keep their given order.
        assertEquals("/api?x=1%202&y=z", get.getPath());
        assertEquals("e", get.getHeader("X-Extra"));
        assertTrue(get.getHeader("User-Agent").startsWith("MSDK/" + GGPlatform.GGGetSDKVersion()));

        // A Map body is sent form-encoded.
        assertEquals("f", client.makePostRequest(ok("{\"r\":\"f\"}"), null, params("k", "v", "n", "m")).getString("r"));
        RecordedRequest form = server.takeRequest();
        assertEquals("POST", form.getMethod());
        assertEquals("k=v&n=m", form.getBody().readUtf8());

        // A JSONObject body is sent as JSON with a JSON content type.
        assertEquals("j", client.makePostRequest(ok("{\"r\":\"j\"}"), null, new JSONObject().put("q", 3)).getString("r"));
        RecordedRequest json = server.takeRequest();
        assertEquals("{\"q\":3}", json.getBody().readUtf8());
        assertTrue(json.getHeader("Content-Type").startsWith("application/json"));
    }

    private String signatureOf(RecordedRequest request) {
        // The signature is whatever follows the "Signature " prefix of the Authorization header.
        String header = request.getHeader("Authorization");
        assertTrue(header, header.startsWith("Signature "));
        return header.substring("Signature ".length());
    }

    @Test
    public void signatureClientsSignParametersWithTheKey() throws Exception {
        // GETs that take a key sign their parameters in sorted order, so a,b and b,a give the same
        // signature, while a different key changes it.
        client.makeGetRequest(ok("{}"), params("a", "1", "b", "2"), "key1");
        String sortedAb = signatureOf(server.takeRequest());
        client.makeGetRequest(ok("{}"), params("b", "2", "a", "1"), "key1");
        String sortedBa = signatureOf(server.takeRequest());
        client.makeGetRequest(ok("{}"), params("a", "1", "b", "2"), "key2");
        String otherKey = signatureOf(server.takeRequest());
        // This POST form signs the parameters in the order given: for a,b it matches the sorted
        // GET, and for b,a it differs.
        client.makePostRequest(ok("{}"), null, params("a", "1", "b", "2"), false, "key1", null);
        String plainAb = signatureOf(server.takeRequest());
        client.makePostRequest(ok("{}"), null, params("b", "2", "a", "1"), false, "key1", null);
        String plainBa = signatureOf(server.takeRequest());
        // With an empty key, no Authorization header is sent; this request is only taken at the
        // final assertion.
        client.makePostRequest(ok("{}"), null, params("a", "1"), false, "", null);

        assertEquals(sortedAb, sortedBa);
        assertNotEquals(sortedAb, otherKey);
        assertEquals(sortedAb, plainAb);
        assertNotEquals(plainAb, plainBa);
        assertNull(server.takeRequest().getHeader("Authorization"));
    }

    @Test
    public void failedStatusAndBadUrlGiveNullUnlessFailuresAreAllowed() throws Exception {
        // A 500 reply gives null by default, while the variant with the extra true argument still
        // returns the parsed error body.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"error\":\"server_error\"}"));
        assertNull(client.makeGetRequest(server.url("/api").toString(), params()));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"error\":\"server_error\"}"));
        assertEquals("server_error",
                client.makeGetRequest(server.url("/api").toString(), params(), true).getString("error"));
        // A body that is not JSON gives null.
        assertNull(client.makeGetRequest(ok("not json"), params()));
        // Malformed URLs also give null instead of throwing, and they never reach the server, so
        // no queued reply is consumed.
        assertNull(client.makeGetRequest("not a url", params()));
        assertNull(client.makePostRequest("::", null, params("a", "b")));
    }

    @Test
    public void platformFourReplyStoresJoinedCookiesOnlyWhileNoneIsStored() throws Exception {
        // A reply whose platform is not 4 stores none of its cookies.
        server.enqueue(new MockResponse().setBody("{\"platform\":3}").addHeader("Set-Cookie", "x=0"));
        client.makeGetRequest(server.url("/api").toString(), params());
        assertEquals("", new RedeemCache().getMsdkTokenSession());

        server.enqueue(new MockResponse().setBody("{\"platform\":4}")
                .addHeader("Set-Cookie", "s=1").addHeader("Set-Cookie", "t=2"));
        assertEquals(4, client.makeGetRequest(server.url("/api").toString(), params()).getInt("platform"));
        // Every Set-Cookie value of a platform 4 reply is stored, joined with ";" and no space. A
        // new RedeemCache reads the value back from storage.
        assertEquals("s=1;t=2", new RedeemCache().getMsdkTokenSession());

        server.enqueue(new MockResponse().setBody("{\"platform\":4}").addHeader("Set-Cookie", "u=3"));
        client.makeGetRequest(server.url("/api").toString(), params());
        // A later platform 4 reply does not replace a session that is already stored.
        assertEquals("s=1;t=2", new RedeemCache().getMsdkTokenSession());
    }
}

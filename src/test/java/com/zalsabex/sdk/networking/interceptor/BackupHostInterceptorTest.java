/*
 * Checks BackupHostInterceptor with BackupHostFinder inside an OkHttpClient whose DNS rejects
 * chosen names and sends every other name to the loopback address. Because of this, one
 * MockWebServer answers every host, and the Host header of each recorded request shows which name
 * was tried. setUp must initialize GGPlatform before a request runs, because the backup name of a
 * connect host carries the id given to initialize. The 300 ms read timeout turns a delayed reply
 * into a timeout.
 */
package com.zalsabex.sdk.networking.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.robolectric.RuntimeEnvironment;

import com.zalsabex.sdk.GGPlatform;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class BackupHostInterceptorTest {
    private final MockWebServer server = new MockWebServer();
    private OkHttpClient client;

    @Before
    public void setUp() throws Exception {
        GGPlatform.initialize(RuntimeEnvironment.getApplication(), "42", "key");
        server.start();
        // Primary hosts of the connect service do not resolve; every other name is this machine.
        client = new OkHttpClient.Builder()
                .dns(host -> {
                    // Names ending in connect.primary.example, and exactly nobackup.example, fail
                    // to resolve with the host as the message, which the second test compares.
                    if (host.endsWith("connect.primary.example") || host.equals("nobackup.example")) {
                        throw new UnknownHostException(host);
                    }
                    return Collections.singletonList(InetAddress.getByName("127.0.0.1"));
                })
                .readTimeout(300, TimeUnit.MILLISECONDS)
                .addInterceptor(new BackupHostInterceptor(new BackupHostFinder()))
                .build();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * The port stays in the URL when the interceptor switches hosts, as the Host headers ending in
     * the server port show.
     */
    private Response get(String host, int port) throws IOException {
        return client.newCall(new Request.Builder().url("http://" + host + ":" + port + "/p").build()).execute();
    }

    @Test
    public void unknownHostOrTimeoutIsSentOnceMoreToTheBackupHost() throws Exception {
        // Only one reply is queued because the primary name never resolves, so the one request the
        // server sees is the retry to the backup name, prefixed with the id 42 given to
        // initialize.
        server.enqueue(new MockResponse().setBody("backup"));
        assertEquals("backup", get("connect.primary.example", server.getPort()).body().string());
        assertEquals("42.connect.backup.example:" + server.getPort(), server.takeRequest().getHeader("Host"));

        // The 2-second header delay is longer than the 300 ms read timeout, so the first request
        // times out and a second one goes to shop.backup.example, which takes the queued shop
        // reply.
        server.enqueue(new MockResponse().setHeadersDelay(2, TimeUnit.SECONDS));
        server.enqueue(new MockResponse().setBody("shop"));
        assertEquals("shop", get("shop.primary.example", server.getPort()).body().string());
        // takeRequest yields requests in arrival order: the timed-out primary first, then the
        // backup.
        assertEquals("shop.primary.example:" + server.getPort(), server.takeRequest().getHeader("Host"));
        assertEquals("shop.backup.example:" + server.getPort(), server.takeRequest().getHeader("Host"));
    }

    @Test
    public void otherFailuresAndHostsWithoutBackupAreThrownUnchanged() throws Exception {
        // nobackup.example fails DNS but has no backup name, so the original UnknownHostException
        // reaches the caller with its message intact.
        try {
            get("nobackup.example", server.getPort());
            fail();
        } catch (UnknownHostException expected) {
            assertEquals("nobackup.example", expected.getMessage());
        }
        // Keeping the port and stopping the server makes the connection refused; the test only
        // checks that a ConnectException naming the loopback address reaches the caller.
        int closedPort = server.getPort();
        server.shutdown();
        try {
            get("msdk.primary.example", closedPort);
            fail();
        } catch (ConnectException expected) {
            assertTrue(expected.getMessage().contains("127.0.0.1"));
        }
        // With an empty id, the backup of x.connect.primary.example is connect.backup.example with
        // no prefix and no x label, and a name that matches no pattern gives null.
        GGPlatform.initialize(RuntimeEnvironment.getApplication(), "", "key");
        assertEquals("connect.backup.example", new BackupHostFinder().findBackupHostName("x.connect.primary.example"));
        assertSame(null, new BackupHostFinder().findBackupHostName("primary.example"));
    }
}

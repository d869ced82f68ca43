/*
 * Drives the native downloader through DownloadHelper and through a separate host JVM, against a
 * MockWebServer that serves one fixed random file and answers byte ranges with 206. The dispatcher
 * logs every GET with its Range, so tests can check which ranges were asked for: in how many units
 * a file was split, where a resume started, how many retries were made. Downloads are started by
 * JSON requests that carry urls, key, save path and options; runHost collects the printed "On..."
 * callback lines, while in-process tests poll getProxyByUid until the download has gone. The
 * server and the range log are shared by all tests, so each test uses its own paths.
 */
package com.mideria.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The downloader as the engine drives it, against a local server that honours Range.
 */
public class DownloadHelperTest {
    /**
     * Loaded by this JVM and passed to the host JVM, so both use the same native code.
     */
    private static final String NATIVE = new File("target/native/libdownloadhost.so").getAbsolutePath();
    /**
     * 5 MiB plus 123 bytes is 5,243,003 bytes, so the last 2 MiB unit is short: 1,048,699 bytes.
     */
    private static final byte[] DATA = new byte[5 * 1024 * 1024 + 123];
    private static final MockWebServer server = new MockWebServer();
    /**
     * Shared across tests and written on server threads; every read and write holds its lock.
     */
    private static final List<String> ranges = new ArrayList<>();

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        // The fixed seed gives the same bytes on every run, so digests computed here match what
        // the server sends.
        new Random(7).nextBytes(DATA);
        System.load(NATIVE);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // 404s come before the log, so requests for missing files are never recorded.
                if (path.startsWith("/missing")) {
                    return new MockResponse().setResponseCode(404);
                }
                if ("HEAD".equals(request.getMethod())) {
                    // A HEAD gets only the length; it is how a download with no size learns it.
                    return new MockResponse().setHeader("Content-Length", DATA.length);
                }
                String range = request.getHeader("Range");
                synchronized (ranges) {
                    ranges.add(path + " " + range);
                }
                if (path.startsWith("/whole")) {
                    // This path ignores Range and sends the whole file with a 200.
                    return new MockResponse().setBody(new Buffer().write(DATA));
                }
                // "bytes=from-to" with both bounds inclusive, so length is to - from + 1:
                // "bytes=100-1099" sends 1000 bytes.
                String[] bounds = range.substring("bytes=".length()).split("-");
                int from = Integer.parseInt(bounds[0]);
                int to = Integer.parseInt(bounds[1]);
                MockResponse response = new MockResponse().setResponseCode(206)
                        .setBody(new Buffer().write(DATA, from, to - from + 1));
                if (path.startsWith("/slow")) {
                    // 4096 bytes per 100 ms is about 40 KB/s, so a 1,000,000-byte download takes
                    // around 24 seconds and a cancel lands midway.
                    response.throttleBody(4096, 100, TimeUnit.MILLISECONDS);
                }
                return response;
            }
        });
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Stops any download still running before the server goes away.
        DownloadHelper.cancelAll();
        server.shutdown();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    private static String hex(String algorithm, byte[] data, int from, int length) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        digest.update(data, from, length);
        StringBuilder out = new StringBuilder();
        for (byte b : digest.digest()) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    /**
     * extra must begin with a comma or be empty, since it is appended straight after savePath.
     */
    private static String request(String urls, String key, String savePath, String extra) {
        return "{\"urls\":[" + urls + "],\"relativeCDNFilename\":\"" + key + "\",\"savePath\":\""
                + savePath + "\"" + extra + "}";
    }

    /** Runs the host example in its own JVM and returns what the native callbacks printed. */
    private static List<String> runHost(String json) throws Exception {
        // A fresh JVM with the same class path, so the native callbacks print to stdout, and
        // stderr is merged into it.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Ddownload.native=" + NATIVE,
                "com.mideria.download.host.DownloadHost", json).redirectErrorStream(true).start();
        List<String> callbacks = new ArrayList<>();
        try (InputStream in = process.getInputStream()) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                // Only callback lines are kept, so other output from the host does not affect the
                // assertions.
                if (line.startsWith("On")) {
                    callbacks.add(line);
                }
            }
        }
        // The whole output is read before waiting for the process to end.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return callbacks;
    }

    private static void awaitFinish(long uid) throws InterruptedException {
        // Up to 400 polls of 50 ms, about 20 seconds, until the download's proxy has been removed.
        for (int i = 0; i < 400 && DownloadHelper.getProxyByUid(uid) != null; i++) {
            Thread.sleep(50);
        }
        assertNull(DownloadHelper.getProxyByUid(uid));
    }

    @Test
    public void hostFetchesFileInUnitsOnThreadsAndPrintsEachCallbackOnce() throws Exception {
        File save = new File(dir.getRoot(), "pack/a.zip");
        String json = request("\"" + url("/a.zip") + "\"", "a.zip", save.getPath(),
                ",\"bMultiThread\":true,\"threadLimit\":3,\"digestType\":2,\"hash\":\""
                        + hex("SHA-256", DATA, 0, DATA.length) + "\"");

        List<String> callbacks = runHost(json);

        // With no size in the request the length comes first from HEAD, and each callback appears
        // exactly once.
        assertEquals(Arrays.asList("OnContentLength key=a.zip size=" + DATA.length,
                "OnStart key=a.zip size=0", "OnFinish key=a.zip success=true error=0"), callbacks);
        assertArrayEquals(DATA, Files.readAllBytes(save.toPath()));
        // threadLimit 3 splits the file into 2 MiB units: 0 to 2,097,151, 2,097,152 to 4,194,303,
        // and the short rest up to 5,243,002.
        assertEquals(Arrays.asList(
                "/a.zip bytes=0-2097151", "/a.zip bytes=2097152-4194303", "/a.zip bytes=4194304-5243002"),
                rangesOf("/a.zip"));
        // The unit temp files are removed once the file has been assembled.
        assertFalse(new File(DownloadProxy.getUnitTempPath(save.getPath(), 0)).exists());
    }

    private static List<String> rangesOf(String path) {
        List<String> out = new ArrayList<>();
        synchronized (ranges) {
            for (String range : ranges) {
                if (range.startsWith(path)) {
                    out.add(range);
                }
            }
        }
        // Units finish in any order, so the log is sorted; string order matches offset order for
        // these three ranges.
        out.sort(null);
        return out;
    }

    /** Threads now in DownloadProxy.prepareDownload, or only those waiting for its lock. */
    private static long inPrepareDownload(boolean waiting) {
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> !waiting || e.getKey().getState() == Thread.State.BLOCKED)
                .filter(e -> Arrays.stream(e.getValue()).anyMatch(f -> f.getMethodName().equals("prepareDownload")))
                .count();
    }

    @Test
    public void unitsEndingTogetherFinishOnceAndKeepTheWholeFile() throws Exception {
        File save = new File(dir.getRoot(), "together.bin");
        long uid = DownloadHelper.requestDownload(request("\"" + url("/together.bin") + "\"", "together.bin",
                save.getPath(), ",\"size\":" + DATA.length + ",\"bMultiThread\":true,\"threadLimit\":3"));
        // While the test holds the download's lock, every unit's worker ends and waits for it.
        synchronized (DownloadHelper.getProxyByUid(uid)) {
            DownloadHelper.startDownLoad(uid);
            // All three unit workers must be blocked at once, so all of them finish while the test
            // holds the lock.
            for (int i = 0; i < 400 && inPrepareDownload(true) < 3; i++) {
                Thread.sleep(50);
            }
            assertEquals(3, inPrepareDownload(true));
        }
        awaitFinish(uid);
        // Waits for the workers to leave prepareDownload, so none can still change the file when
        // it is read.
        for (int i = 0; i < 400 && inPrepareDownload(false) > 0; i++) {
            Thread.sleep(50);
        }

        assertArrayEquals(DATA, Files.readAllBytes(save.toPath()));
    }

    @Test
    public void partialRangeIsFetchedCheckedAndRenamed() throws Exception {
        File save = new File(dir.getRoot(), "part.bin");
        long uid = DownloadHelper.requestDownload(request("\"" + url("/part.bin") + "\"", "part.bin",
                save.getPath(), ",\"type\":1,\"fromIndex\":100,\"toIndex\":1099,\"digestType\":0,\"hash\":\""
                        + hex("MD5", DATA, 100, 1000).toUpperCase() + "\""));
        DownloadHelper.startDownLoad(uid);
        awaitFinish(uid);

        assertArrayEquals(Arrays.copyOfRange(DATA, 100, 1100), Files.readAllBytes(save.toPath()));
        // The range is fetched in one request.
        assertEquals(Arrays.asList("/part.bin bytes=100-1099"), rangesOf("/part.bin"));
    }

    @Test
    public void unitTempFileFromEarlierRunIsResumedWithRange() throws Exception {
        File save = new File(dir.getRoot(), "resume.bin");
        // A unit 0 temp file with the first 1000 bytes stands for an interrupted earlier run.
        Files.write(new File(DownloadProxy.getUnitTempPath(save.getPath(), 0)).toPath(),
                Arrays.copyOf(DATA, 1000));
        long uid = DownloadHelper.requestDownload(request("\"" + url("/resume.bin") + "\"", "resume.bin",
                save.getPath(), ",\"size\":3000"));
        DownloadHelper.startDownLoad(uid);
        awaitFinish(uid);

        // Only the missing 1000 to 2999 is requested, and the file is the old part plus the new.
        assertEquals(Arrays.asList("/resume.bin bytes=1000-2999"), rangesOf("/resume.bin"));
        assertArrayEquals(Arrays.copyOf(DATA, 3000), Files.readAllBytes(save.toPath()));
    }

    @Test
    public void serverIgnoringRangeFailsTheUnitsInsteadOfRefetchingForever() throws Exception {
        File save = new File(dir.getRoot(), "whole.bin");
        long uid = DownloadHelper.requestDownload(request("\"" + url("/whole.bin") + "\"", "whole.bin", save.getPath(),
                ",\"size\":" + DATA.length + ",\"bMultiThread\":true,\"threadLimit\":3,\"retryCountLimit\":2"));
        DownloadHelper.startDownLoad(uid);
        awaitFinish(uid);

        // Three units with retryCountLimit 2 make 2 requests each, 6 in all, and then stop.
        assertEquals(6, rangesOf("/whole.bin").size());
        assertFalse(save.exists());
    }

    @Test
    public void digestMismatchRetriesWholeFileOnceThenFailsWithDigestError() throws Exception {
        File save = new File(dir.getRoot(), "bad.bin");
        List<String> callbacks = runHost(request("\"" + url("/bad.bin") + "\"", "bad.bin", save.getPath(),
                ",\"size\":2000,\"hash\":\"" + hex("SHA-1", DATA, 0, 1999) + "\""));

        // The final callback carries error 64 for the digest failure.
        assertEquals("OnFinish key=bad.bin success=false error=64", callbacks.get(callbacks.size() - 1));
        List<String> requests = rangesOf("/bad.bin");
        assertEquals(2, requests.size());
        // The one whole-file retry asks with a "?Time=" query added to the URL.
        assertTrue(requests.get(1), requests.get(1).startsWith("/bad.bin?Time="));
        assertFalse(save.exists());
    }

    @Test
    public void notFoundOnEveryUrlFinishesWithFailure() throws Exception {
        File save = new File(dir.getRoot(), "gone.bin");
        List<String> callbacks = runHost(request("\"" + url("/missing/1") + "\",\"" + url("/missing/2") + "\"",
                "gone.bin", save.getPath(), ",\"size\":100"));

        // No OnContentLength, since the size is given, and error 16 once every URL has returned
        // 404.
        assertEquals(Arrays.asList("OnStart key=gone.bin size=0", "OnFinish key=gone.bin success=false error=16"),
                callbacks);
        assertFalse(save.exists());
    }

    @Test
    public void cancelStopsDownloadsAndSizesReportWhatArrived() throws Exception {
        File one = new File(dir.getRoot(), "one.bin");
        File two = new File(dir.getRoot(), "two.bin");
        long uidOne = DownloadHelper.requestDownload(request("\"" + url("/slow/one") + "\"", "one",
                one.getPath(), ",\"size\":1000000"));
        long uidTwo = DownloadHelper.requestDownload(request("\"" + url("/slow/two") + "\"", "two",
                two.getPath(), ",\"size\":1000000"));
        DownloadHelper.startDownLoad(uidOne);
        DownloadHelper.startDownLoad(uidTwo);
        for (int i = 0; i < 100 && DownloadHelper.getDownloadedSizeByUid(uidOne) == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(DownloadHelper.getDownloadedSizeByUid(uidOne) > 0);

        DownloadHelper.cancelByUid(uidOne);
        // A cancelled download's size by uid is -1, while the other download carries on.
        assertEquals(-1, DownloadHelper.getDownloadedSizeByUid(uidOne));
        assertTrue(DownloadHelper.getProxyByUid(uidTwo) != null);
        DownloadHelper.cancelAll();
        assertNull(DownloadHelper.getProxyByUid(uidTwo));

        Thread.sleep(500);
        // Its size by path keeps what had arrived before the cancel, and stays the same half a
        // second later.
        long kept = DownloadHelper.getDownloadedSizeByPath(one.getPath());
        assertTrue(kept > 0 && kept < 1000000);
        Thread.sleep(500);
        assertEquals(kept, DownloadHelper.getDownloadedSizeByPath(one.getPath()));
        // Neither file is written, since neither download finished.
        assertFalse(one.exists());
        assertFalse(two.exists());
    }

    @Test
    public void incompleteRequestsAndBadRangesReturnMinusOne() {
        String url = "\"" + url("/x") + "\"";
        // Refused with -1: no urls, empty urls, no key, empty savePath, a range with fromIndex
        // equal to toIndex, and a range with no toIndex.
        assertEquals(-1, DownloadHelper.requestDownload("{\"relativeCDNFilename\":\"x\",\"savePath\":\"/tmp/x\"}"));
        assertEquals(-1, DownloadHelper.requestDownload(request("", "x", "/tmp/x", "")));
        assertEquals(-1, DownloadHelper.requestDownload("{\"urls\":[" + url + "],\"savePath\":\"/tmp/x\"}"));
        assertEquals(-1, DownloadHelper.requestDownload(request(url, "x", "", "")));
        assertEquals(-1, DownloadHelper.requestDownload(request(url, "x", "/tmp/x", ",\"type\":1,\"fromIndex\":100,\"toIndex\":100")));
        assertEquals(-1, DownloadHelper.requestDownload(request(url, "x", "/tmp/x", ",\"type\":1,\"fromIndex\":5")));
    }
}

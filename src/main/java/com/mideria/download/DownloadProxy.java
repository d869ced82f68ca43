/*
 * Downloads an HTTP resource into a destination file by splitting its byte range into clips. Each
 * clip is fetched by a pooled task using Range requests into its own temp file. The clips are then
 * joined into a final temp file, optionally checked against a digest, and renamed into place.
 * Control runs startDownLoad, then an optional HEAD probe, then calcTaskCount, then
 * prepareDownload dispatching download tasks; each finishing task calls prepareDownload again
 * until none run, then tryFinish, combineFiles, checkDigest and SaveFile, reporting through
 * DownloadHelper. Static counters are shared by all instances for speed limiting, and abortPoint
 * counts methods still running so isAborting can tell when work has unwound.
 */
package com.mideria.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadProxy {
    private static final String FinalExtension = ".finalTemp";
    private static final String TempExtension = ".temp";
    private static final String TempMarkStr = "_temp_";
    /**
     * Bytes received by every instance together; download compares it before and after an attempt
     * to tell whether any transfer made progress.
     */
    private static final AtomicLong AllReceived = new AtomicLong(0);
    /**
     * Bytes read in the current one-second window by all speed-limited workers of all instances;
     * reset by whichever thread sleeps out the window.
     */
    private static final AtomicInteger LimitReadBytes = new AtomicInteger(0);
    private static final Object LimitSpeedLock = new Object();
    /**
     * Start of the current speed-limit window, guarded by LimitSpeedLock when it is reset.
     */
    private static long LastTime = System.currentTimeMillis();
    private final long uid;
    private final DownloadArg downloadArg;
    private final AtomicLong totalReceived;

    private final AtomicInteger unitFailedCount;
    private final AtomicInteger downloadingCount;
    /**
     * Number of methods currently inside a counted section; each such method raises it on entry
     * and lowers it on every exit path.
     */
    private final AtomicInteger abortPoint;
    private List<DownloadUnit> allDownloadUnitList;
    private LinkedBlockingQueue<DownloadUnit> toDownloadUnitQueue;
    private long startTime;
    private long endTime;
    /**
     * Index into the source URLs used only by the HEAD probe in startDownLoad; each unit rotates
     * its own URL index.
     */
    private int urlIndex;
    /**
     * Set after the first digest mismatch, which allows one full re-download with a cache-busting
     * query before the download is failed.
     */
    private boolean hasCheckRetry;
    private String refreshStr;
    private long targetSize;
    /**
     * Bitmask of ErrorType flags merged by setError; getTopError reduces it to the highest flag
     * when reporting.
     */
    private int error;
    private volatile boolean isComplete;
    private volatile boolean isAbort;
    private int streamBufferSize;

    /**
     * Clip length in bytes, recomputed from targetSize in calcTaskCount.
     */
    private long maxClipSize;
    private final String finalTempPath;

    private static ExecutorService service;


    public DownloadProxy(long uid, DownloadArg arg) {
        this.uid = uid;
        maxClipSize = 2 * 1024 * 1024;
        streamBufferSize = 2 * 1024;
        totalReceived = new AtomicLong(0);
        unitFailedCount = new AtomicInteger(0);
        downloadingCount = new AtomicInteger(0);
        abortPoint = new AtomicInteger(0);
        downloadArg = arg;
        finalTempPath = arg.getDestPath() + FinalExtension;
        resetState();
    }

    public void abort() {
        isAbort = true;
    }


    /**
     * Any existing destination is deleted first because File.renameTo is not guaranteed to replace
     * an existing file on every platform.
     */
    private void SaveFile() {
        File targetFile = new File(downloadArg.getDestPath());
        if (targetFile.exists()) {
            targetFile.delete();
        }
        new File(finalTempPath).renameTo(targetFile);
    }


    private void calcTaskCount() {
        File tempFile = new File(finalTempPath);
        // A final temp file already at full size means an earlier run assembled everything, so
        // only the digest check runs, on a pool thread.
        if (tempFile.exists()) {
            if (tempFile.length() == targetSize) {
                totalReceived.set(targetSize);
                getService().submit(new Runnable() {
                    @Override
                    public void run() {
                        checkDigest();
                    }
                });
                return;
            }
        }

        // Clip length is a tenth of the total plus one, clamped to 2 to 20 MiB. For 52,428,800
        // bytes it is 5,242,881, so 9 whole clips leave 5,242,871 bytes over and clipCount becomes
        // 10.
        maxClipSize = targetSize / 10 + 1;
        if (maxClipSize < 2 * 1024 * 1024) {
            maxClipSize = 2 * 1024 * 1024;
        }
        if (maxClipSize > 20 * 1024 * 1024) {
            maxClipSize = 20 * 1024 * 1024;
        }

        int clipCount = 1;
        // Ceiling division: one extra clip holds any remainder; a total no larger than one clip
        // gives a single unit.
        if (targetSize > maxClipSize) {
            clipCount = (int) (targetSize / maxClipSize);

            if (Math.floorMod(targetSize, maxClipSize) > 0) {
                clipCount += 1;
            }
        }

        allDownloadUnitList = new ArrayList<>(clipCount);
        toDownloadUnitQueue = new LinkedBlockingQueue<>();
        startTime = System.currentTimeMillis();

        for (int i = 0; i < clipCount; i++) {
            // Clip i spans maxClipSize bytes offset from fromIndex, with the end clamped to
            // toIndex so the last clip can be shorter.
            long endIndex = Math.min(downloadArg.getToIndex(), ((i + 1) * maxClipSize) + downloadArg.getFromIndex() - 1);
            long startIndex = i * maxClipSize + downloadArg.getFromIndex();
            String tempSavePath = getUnitTempPath(downloadArg.getDestPath(), i);

            DownloadUnit unit = new DownloadUnit(downloadArg.getSourceUrls(), tempSavePath, startIndex
                    , endIndex, i);
            allDownloadUnitList.add(unit);

            tempFile = new File(tempSavePath);
            // Existing unit temp files are counted as progress; complete ones are marked done and
            // not queued, while partial ones are queued and resumed from their length.
            if (tempFile.exists()) {
                totalReceived.addAndGet(tempFile.length());

                if (tempFile.length() == unit.getSize()) {
                    unit.setFinish(true);
                    unit.setSuccess(true);
                    continue;
                }
            }
            toDownloadUnitQueue.add(unit);
        }
        DownloadHelper.onStart(uid, totalReceived.get());
        // A null last unit only dispatches the first batch, without any success or failure
        // bookkeeping.
        prepareDownload(null);
    }

    /**
     * Runs on a worker thread after combining or on the pool at startup; with no digest configured
     * the file is saved directly.
     */
    private void checkDigest() {
        abortPoint.incrementAndGet();
        if (!isNullEmpty(downloadArg.getDigest())) {
            String sourceFileDigest = getFileDigest(finalTempPath, downloadArg.getDigestType());
            // If an abort arrives while hashing, nothing is saved and finish is not reported.
            if (!isAbort) {
                if (isNullEmpty(sourceFileDigest) || !sourceFileDigest.equalsIgnoreCase(downloadArg
                        .getDigest())) {
                    System.out.printf("DownloadHelper DigestError path:%s current:%s target:%s\n", downloadArg.getDestPath(), sourceFileDigest, downloadArg
                            .getDigest());
                    setError(ErrorType.DigestError);
                    new File(finalTempPath).delete();

                    // On the first mismatch, counters are reset and the units are rebuilt; since
                    // combineFiles deleted or renamed the unit temp files and the final temp is
                    // now gone, everything is fetched again.
                    if (!hasCheckRetry) {
                        hasCheckRetry = true;
                        // Appended to every unit URL in download once hasCheckRetry is set, giving
                        // a query such as "?Time=" followed by the current milliseconds.
                        refreshStr = "?Time=" + System.currentTimeMillis();
                        totalReceived.set(0);
                        endTime = startTime = 0;
                        calcTaskCount();
                    } else {
                        finish(false);
                    }
                } else {
                    SaveFile();
                    setError(ErrorType.None, true);
                    finish(true);
                }
            }
        } else {
            SaveFile();
            setError(ErrorType.None, true);
            finish(true);
        }
        abortPoint.decrementAndGet();
    }

    /**
     * Returns true when the final temp file holds all clips in index order. A single clip is
     * renamed rather than copied.
     */
    private Boolean combineFiles() {
        abortPoint.incrementAndGet();
        // The stale final temp is removed because createFileStream opens in append mode and would
        // otherwise extend old content.
        File tempFile = new File(finalTempPath);
        if (tempFile.exists()) {
            tempFile.delete();
        }

        byte[] buf = new byte[streamBufferSize];
        InputStream readStream = null;
        FileOutputStream stream = null;
        try {
            if (allDownloadUnitList.size() > 1) {
                stream = createFileStream(finalTempPath);
                for (int index = 0; index < allDownloadUnitList.size(); index++) {
                    DownloadUnit unit = allDownloadUnitList.get(index);
                    readStream = unit.getReadStream();
                    // A unit whose temp file is absent yields a null stream and is skipped.
                    if (readStream != null) {
                        int readSize;
                        while (!isAbort) {
                            readSize = readStream.read(buf, 0, streamBufferSize);
                            if (readSize <= 0) {
                                break;
                            }
                            if (isAbort) {
                                break;
                            }
                            // Each chunk is compared with the free space on the final temp file's
                            // volume before it is written.
                            if (readSize > tempFile.getUsableSpace()) {
                                throw new HardDiskFullException();
                            }
                            stream.write(buf, 0, readSize);
                        }
                        readStream.close();

                        // On abort the partial final temp and the remaining unit temp files stay
                        // on disk.
                        if (isAbort) {
                            abortPoint.decrementAndGet();
                            return false;
                        }

                        // A unit's temp file is deleted only after it has been copied completely.
                        unit.deleteTempFile();
                    }
                }
                stream.flush();
                stream.close();
            } else {
                DownloadUnit unit = allDownloadUnitList.get(0);
                File srcFile = new File(unit.getTempSavePath());
                srcFile.renameTo(tempFile);
            }
        } catch (HardDiskFullException e) {
            setError(ErrorType.HardDiskFull);
            abortPoint.decrementAndGet();
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            setError(ErrorType.CombineFile);
            abortPoint.decrementAndGet();
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (readStream != null) readStream.close();
                if (stream != null) stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        abortPoint.decrementAndGet();
        return true;
    }

    /**
     * Creates missing parent directories and the file itself, then opens in append mode so a
     * resumed clip extends the bytes already on disk.
     */
    private FileOutputStream createFileStream(String path) throws IOException {
        File tempFile = new File(path);
        if (!tempFile.exists()) {
            createParentPath(tempFile);
            tempFile.createNewFile();
        }
        return new FileOutputStream(path, true);
    }

    private static void createParentPath(File file) {
        File f = file.getParentFile();
        if (f != null && !f.exists()) {
            f.mkdirs();
            createParentPath(f);
        }
    }

    /**
     * Retries one unit until it finishes, the proxy is aborted or its retry budget runs out, then
     * frees its worker slot and asks prepareDownload to continue.
     */
    private void download(DownloadUnit unit) {
        abortPoint.incrementAndGet();
        URL url;
        HttpURLConnection connection = null;
        int readSize;
        InputStream stream = null;
        File tempFile;
        long currentLength;
        long allReceivedTemp;
        long receivedSize;
        boolean estimateCheck;
        FileOutputStream fileOutputStream = null;
        int responseCode;
        byte[] buffer = new byte[streamBufferSize];
        while (!isAbort && !unit.isFinish() && unit.getRetryCount() <= downloadArg.getRetryCountLimit()) {
            receivedSize = 0;
            allReceivedTemp = AllReceived.get();
            connection = null;
            stream = null;
            fileOutputStream = null;
            // The count rises before each attempt. With a limit of 3, attempts run at counts 1, 2
            // and 3; the fourth pass reaches 4, marks the unit failed, and the loop ends.
            unit.setRetryCount(unit.getRetryCount() + 1);
            try {
                if (unit.getRetryCount() > downloadArg.getRetryCountLimit()) {
                    unit.setFinish(true);
                    unit.setSuccess(false);
                    continue;
                }

                tempFile = new File(unit.getTempSavePath());
                // The temp file length is the resume offset; a file longer than the clip is
                // deleted, so the next pass starts from zero.
                currentLength = tempFile.length();
                if (currentLength >= unit.getSize()) {
                    if (currentLength == unit.getSize()) {
                        unit.setFinish(true);
                        unit.setSuccess(true);
                    } else {
                        tempFile.delete();
                    }
                    continue;
                }
                fileOutputStream = createFileStream(unit.getTempSavePath());

                String refresh = hasCheckRetry ? refreshStr : "";
                url = new URL(unit.getUrl() + refresh);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Identity encoding keeps the body byte-for-byte equal to the requested range, so
                // lengths can be compared with the clip size.
                connection.setRequestProperty("Connection", "close");
                connection.setRequestProperty("Accept", "application/octet-stream");
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                // The range resumes after the bytes on disk: from 5,242,881 with 1000 bytes
                // present and to 10,485,761 it asks for "bytes=5243881-10485761".
                connection.setRequestProperty("Range", "bytes=" + (unit.getFrom() + currentLength) + "-" + unit.getTo());
                connection.connect();

                responseCode = connection.getResponseCode();
                // A 200 reply is read too; if it carries more than the clip, the size check below
                // discards it.
                if (responseCode == 206 || responseCode == 200) {
                    stream = connection.getInputStream();
                    while (!isAbort) {
                        if (downloadArg.isSpeedLimit()) {
                            if (LimitReadBytes.get() > DownloadHelper.getLimitSpeed()) {
                                // wait out the rest of the current second before reading on
                                synchronized (LimitSpeedLock) {
                                    // Another thread may have waited out the second already.
                                    if (LimitReadBytes.get() <= DownloadHelper.getLimitSpeed()) {
                                        continue;
                                    }
                                    long passMilliseconds = System.currentTimeMillis() - LastTime;
                                    if (passMilliseconds < 1000) {
                                        Thread.sleep(1000 - passMilliseconds);
                                    }
                                    LimitReadBytes.set(0);
                                    LastTime = System.currentTimeMillis();
                                    continue;
                                }
                            }
                        }
                        readSize = stream.read(buffer, 0, streamBufferSize);
                        if (readSize <= 0) {
                            break;
                        }
                        if (isAbort) {
                            break;
                        }
                        // Each chunk is checked against free space on the temp file's volume
                        // before it is written.
                        if (readSize <= tempFile.getUsableSpace()) {
                            receivedSize += readSize;
                            if (downloadArg.isSpeedLimit()) {
                                LimitReadBytes.addAndGet(readSize);
                            }
                            fileOutputStream.write(buffer, 0, readSize);
                            fileOutputStream.flush();
                            // totalReceived tracks this proxy's progress; AllReceived is the
                            // cross-instance total used for the stall check.
                            totalReceived.addAndGet(readSize);
                            AllReceived.addAndGet(readSize);
                        } else {
                            throw new HardDiskFullException();
                        }
                    }
                    fileOutputStream.flush();
                    // A size mismatch discards the temp file. A short file zeros the retry count, so
                    // it does not use up the retry budget; a longer one (a server that ignored Range
                    // and sent the whole file) counts as a failed attempt.
                    estimateCheck = tempFile.length() == unit.getSize();
                    if (!isAbort) {
                        if (estimateCheck) {
                            unit.setFinish(true);
                            unit.setSuccess(true);
                        } else {
                            if (tempFile.length() < unit.getSize()) {
                                unit.setRetryCount(0);
                            } else {
                                unit.setError(ErrorType.NetError);
                            }
                            tempFile.delete();
                            System.out.printf("DownloadHelper matchSize Fail:%s\n", unit.getTempSavePath());
                        }
                    }
                } else {
                    // An unexpected status records the error and rotates to the next URL; the
                    // retry count is kept, so the attempt counts.
                    if (responseCode == 404) {
                        unit.setError(ErrorType.MissingFile);
                    } else {
                        unit.setError(ErrorType.NetError);
                    }
                    unit.switchNextUrl();
                    System.out.printf("DownloadHelper responseError:%d path:%s\n", responseCode, unit.getTempSavePath());
                }
            } catch (SocketException | SocketTimeoutException e) {
                // progress was made, so the retry budget starts over
                if (receivedSize > 0 || AllReceived.get() > allReceivedTemp) {
                    unit.setRetryCount(0);
                }
                // Network failures rotate to the next source URL for the next attempt.
                unit.setError(ErrorType.NetError);
                unit.switchNextUrl();
                e.printStackTrace();
            } catch (HardDiskFullException e) {
                // A full disk ends the unit at once as failed, with no further retries.
                unit.setFinish(true);
                unit.setSuccess(false);
                unit.setError(ErrorType.HardDiskFull);
                e.printStackTrace();
            } catch (IOException e) {
                // Other I/O errors retry on the same URL and use up one attempt.
                unit.setError(ErrorType.IOException);
                e.printStackTrace();
            } catch (Exception e) {
                unit.setError(ErrorType.Exception);
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The slot is released before prepareDownload runs so it can be reused, and so a count of
        // zero lets prepareDownload call tryFinish.
        downloadingCount.decrementAndGet();
        // After an abort no failure is counted and nothing further is dispatched.
        if (!isAbort) {
            if (!unit.isSuccess()) {
                unitFailedCount.incrementAndGet();
            }
            prepareDownload(unit);
        }
        abortPoint.decrementAndGet();
    }

    /**
     * Setting isComplete makes prepareDownload a no-op from then on; the reported error is the
     * highest flag set.
     */
    private void finish(boolean isSuccess) {
        isComplete = true;
        DownloadHelper.onFinish(uid, isSuccess, getTopError());
    }

    /**
     * Returns the hex digest, or an empty string when the file is absent or hashing fails.
     */
    private static String getFileDigest(String path, EDigestType type) {
        File file = new File(path);
        if (!file.exists() || !file.isFile()) {
            return "";
        }

        MessageDigest messageDigest;
        FileInputStream fileInputStream;
        byte[] buffer = new byte[10 * 1024];
        int len;
        try {
            messageDigest = MessageDigest.getInstance(type.getName());
            fileInputStream = new FileInputStream(file);
            while ((len = fileInputStream.read(buffer)) > 0) {
                messageDigest.update(buffer, 0, len);
            }
            fileInputStream.close();
            byte[] digestBytes = messageDigest.digest();
            BigInteger bigInt = new BigInteger(1, digestBytes);
            // BigInteger drops leading zero digits, so zeros are prepended up to the type's
            // length; a digest starting with byte 0x0a would otherwise be one character short.
            // equalsIgnoreCase in checkDigest absorbs case.
            StringBuilder hex = new StringBuilder(bigInt.toString(16));

            int delta = type.getLength() - hex.length();
            if (delta > 0) {
                for (int i = 0; i < delta; i++) {
                    hex.insert(0, "0");
                }
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Sends a HEAD request and returns the reported length. It returns 0 for an empty path, a 404
     * or an exception, and getContentLength gives -1 when the header is absent or exceeds int
     * range; the caller treats every non-positive result as unknown.
     */
    private long getFileLength(String path) {
        HttpURLConnection connection = null;
        long result = 0;
        int responseCode = -1;
        try {
            if (isNullEmpty(path)) {
                return 0;
            }

            URL url = new URL(path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("HEAD");
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.connect();
            responseCode = connection.getResponseCode();
            if (responseCode == 404) {
                return 0;
            }

            result = connection.getContentLength();
            System.out.printf("DownloadHelper Head ContentLength:%d responseCode:%d\n", result, responseCode);
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
            if (responseCode == 404) {
                setError(ErrorType.MissingFile);
            } else {
                setError(ErrorType.NetError);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * With multithreading on, the per-download limit caps the global maximum: a limit of 3 against
     * a global 8 gives 3, and a limit of 0 or less gives 8.
     */
    private int getMaxThreadNum() {
        if (!downloadArg.isMultiThread()) {
            return 1;
        }
        if (downloadArg.getThreadLimit() > 0) {
            return Math.min(DownloadHelper.getMaxThreadNum(), downloadArg.getThreadLimit());
        }
        return DownloadHelper.getMaxThreadNum();
    }

    private static ExecutorService getService() {
        if (service == null) {
            service = Executors.newCachedThreadPool();
        }
        return service;
    }

    /**
     * Finds the highest set flag by counting halvings: for 19 (16|2|1) the values 9, 4, 2, 1, 0
     * give offset 4 and the result 16. The loop divides the field itself, leaving error at zero
     * afterwards.
     */
    private int getTopError() {
        if (error == 0) {
            return 0;
        }

        int offset = 0;
        while (true) {
            error /= 2;
            if (error == 0) {
                break;
            }
            offset++;
        }
        return 1 << offset;
    }

    private String getUrl() {
        return downloadArg.getSourceUrls()[urlIndex];
    }

    private static boolean isNullEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Synchronized so workers finishing together cannot dispatch past the thread limit. A
     * successful unit is taken as a sign the source works again: every unit that had given up is
     * requeued with a fresh retry count and the failure count is cleared. While any failure is
     * counted, nothing new is dispatched and the download winds down to a failed finish. After the
     * finish or an abort it does nothing, so the download finishes once.
     */
    private void prepareDownload(DownloadUnit lastUnit) {
        abortPoint.incrementAndGet();
        synchronized (this) {
            if (!isAbort && !isComplete) {
                if (lastUnit != null) {
                    if (lastUnit.isSuccess()) {
                        for (DownloadUnit otherUnit : allDownloadUnitList) {
                            if (otherUnit.isFinish() && !otherUnit.isSuccess()) {
                                otherUnit.setFinish(false);
                                otherUnit.setRetryCount(0);
                                toDownloadUnitQueue.add(otherUnit);
                            }
                        }
                        unitFailedCount.set(0);
                    } else {
                        setError(lastUnit.error);
                    }
                }

                while (!isAbort && toDownloadUnitQueue.size() > 0 && unitFailedCount.get() == 0 &&
                        downloadingCount.get() < getMaxThreadNum()) {
                    final DownloadUnit unit = toDownloadUnitQueue.poll();
                    downloadingCount.incrementAndGet();
                    getService().submit(new Runnable() {
                        @Override
                        public void run() {
                            download(unit);
                        }
                    });
                }

                if (downloadingCount.get() == 0) {
                    tryFinish();
                }
            }
        }
        abortPoint.decrementAndGet();
    }

    /**
     * Clears per-run state; abortPoint is zeroed, so any earlier worker still running no longer
     * counts.
     */
    private void resetState() {
        setError(ErrorType.None, true);
        urlIndex = 0;
        unitFailedCount.set(0);
        downloadingCount.set(0);
        totalReceived.set(0);
        isComplete = false;
        isAbort = false;
        abortPoint.set(0);
        hasCheckRetry = false;
        refreshStr = "";
        targetSize = downloadArg.getTargetSize();
        // A split file fetches the given inclusive range, for example 100 to 199 giving 100 bytes.
        // Otherwise a known size covers the whole file, and an unknown size leaves the range to be
        // set after the HEAD probe.
        if (downloadArg.isSplitFile()) {
            targetSize = downloadArg.getToIndex() - downloadArg.getFromIndex() + 1;
        } else if (targetSize > 0) {
            downloadArg.setFromIndex(0);
            downloadArg.setToIndex(targetSize - 1);
        }
    }

    /**
     * Merges the flag into the bitmask.
     */
    private void setError(int delta) {
        setError(delta, false);
    }

    /**
     * When isCover is true the mask is replaced, which is how None clears it.
     */
    private void setError(int delta, boolean isCover) {
        if (isCover) {
            error = delta;
        } else {
            error |= delta;
        }
    }

    /**
     * Called from prepareDownload only when no unit is downloading; it ends the download or
     * returns to wait.
     */
    private void tryFinish() {
        boolean isAllFinish = true;
        // With a failure counted the scan is skipped and isAllFinish stays true, so the download
        // ends as failed without waiting for queued units that will never be dispatched.
        if (unitFailedCount.get() == 0) {
            for (DownloadUnit unit : allDownloadUnitList) {
                if (!unit.finish) {
                    isAllFinish = false;
                    break;
                }
            }
        }
        if (!isAllFinish) {
            return;
        }
        endTime = System.currentTimeMillis();
        for (DownloadUnit unit : allDownloadUnitList) {
            if (!unit.success) {
                finish(false);
                return;
            }
        }
        // Combining and the digest check run on the calling worker thread.
        boolean success = combineFiles();
        if (isAbort) {
            return;
        }
        if (success) {
            checkDigest();
        } else {
            finish(false);
        }
    }


    /**
     * Builds a unit's temp path, for example "a.bin" and index 3 give "a.bin_temp_3.temp".
     */
    public static String getUnitTempPath(String targetPath, int index) {
        return String.format("%s%s%d%s", targetPath, TempMarkStr, index, TempExtension);
    }

    public DownloadArg getDownloadArg() {
        return downloadArg;
    }

    /**
     * Returns 0 before start, elapsed time while endTime is 0, and the fixed span once tryFinish
     * has set endTime.
     */
    public long getDownloadTime() {
        if (startTime == 0) {
            return 0;
        }
        if (endTime == 0) {
            return System.currentTimeMillis() - startTime;
        }
        return endTime - startTime;
    }

    public long getFileSize() {
        return targetSize;
    }

    public int getThreadLimit() {
        return downloadArg.getThreadLimit();
    }

    public long getTotalReceived() {
        return totalReceived.get();
    }

    public long getUid() {
        return uid;
    }

    /**
     * 正在终止
     */
    public boolean isAborting() {
        // True only while aborted and some counted section has not yet exited; it turns false once
        // every worker has unwound.
        return isAbort && abortPoint.get() > 0;
    }

    public void refreshArg(String host) {
        downloadArg.refresh(host);
    }

    /**
     * These setters change the shared arg that running workers read live: the thread limit at each
     * dispatch, the speed limit per chunk and the retry limit per attempt.
     */
    public void setIsMultiThread(boolean isMultiThread) {
        downloadArg.setMultiThread(isMultiThread);
    }

    public void setOverrideRetryCountLimit(int value) {
        downloadArg.setRetryCountLimit(value);
    }

    public void setSpeedLimit(boolean limit) {
        downloadArg.setSpeedLimit(limit);
    }

    public void setThreadLimit(int threadLimit) {
        downloadArg.setThreadLimit(threadLimit);
    }

    /**
     * A known size builds units on the calling thread. Otherwise a pool task probes each URL with
     * HEAD one second apart and fails with NetError once every URL has given no length.
     */
    public void startDownLoad() {
        resetState();
        if (targetSize > 0) {
            calcTaskCount();
        } else {
            // Raised before submitting so the pending probe counts as running even before a pool
            // thread picks it up.
            abortPoint.incrementAndGet();
            getService().submit(new Runnable() {
                @Override
                public void run() {
                    if (isAbort) {
                        abortPoint.decrementAndGet();
                        return;
                    }
                    while (true) {
                        targetSize = getFileLength(getUrl());
                        if (targetSize <= 0) {
                            // A non-positive length moves to the next URL, and the list is never
                            // revisited.
                            urlIndex++;
                            if (urlIndex >= downloadArg.getSourceUrls().length) {
                                setError(ErrorType.NetError);
                                finish(false);
                                break;
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (isAbort) {
                                break;
                            }
                            continue;
                        }
                        break;
                    }
                    // The probed size sets the whole-file range before units are built; an abort
                    // during probing skips this.
                    if (targetSize > 0) {
                        DownloadHelper.onContentLength(uid, targetSize);
                        downloadArg.setFromIndex(0);
                        downloadArg.setToIndex(targetSize - 1);
                        calcTaskCount();
                    }
                    abortPoint.decrementAndGet();
                }
            });
        }
    }

    /**
     * One inclusive byte range with its own temp file, retry count, error and URL rotation. finish
     * and success are volatile because prepareDownload and tryFinish read them from other threads.
     */
    private class DownloadUnit {
        private final String[] sourceUrl;
        private final String tempSavePath;
        private final long from;
        private final long to;
        private final int index;
        private volatile boolean finish = false;
        private volatile boolean success = false;
        private int retryCount = 0;
        private int error = ErrorType.None;
        private int urlIndexForUnit = 0;

        public DownloadUnit(String[] sourceUrl, String tempSavePath, long from, long to, int index) {
            this.sourceUrl = sourceUrl;
            this.tempSavePath = tempSavePath;
            this.from = from;
            this.to = to;
            this.index = index;
        }

        public void deleteTempFile() {
            File file = new File(tempSavePath);
            if (file.exists()) {
                boolean result = file.delete();
                System.out.printf("DownloadHelper DeleteTempFile result:%b path:%s\n", result, tempSavePath);
            }
        }

        public int getError() {
            return error;
        }

        public long getFrom() {
            return from;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Returns null when no temp file exists, which combineFiles treats as nothing to copy.
         */
        public FileInputStream getReadStream() throws FileNotFoundException {
            File file = new File(tempSavePath);
            return file.exists() ? new FileInputStream(tempSavePath) : null;
        }

        public int getRetryCount() {
            return retryCount;
        }

        /**
         * Inclusive bounds give a length one more than their difference: 0 to 2,097,151 is 2 MiB.
         */
        public long getSize() {
            return to - from + 1;
        }

        public String getTempSavePath() {
            return tempSavePath;
        }

        public long getTo() {
            return to;
        }

        public String getUrl() {
            return sourceUrl[urlIndexForUnit];
        }

        public boolean isFinish() {
            return finish;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setError(int error) {
            this.error = error;
        }

        public void setFinish(boolean finish) {
            this.finish = finish;
        }

        public void setRetryCount(int retryCount) {
            this.retryCount = retryCount;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        /**
         * Wraps around the list: with 3 URLs the index goes 0, 1, 2, 0.
         */
        public void switchNextUrl() {
            urlIndexForUnit = (++urlIndexForUnit) % sourceUrl.length;
        }
    }

    /**
     * Being an IOException, it is caught ahead of the broader handlers in download and
     * combineFiles so it is reported as HardDiskFull.
     */
    public class HardDiskFullException extends IOException {
    }

    /**
     * Each flag is a distinct power of two so they can be merged into one mask; getTopError
     * reports the largest, so DigestError outranks all others.
     */
    private class ErrorType {
        public static final int DigestError = 64;
        public static final int HardDiskFull = 32;
        public static final int MissingFile = 16;
        public static final int CombineFile = 8;
        public static final int Exception = 4;
        public static final int IOException = 2;
        public static final int NetError = 1;
        public static final int None = 0;
    }
}

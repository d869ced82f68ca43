/*
 * Static entry point for the native side of a downloader. requestDownload validates a JSON
 * request, deletes any file at its destination, reuses or creates a DownloadProxy for that path
 * and returns its uid; startDownLoad, cancelByUid and the size queries then find the proxy by uid.
 * The onStart, onContentLength and onFinish methods take events by uid and forward them to the
 * native callbacks, with onFinish and both cancel methods removing the proxy. Thread count, speed
 * limit and debug logging are process-wide static settings.
 */
package com.mideria.download;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static registry that tracks each request by uid in allProxys and by destination path in
 * proxyMap; both must be updated together, and the native callbacks identify requests by
 * getRelativeCDNFilename.
 */
public class DownloadHelper {
	// onStart callback [String key, long downloadedSize]
	public static native void OnStartCallBack(String key, long totalSize);

	// onContentLength callback [String key, long totalSize]
	public static native void OnContentLengthCallBack(String key, long totalSize);

	// onFinish callback [String key, boolean isSuccess, int errCode]
	public static native void OnFinishCallBack(String key, boolean isSuccess, int errCode);

	/**
	 * Last uid issued; incremented before use inside the synchronized requestDownload, so the
	 * first request gets 1 and -1 stays free to mean an invalid request.
	 */
	private static long UID = 0;

	// 所有请求代理
	private static final List<DownloadProxy> allProxys = new ArrayList<>();

	// path-proxy键值对, string:destPath, proxy:request
	private static final Map<String, DownloadProxy> proxyMap = Collections.synchronizedMap(new HashMap<String, DownloadProxy>());

	private static int maxThreadNum = 12;

	private static long limitSpeed = 1048576L;

	private static boolean debug = false;

	/**
	 * 取消所有下载请求
	 */
	public static void cancelAll() {
		// Each proxy is aborted while the list lock is held, then both collections are emptied, so
		// later uid lookups return null.
		synchronized (allProxys) {
			for (DownloadProxy item : allProxys) {
				if (item == null) continue;
				//终止下载
				item.abort();
			}

			allProxys.clear();
		}
		//移除proxy映射
		proxyMap.clear();
		
		print("DownloadHelper cancelAll\n");
	}

	/**
	 * 取消指定下载请求
	 */
	public static void cancelByUid(long requestUid) {
		// Abort runs before removal and outside the list lock; an unknown uid does nothing.
		final DownloadProxy proxy = getProxyByUid(requestUid);
		if (proxy == null) return;
		//终止下载
		proxy.abort();
		//移除proxy映射
		synchronized (allProxys) {
			boolean result = allProxys.remove(proxy);
			printf("DownloadHelper cancelByUid uid:%d result:%b\n", requestUid, result);
		}
		proxyMap.remove(proxy.getDownloadArg().getDestPath());
	}

	/**
	 * 获取临时文件总大小
	 */
    public static long getDownloadedSizeByPath(String filePath) {
		// Sums the sizes of unit temp files at indices 0 to 999, and an existing file resets
		// errCount. Example: files 0, 1 and 5 exist, so indices 2 to 4 raise errCount to 3, index
		// 5 resets it, and misses at 6 to 15 reach 10 and stop the loop with the three sizes
		// summed.
		long totalSize = 0;

        // 连续10个仍未能读取临时文件时停止了尝试
		int errCount = 0;
		for (int index = 0; index < 1000; index++) {
			//获取临时文件路径
			final String unitFilePath = DownloadProxy.getUnitTempPath(filePath, index);
			try {
				final File file = new File(unitFilePath);
				if (file.exists()) {
					errCount = 0;
					//相加文件大小
					totalSize += file.length();
				}else {
					errCount++;
					if(errCount > 9){
						break;
					}
				}
			} catch (Exception e) {
				errCount++;
				if(errCount > 9){
					break;
				}
			}
		}

		return totalSize;
    }
    
    /**
     * 获取指定下载请求的已下载大小
     */
    public static long getDownloadedSizeByUid(long requestUid) {
        final DownloadProxy proxy = getProxyByUid(requestUid);
        // -1 marks an unknown uid, distinct from 0 bytes received.
        if (proxy == null) return -1;
        return proxy.getTotalReceived();
    }

	public static long getLimitSpeed() {
		return limitSpeed;
	}

	public static int getMaxThreadNum() {
		return maxThreadNum;
	}

	/**
	 * 获取Key标识的代理
	 * @return 可能nil
	 */
	private static DownloadProxy getProxyByKey(String key) {
		if (proxyMap.containsKey(key)) {
			return proxyMap.get(key);
		}
		return null;
	}
    
	/**
	 * 获取uid标识的代理
	 * @return 可能nil
	 */
	public static DownloadProxy getProxyByUid(long uid) {
		// Linear scan under the list lock; uids are unique, so the first match is the only one.
		synchronized (allProxys) {
			for (DownloadProxy item : allProxys) {
				if (item == null) continue;
				if (item.getUid() == uid) {
					return item;
				}
			}
		}
		printf("DownloadHelper getProxyByUid = null uid:%d\n", uid);
		return null;
    }
    
    /**
     * 获取文件大小回调
     */
	public static void onContentLength(long uid, long size) {
		printf("DownloadHelper onContentLength uid:%d size:%d\n", uid, size);

		// Here and in onStart and onFinish, events for a uid no longer registered, such as after a
		// cancel, are dropped without a native callback.
		final DownloadProxy proxy = getProxyByUid(uid);
		if (proxy == null) return;

		printf("DownloadHelper OnContentLengthCallBack uid:%d\n", uid);
		//onContentLength callback
		OnContentLengthCallBack(proxy.getDownloadArg().getRelativeCDNFilename(), size);
    }

    /**
     * 下载结束回调
     */
    public static void onFinish(long uid, boolean success, int error) {
		printf("DownloadHelper onFinish uid:%d success:%b error:%d\n", uid, success, error);

		final DownloadProxy proxy = getProxyByUid(uid);
        if (proxy == null) return;

		printf("DownloadHelper ready removeProxy uid:%d\n", uid);
		//移除proxy映射
		synchronized (allProxys)
		{
			// Removal happens before OnFinishCallBack, so a lookup by this uid during or after the
			// callback finds nothing.
			boolean result = allProxys.remove(proxy);
			printf("DownloadHelper removeProxy uid:%d result:%b\n", uid, result);
		}
		proxyMap.remove(proxy.getDownloadArg().getDestPath());
		
		printf("DownloadHelper OnFinishCallBack uid:%d\n", uid);
		//onFinish callback
		OnFinishCallBack(proxy.getDownloadArg().getRelativeCDNFilename(), success, error);
	}

    /**
     * 开始下载,获取已下载大小
     */
    public static void onStart(long uid, long downloadedSize) {
    	printf("DownloadHelper onStart uid:%d downloadedSize:%d\n", uid, downloadedSize);

    	final DownloadProxy proxy = getProxyByUid(uid);
        if (proxy == null) return;

        printf("DownloadHelper OnStartCallBack uid:%d\n", uid);
        //onStart callback
        OnStartCallBack(proxy.getDownloadArg().getRelativeCDNFilename(), downloadedSize);
	}

    private static void print(String content) {
    	if (debug) {
    		System.out.print(content);
		}
    }

	private static void printf(String format, Object... args) {
		if (debug) {
			System.out.printf(format, args);
		}
	}

	/**
	 * 添加下载请求
	 */
	public static synchronized long requestDownload(String parameters) {
		// An invalid request returns -1 without touching the file system.
		final DownloadArg arg = new DownloadArg(parameters);
		if (!arg.isValid()) {
			return -1;
		}

		// The destination is deleted even when a proxy for that path already exists.
		final File destFile = new File(arg.getDestPath());
		if (destFile.exists()) {
			boolean result = destFile.delete();
			printf("DownloadHelper delete result:%b path:%s\n", result, arg.getDestPath());
		}

		final String key = arg.getDestPath();
		//proxy
		DownloadProxy proxy = getProxyByKey(key);
		// A repeat request for the same path returns the existing uid; the new DownloadArg is
		// dropped, so the older arguments stay in effect.
		if (proxy != null) {
			printf("DownloadHelper has proxy uid:%d path:%s\n", proxy.getUid(), arg.getDestPath());
		}else {
			UID++;
			proxy = new DownloadProxy(UID, arg);
			proxyMap.put(key, proxy);

			synchronized (allProxys) {
				allProxys.add(proxy);
			}
			printf("DownloadHelper createProxy uid:%d path:%s\n", proxy.getUid(),
					arg.getDestPath());
		}

		return proxy.getUid();
	}

	public static void setDebug(boolean bEnable) {
		debug = bEnable;
	}

	public static void setLimitSpeed(long limitSpeed) {
		DownloadHelper.limitSpeed = limitSpeed;
	}

	public static void setMaxThreadNum(int count) {
		maxThreadNum = count;
	}

    /**
     * 启动下载请求
     */
    public static void startDownLoad(long requestUid) {
        final DownloadProxy proxy = getProxyByUid(requestUid);
        
        // Unknown uids are ignored silently.
        if (proxy == null) return;
        
        proxy.startDownLoad();
    }
}

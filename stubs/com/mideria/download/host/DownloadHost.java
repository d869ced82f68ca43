package com.mideria.download.host;

import com.mideria.download.DownloadHelper;

import java.io.File;

/**
 * Host example: does the game engine's part of a download. It loads the engine's native
 * callbacks (stubs/jni, built into target/native), passes the JSON request given on the command
 * line to requestDownload, starts it and returns when it has finished.
 */
public class DownloadHost {
	private static native void awaitFinish();

	public static void main(String[] args) {
		System.load(new File(System.getProperty("download.native", "target/native/libdownloadhost.so")).getAbsolutePath());
		long uid = DownloadHelper.requestDownload(args[0]);
		if (uid < 0) {
			System.out.println("invalid request");
			System.exit(1);
		}
		DownloadHelper.startDownLoad(uid);
		awaitFinish();
		System.exit(0);
	}
}

/*
 * Downloads one URL to a local file on a new background thread and reports progress and the final
 * result to FileLoaderCallback on the main thread. load() sets connected and starts the thread.
 * disConnect() clears connected, so the copy loop stops after its current read and the result is
 * reported as false. Each posted runnable reads the callback field only when it runs, so
 * setFileLoaderCallback also redirects updates that are already queued.
 */
package com.app.dajiayiguan;

import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 后台下载文件到localPath，进度与结果在主线程回调 */
public class PBAsyncFileLoader {

	/**
	 * Last percentage passed to notifyPercent; the download thread compares against it so that
	 * only changes are posted.
	 */
	public int percent = 0;

	private String url;
	private String localPath;
	private FileLoaderCallback callback;
	/**
	 * volatile because disConnect is called from a different thread than the one running the copy
	 * loop that reads this flag.
	 */
	private volatile boolean connected = false;
	/**
	 * Bound to the main looper, so both callbacks run on the UI thread whichever thread called
	 * load().
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public PBAsyncFileLoader(String url, String localPath, FileLoaderCallback callback) {
		this.url = url;
		this.localPath = localPath;
		this.callback = callback;
	}

	public void setFileLoaderCallback(FileLoaderCallback callback) {
		this.callback = callback;
	}

	public void disConnect() {
		connected = false;
	}

	public void load() {
		connected = true;
		new Thread() {
			public void run() {
				boolean success = false;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.connect();
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						int total = conn.getContentLength();
						InputStream is = conn.getInputStream();
						FileOutputStream fos = new FileOutputStream(localPath);
						byte[] buffer = new byte[4096];
						int count;
						long loaded = 0;
						// The flag is tested before each read, so a stop takes effect between
						// 4096-byte chunks rather than in the middle of a blocking read.
						while (connected && (count = is.read(buffer)) != -1) {
							fos.write(buffer, 0, count);
							loaded += count;
							// Posts only when the whole percentage changes. With total 10000, a
							// first read of 4096 gives 40 and a second read to 8192 gives 81. When
							// the length is unknown (-1) or zero, progress is skipped but the file
							// still downloads.
							if (total > 0 && (int) (loaded * 100 / total) != percent) {
								notifyPercent((int) (loaded * 100 / total));
							}
						}
						fos.close();
						is.close();
						// A stopped download leaves success false even though both streams were
						// closed normally.
						success = connected;
					}
					conn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
				final boolean result = success;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.fileLoaded(PBAsyncFileLoader.this, result);
						}
					}
				});
			}
		}.start();
	}

	private void notifyPercent(final int value) {
		percent = value;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.fileLoadingPercent(PBAsyncFileLoader.this, value);
				}
			}
		});
	}
}

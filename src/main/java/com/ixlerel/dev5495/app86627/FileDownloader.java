/*
 * Runs download requests one at a time on the IntentService worker thread and reports each stage
 * as a local broadcast that carries the request's own extras. Each request intent names a source
 * URL and a local target. onHandleIntent stores currentUri and currentTimestamp. downloadFile then
 * resolves the target, holds a Wi-Fi lock and saves the body through a DownloadProgressReporter. A
 * completed or cancelled broadcast follows. Cancel intents are handled in onStartCommand on the
 * main thread; they set the shared volatile flags that the worker and the reporter read.
 */
package com.ixlerel.dev5495.app86627;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous file downloading
 * requests in a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

	/**
	 * Volatile because it is written on the main thread by onStartCommand and onDestroy and read
	 * on the worker thread once each download returns; nothing here sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Set by onHandleIntent for the request being handled; onStartCommand compares a cancel
	 * against it to decide whether the cancel applies.
	 */
	private volatile String currentUri;
	private volatile long currentTimestamp;

	LocalBroadcastManager broadcastManager;

	/**
	 * Reporter of the latest download; setting its flag makes its next reportProgress return true.
	 */
	DownloadProgressReporter progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags the running download as cancelled before the worker thread is shut down.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals("com.ixlerel.dev5495.app86627.FileDownloader.action.CANCEL")) {
				final String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.FROM_URI");
				long timestamp = intent.getLongExtra("com.ixlerel.dev5495.app86627.extra.TIMESTAMP", 0);
				// A cancel is stale only when both stamps are nonzero and the cancel's is older: a
				// cancel stamped 100 against a request stamped 200 is ignored, and a zero on
				// either side always passes.
				boolean timestampValid = !(timestamp != 0 && currentTimestamp != 0 && timestamp < currentTimestamp);
				// A cancel without a URI stops whatever is running; otherwise it must name the
				// current URI exactly and not be stale, so an empty URI never matches.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && timestampValid)) {
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					// currentUri may still be null here if no request has been handled yet.
					broadcastCancelled(currentUri, intent);
					stopSelf();
				}
				// A cancel is not queued as a download: onHandleIntent would report it as an error.
				return START_NOT_STICKY;
			}
		}
		// Download requests go to the IntentService queue and reach onHandleIntent in arrival
		// order.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		currentUri = intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.FROM_URI");
		currentTimestamp = intent.getLongExtra("com.ixlerel.dev5495.app86627.extra.TIMESTAMP", 0);
		String toLocalPath = intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev5495.app86627.extra.UNACCEPTABLE_MIME_TYPES");
		// Missing OVERWRITE means true, so an existing target is replaced unless the sender opts
		// out.
		boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev5495.app86627.extra.OVERWRITE", true);

		// The null URL, if that is what is missing, is sent as FROM_URI in the error broadcast.
		if (currentUri == null || toLocalPath == null) {
			broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		// A null result means downloadFile has already broadcast an error, so nothing more is sent
		// unless cancelled is set.
		File dstFile = downloadFile(currentUri, toLocalPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

		// Checked after the download returns, so a cancelled request gets a cancelled broadcast
		// even if the file was written, and never a completed one.
		if (cancelled) {
			broadcastCancelled(currentUri, intent);
			return;
		}

		if (dstFile != null) {
			broadcastCompleted(currentUri, dstFile.getAbsolutePath(), intent);
		}
	}

	private File downloadFile(String fromUrl, String toPath, String acceptHeader,
							  Collection<String> unacceptableMimeTypes, boolean overwrite, Intent broadcastExtras) {
		if (fromUrl == null || toPath == null) {
			return null;
		}
		// outputFile can throw IllegalArgumentException for a directory with no guessable name; it
		// is not caught in this method.
		final File dstFile = outputFile(toPath, fromUrl);
		// With overwrite off, an existing target counts as done at once: no Wi-Fi lock, no network
		// and no downloading broadcast, yet the caller still reports it completed.
		if (!overwrite && dstFile.exists()) {
			return dstFile;
		}

		final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		final WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");

		try {
			if (wifiLock != null) {
				// Not reference counted, so the single release in finally frees the lock.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			final String toLocalPath = dstFile.getAbsolutePath();
			broadcastDownloading(fromUrl, toLocalPath, broadcastExtras);

			// The reporter gets a copy of the request intent, so each progress broadcast carries
			// the request's extras.
			this.progressListener = new DownloadProgressReporter(fromUrl, new Intent(broadcastExtras));

			if (fromUrl == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			HttpURLConnection connection = DownloadUtils.openConnection(fromUrl, acceptHeader, null, 30000, 60000);
			// A null connection skips saving but still returns dstFile, which the caller then
			// reports as completed.
			if (connection != null) {
				if (unacceptableMimeTypes != null && DownloadUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
					connection.disconnect();
					// Thrown so the IOException handler below sends the error broadcast and the
					// method returns null.
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				DownloadUtils.saveToFile(connection, dstFile, progressListener);
			}
			return dstFile;
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUrl, e.getMessage(), broadcastExtras);
		} finally {
			// Runs on every exit, including the error path and uncaught exceptions.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		return null;
	}

	private void broadcastCancelled(String fromUrl, Intent broadcastExtras) {
		Intent progressIntent = new Intent();
		progressIntent.setAction("com.ixlerel.dev5495.app86627.FileDownloader.broadcast.CANCELLED");
		progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (broadcastExtras != null) {
			progressIntent.putExtras(broadcastExtras.getExtras());
		}
		// Put after the copied extras, so this value replaces any FROM_URI from the request.
		progressIntent.putExtra("com.ixlerel.dev5495.app86627.extra.FROM_URI", fromUrl);
		broadcastManager.sendBroadcast(progressIntent);
	}

	private void broadcastError(String fromUrl, String error, Intent broadcastExtras) {
		Intent progressIntent = new Intent();
		progressIntent.setAction("com.ixlerel.dev5495.app86627.FileDownloader.broadcast.ERROR");
		progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (broadcastExtras != null) {
			progressIntent.putExtras(broadcastExtras.getExtras());
		}
		progressIntent.putExtra("com.ixlerel.dev5495.app86627.extra.FROM_URI", fromUrl);
		// The message comes from the caller and may be null, as with an exception that has no
		// message.
		progressIntent.putExtra("com.ixlerel.dev5495.app86627.extra.ERROR_MESSAGE", error);
		broadcastManager.sendBroadcast(progressIntent);
	}

	private File outputFile(String toPath, String fromUrl) {
		final File dstFile = new File(toPath);
		// A directory target gets a file name guessed from the source URL and throws if none can
		// be found.
		if (dstFile.isDirectory()) {
			String fileName = URLUtil.guessFileName(fromUrl, null, null);
			if (fileName != null) {
				return new File(dstFile, fileName);
			}
			throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
		}
		// A path that is not a directory, whether or not it exists, is used as given.
		return dstFile;
	}

	/**
	 * Receives progress for one request from DownloadUtils.saveToFile and forwards it as PROGRESS
	 * broadcasts until its flag is set.
	 */
	final class DownloadProgressReporter implements DownloadUtils.ProgressListener {
		private String fromUri;
		private Intent sourceIntent;
		private long totalBytes;
		volatile boolean cancelled;

		DownloadProgressReporter(String fromUri, Intent sourceIntent) {
			this.fromUri = fromUri;
			this.sourceIntent = sourceIntent;
		}

		// 5% of the total size, but at least 2 MiB
		@Override
		public final int getBufferSize() {
			// For 100 MiB, 5% is 5 MiB. For 10 MiB it is 0.5 MiB, so 2 MiB is used, which is also
			// the value when the total is unknown (0). The int cast caps very large totals at
			// Integer.MAX_VALUE.
			return Math.max((int) (totalBytes * 0.05), 2097152);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@SuppressWarnings("BooleanMethodIsAlwaysInverted")
		@Override
		public final boolean reportProgress(long progressBytes) {
			if (!cancelled) {
				FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, sourceIntent);
			}
			// Returns true once cancelled, and no further progress broadcasts are sent after that.
			return cancelled;
		}

	}

	private void broadcastProgress(String fromUrl, long progressBytes, long totalBytes, Intent broadcastExtras) {
		Intent progressIntent = new Intent();
		progressIntent.setAction("com.ixlerel.dev5495.app86627.FileDownloader.broadcast.PROGRESS");
		progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (broadcastExtras != null) {
			progressIntent.putExtras(broadcastExtras.getExtras());
		}
		progressIntent.putExtra("com.ixlerel.dev5495.app86627.extra.FROM_URI", fromUrl);
		progressIntent.putExtra("com.ixlerel.dev5495.app86627.extra.PROGRESS_BYTES", progressBytes);
		// The total is whatever setTotalBytes last stored, 0 if it was never called.
		progressIntent.putExtra("com.ixlerel.dev5495.app86627.extra.TOTAL_BYTES", totalBytes);

		broadcastManager.sendBroadcast(progressIntent);
	}

	private void broadcastDownloading(String fromUrl, String toPath, Intent broadcastExtras) {
		Intent downloadingIntent = new Intent();
		downloadingIntent.setAction("com.ixlerel.dev5495.app86627.FileDownloader.broadcast.DOWNLOADING");
		downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (broadcastExtras != null) {
			downloadingIntent.putExtras(broadcastExtras.getExtras());
		}
		downloadingIntent.putExtra("com.ixlerel.dev5495.app86627.extra.FROM_URI", fromUrl);
		downloadingIntent.putExtra("com.ixlerel.dev5495.app86627.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(downloadingIntent);
	}

	private void broadcastCompleted(String fromUrl, String toPath, Intent broadcastExtras) {
		Intent doneIntent = new Intent();
		doneIntent.setAction("com.ixlerel.dev5495.app86627.FileDownloader.broadcast.DOWNLOADED");
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (broadcastExtras != null) {
			doneIntent.putExtras(broadcastExtras.getExtras());
		}
		doneIntent.putExtra("com.ixlerel.dev5495.app86627.extra.FROM_URI", fromUrl);
		doneIntent.putExtra("com.ixlerel.dev5495.app86627.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(doneIntent);
	}
}

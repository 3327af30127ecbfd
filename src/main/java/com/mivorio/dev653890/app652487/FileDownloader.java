/*
 * Downloads one queued request at a time on the IntentService worker thread, reporting each step
 * as a local broadcast that carries the request's own extras. onStartCommand runs on the main
 * thread and handles CANCEL requests. A cancel either flags the running download through the
 * shared volatile fields and the listener, or is stored in cancelledUris for a download still in
 * the queue. onHandleIntent reads the request, skips it if a stored cancel applies, and calls
 * downloadFile. downloadFile holds a Wi-Fi lock while FileFetcher transfers the data.
 * DownloadProgressListener sends PROGRESS broadcasts and tells the fetcher to stop once cancelled.
 */
package com.mivorio.dev653890.app652487;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {
	/**
	 * Set in onCreate; every broadcast, including those from the listener, goes through it.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	volatile DownloadProgressListener listener;
	private volatile long requestTimestamp;
	private volatile boolean cancelled;
	private volatile String fromUri;
	// Cancels of queued downloads, by FROM_URI, with their timestamps.
	private final Map<String, Long> cancelledUris = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target file on success, or at once if it exists and overwrite is false (no
	 * DOWNLOADING broadcast then). Returns null for null arguments, or after an IOException once
	 * ERROR has been sent. Throws IllegalArgumentException when no file name can be guessed.
	 */
	private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent originalIntent) {

		if (fromUri == null || toPath == null)
			return null;

		File toFile = new File(toPath);
		// A directory target gets a name guessed from the URI, so a URI ending in /b.pdf lands in
		// that directory as b.pdf.
		if (toFile.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			toFile = new File(toFile, filename);
		}

		if (!overwrite && toFile.exists()) {
			return toFile;
		}

		WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		boolean fetchCompleted = false;

		try {
			if (wifiLock != null) {
				// Not reference counted, so the single release in finally undoes the acquire.
				wifiLock.setReferenceCounted(false);
				try {
					// If acquire is unsupported the download goes on without the lock.
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			String localPath = toFile.getAbsolutePath();
			final Intent intent = new Intent();
			intent.setAction("com.mivorio.dev653890.app652487.FileDownloader.broadcast.DOWNLOADING");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			if (originalIntent != null) {
				intent.putExtras(originalIntent.getExtras());
			}
			intent.putExtra("com.mivorio.dev653890.app652487.extra.FROM_URI", fromUri);
			intent.putExtra("com.mivorio.dev653890.app652487.extra.TO_PATH", localPath);
			broadcastManager.sendBroadcast(intent);
			listener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
			// A cancel that came before this listener existed set only the service's flag.
			if (cancelled) {
				listener.cancelled = true;
			}
			FileFetcher.fetch(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);
			fetchCompleted = true;
		} catch (IOException e) {
			e.printStackTrace();
			sendError(fromUri, e.getMessage(), originalIntent);
		} finally {
			// isHeld guards the case where acquire threw or was never reached.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		// fetchCompleted is true whenever fetch returned without an IOException, which can include
		// a cancelled transfer; onHandleIntent checks the flag afterwards.
		return fetchCompleted ? toFile : null;
	}

	/**
	 * A cancel older than the request does not apply to it. A zero timestamp on either side means
	 * unstamped and never blocks a match.
	 */
	private static boolean cancelApplies(long cancelTimestamp, long requestTimestamp) {
		// Example: a cancel stamped 200 against a request stamped 100 applies; a cancel stamped
		// 100 against a request stamped 200 does not; either stamp being 0 applies.
		return cancelTimestamp == 0 || requestTimestamp == 0 || cancelTimestamp >= requestTimestamp;
	}

	private void sendCancelled(String fromUri, Intent originalIntent) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev653890.app652487.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev653890.app652487.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendError(String fromUri, String message, Intent originalIntent) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev653890.app652487.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev653890.app652487.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev653890.app652487.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Makes the running transfer stop at its next progress callback and keeps onHandleIntent
		// from sending DOWNLOADED.
		cancelled = true;
		if (listener != null) {
			listener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService queues every started intent here too; CANCEL was handled in onStartCommand
		// and is no download.
		if ("com.mivorio.dev653890.app652487.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		// The same instance handles successive intents, so a cancel of the previous download must
		// not carry over.
		cancelled = false;
		fromUri = intent.getStringExtra("com.mivorio.dev653890.app652487.extra.FROM_URI");
		requestTimestamp = intent.getLongExtra("com.mivorio.dev653890.app652487.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.mivorio.dev653890.app652487.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev653890.app652487.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev653890.app652487.extra.UNACCEPTABLE_MIME_TYPES");
		// Without the extra an existing file is downloaded again.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev653890.app652487.extra.OVERWRITE", true);

		if (fromUri == null || toPath == null) {
			sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		// A queued download cancelled no earlier than it was requested is skipped.
		Long cancelStamp = cancelledUris.remove(fromUri);
		// remove consumes the entry either way, so a stored cancel affects at most one request for
		// that URI and a stale one is discarded.
		if (cancelStamp != null && cancelApplies(cancelStamp, requestTimestamp)) {
			sendCancelled(fromUri, intent);
			return;
		}

		final File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

		// Checked before the success branch so a cancelled download reports no DOWNLOADED;
		// onStartCommand has reported its CANCELLED already.
		if (cancelled) {
			// Also reached after onDestroy, in which case no CANCELLED is sent.
			return;
		}

		// A null file here means downloadFile has already sent ERROR.
		if (file != null) {
			String localPath = file.getAbsolutePath();
			final Intent returnIntent = new Intent();
			returnIntent.setAction("com.mivorio.dev653890.app652487.FileDownloader.broadcast.DOWNLOADED");
			returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				returnIntent.putExtras(intent.getExtras());
			}
			returnIntent.putExtra("com.mivorio.dev653890.app652487.extra.FROM_URI", fromUri);
			returnIntent.putExtra("com.mivorio.dev653890.app652487.extra.TO_PATH", localPath);
			broadcastManager.sendBroadcast(returnIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker may be downloading, so it reads fromUri,
		// requestTimestamp and listener as the worker last wrote them.
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.mivorio.dev653890.app652487.FileDownloader.action.CANCEL")) {
					String fromUri = intent.getStringExtra("com.mivorio.dev653890.app652487.extra.FROM_URI");
					long timestamp = intent.getLongExtra("com.mivorio.dev653890.app652487.extra.TIMESTAMP", 0);
					// a cancel request older than the running download does not apply to it
					boolean stampsMatch = cancelApplies(timestamp, requestTimestamp);
					// A null URI cancels the running download unconditionally. A non-empty URI
					// equal to the running one cancels it if the stamps allow. Any other non-empty
					// URI is remembered for the queue, and an empty one is ignored.
					if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && stampsMatch)) {
						cancelled = true;
						if (listener != null) {
							listener.cancelled = true;
						}
						sendCancelled(this.fromUri, intent);
					} else if (fromUri.length() > 0) {
						// A later cancel for the same URI replaces the earlier stamp.
						cancelledUris.put(fromUri, timestamp);
					}
				}
			}
		}

		// The superclass queues this intent for onHandleIntent, CANCEL ones included.
		return super.onStartCommand(intent, flags, startId);
	}

	private final class DownloadProgressListener implements FileFetcher.TransferListener {
		private String fromUri;
		private long totalBytes;
		private Intent originalIntent;
		volatile boolean cancelled;

		DownloadProgressListener(final String fromUri, final Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getBufferSize() {
			// At least 2 MiB, or 5% of the total when that is larger. A 100 MiB file gives 5 MiB,
			// and a 10 MiB file gives 2 MiB. Before setTotalBytes runs, totalBytes is 0, so the
			// result is 2 MiB.
			return Math.max((int)(0.05 * totalBytes), 2 * 1024 * 1024);
		}

		// returns true when the transfer should stop
		@Override
		public final boolean onProgress(final long transferredBytes) {
			if (!cancelled) {
				final Intent intent = new Intent();
				intent.setAction("com.mivorio.dev653890.app652487.FileDownloader.broadcast.PROGRESS");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null) {
					intent.putExtras(originalIntent.getExtras());
				}
				intent.putExtra("com.mivorio.dev653890.app652487.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev653890.app652487.extra.PROGRESS_BYTES", transferredBytes);
				intent.putExtra("com.mivorio.dev653890.app652487.extra.TOTAL_BYTES", totalBytes);
				FileDownloader.this.broadcastManager.sendBroadcast(intent);
			}
			// Once cancelled, no further PROGRESS is broadcast and the fetcher is told to stop.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(final long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}
}

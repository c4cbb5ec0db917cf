/*
 * Runs as a started, unbound service: each start intent either launches a download for its
 * FROM_URI or, with the CANCEL action, cancels the one running. The downloads map keys each task
 * by URI, so a second start for a URI that is already downloading is ignored, and the service
 * stops itself once the map is empty. Progress and outcome leave as broadcasts whose action is the
 * broadcast prefix plus the result name, carrying the URI, target path, autoplay flag and error
 * text.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Downloads FROM_URI to TO_PATH, one worker task per URI, and reports DOWNLOADING, DOWNLOADED,
 * CANCELLED or ERROR. A response whose MIME type is in UNACCEPTABLE_MIME_TYPES is refused. The
 * CANCEL action stops the URI's download; a stopped or failed download leaves no file.
 */
public class FileDownloader extends Service {
	/**
	 * Touched only on the main thread: from onStartCommand, and from finish(), which runs in
	 * onPostExecute or onCancelled.
	 */
	private final HashMap<String, Download> downloads = new HashMap<>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String from = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI");
		Download download = downloads.get(from);
		if ("com.Bravenix.Poppy.Mercury.Offline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			if (download != null) {
				// cancel(false) does not interrupt the worker; the copy loop sees isCancelled()
				// before its next read, and onCancelled then deletes the partial file.
				download.cancel(false);
			}
		} else if (download == null) {
			download = new Download(intent);
			downloads.put(from, download);
			download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		// The system does not restart the service after killing it, so downloads do not resume on
		// their own.
		return START_NOT_STICKY;
	}

	final class Download extends AsyncTask<Void, Void, Boolean> {
		final String from;
		final String toPath;
		final String accept;
		final boolean autoplay;
		final ArrayList<String> refusedTypes;
		/**
		 * Written on the worker thread and read by broadcast() on the main thread after the task
		 * ends; it stays null unless a failure set it.
		 */
		String error;

		Download(Intent intent) {
			from = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI");
			toPath = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.TO_PATH");
			accept = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.ACCEPT_HEADER");
			autoplay = intent.getBooleanExtra("com.Bravenix.Poppy.Mercury.Offline.extra.AUTOPLAY", false);
			refusedTypes = intent.getStringArrayListExtra("com.Bravenix.Poppy.Mercury.Offline.extra.UNACCEPTABLE_MIME_TYPES");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection)new URL(from).openConnection();
				connection.setRequestProperty("Accept", accept);
				InputStream in = connection.getInputStream();
				String type = connection.getContentType();
				// Only the media type before any parameters counts: "audio/mpeg; charset=x" is
				// checked as "audio/mpeg". The refusal comes before the output file is opened, so
				// nothing is written.
				if (type != null && refusedTypes.contains(type.split(";")[0].trim())) {
					error = "Unacceptable MIME type: " + type;
					return false;
				}
				// Sends a single DOWNLOADING broadcast, once the response has been accepted and
				// before any byte is written.
				publishProgress();
				OutputStream out = new FileOutputStream(toPath);
				try {
					byte[] buffer = new byte[8192];
					int count;
					while (!isCancelled() && (count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
				}
				// If the task was cancelled mid-copy, AsyncTask calls onCancelled with this result
				// instead of onPostExecute.
				return true;
			} catch (IOException e) {
				error = e.toString();
				new File(toPath).delete();
				return false;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			broadcast("DOWNLOADING");
		}

		@Override
		protected void onPostExecute(Boolean downloaded) {
			finish(downloaded ? "DOWNLOADED" : "ERROR");
		}

		@Override
		protected void onCancelled(Boolean downloaded) {
			new File(toPath).delete();
			finish("CANCELLED");
		}

		private void finish(String action) {
			downloads.remove(from);
			broadcast(action);
			if (downloads.isEmpty()) {
				stopSelf();
			}
		}

		private void broadcast(String action) {
			Intent intent = new Intent("com.Bravenix.Poppy.Mercury.Offline.FileDownloader.broadcast." + action);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FROM_URI", from);
			intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.TO_PATH", toPath);
			intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.AUTOPLAY", autoplay);
			intent.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.ERROR_MESSAGE", error);
			sendBroadcast(intent);
		}
	}
}

/*
 * doInBackground runs on the AsyncTask worker thread: it derives the status URL from the stream
 * URL, reads a capped body and splits it into seven fields. Whatever it returns goes to
 * TrackInfoTask.onPostExecute, which hands it to the listener on the main thread.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's station info from its SHOUTcast server: the status page /7.html on the
 * stream's host, whose body is
 * "<html><body>CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>"
 * (the song title may itself hold commas). When the page can't be read the listener's onError gets
 * the body and -1 (HTTP or I/O failure, body null) or -3 (a body of another form), then onResult
 * gets AudioInfoResult.empty().
 */
class TrackInfoFromUrlTask extends TrackInfoTask<String> {
	/** Receives the result on the main thread; onError comes first, on the task's thread. */
	public interface ProgressListener {
		void onResult(AudioInfoResult result);

		default void onError(String response, int code) {
		}
	}

	TrackInfoFromUrlTask(ProgressListener listener) {
		super(listener);
	}

	@Override
	protected Object doInBackground(String... params) {
		String body;
		try {
			URL stream = new URL(params[0]);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
					stream.getPort(), "/7.html").openConnection();
			// SHOUTcast serves the page only to browsers; other clients get the stream itself.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				// The size check runs only after each read, so the body can overshoot: 8191 bytes
				// held plus a full 1024-byte read gives 9215.
				for (int n; (n = in.read(buffer)) != -1 && out.size() < 8192; ) {
					out.write(buffer, 0, n);
				}
				in.close();
				// ISO-8859-1 maps every byte to one char, so any body decodes without error.
				body = out.toString("ISO-8859-1");
			} finally {
				connection.disconnect();
			}
		} catch (IOException | RuntimeException e) {
			progressListener.onError(null, -1);
			return AudioInfoResult.empty();
		}
		String lower = body.toLowerCase();
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>", start);
		String[] values = start < 0 || end < 0 ? new String[0]
				: body.substring(start + 6, end).trim().split(",", 7);
		try {
			if (values.length == 7) {
				AudioInfoResult result = new AudioInfoResult(values[6]);
				result.currentListeners = Integer.parseInt(values[0].trim());
				result.online = Integer.parseInt(values[1].trim());
				result.peakListeners = Integer.parseInt(values[2].trim());
				result.maxListeners = Integer.parseInt(values[3].trim());
				result.uniqueListeners = Integer.parseInt(values[4].trim());
				result.bitrate = Integer.parseInt(values[5].trim());
				return result;
			}
		} catch (NumberFormatException ignored) {
		}
		progressListener.onError(body, -3);
		return AudioInfoResult.empty();
	}
}

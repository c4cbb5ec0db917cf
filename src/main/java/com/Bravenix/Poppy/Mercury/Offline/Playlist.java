/*
 * Holds one screen's tracks, the index of the current track and the repeat and shuffle modes, and
 * walks the tracks with next() and previous(). The tracks stay in list order; under SHUFFLE, a
 * separate random permutation of their indexes gives the play order, and position() and track()
 * translate between the two orders. PlaylistExpander builds a Playlist from parallel resource
 * arrays, expanding M3U entries, and PlaylistLoader writes one as JSON into the app's private
 * files and reads it back.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one screen, the current one and the play modes. A screen builds it with a
 * PlaylistExpander, its playlist manager expands, saves and loads it. It never travels in an Intent:
 * it is handed over through the manager's static current playlist.
 */
public class Playlist {

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/** Why next() moves on: the user asked (MANUAL) or the track played to its end (TRACK_ENDED). */
	public enum AdvanceReason {
		MANUAL, TRACK_ENDED
	}

	public enum PlaylistOrigin {
		AUTOMATIC
	}

	/**
	 * The application context, kept from the last caller that passed one. The manager side of the
	 * expander gets no context, yet needs the app's assets to read an M3U file in the folder; the
	 * screen that asks for EXPAND has built its playlist (a PlaylistExpander(Context)) before.
	 */
	private static Context appContext;

	public String id;
	/** Asset folder: an asset track opens at folder + "/" + uri. */
	public String folder;
	public String title;
	public String description;
	public String artwork;
	public String author;
	public String genre;
	/** Class name of the screen that built this playlist. */
	public String ownerClassName;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

	/**
	 * This is the list that was passed in, not a copy; the expander and the loader each hand over
	 * a list of their own.
	 */
	private final List<AudioItem> items;
	/** The play order under SHUFFLE: indexes into items, which stay in the list's order. */
	private final List<Integer> order = new ArrayList<>();
	/**
	 * It is -1 when the list is empty. setCurrentIndex does no range check, so getItem and
	 * getCurrentItem answer null for any index outside 0..size()-1.
	 */
	private int currentIndex;

	private Playlist(List<AudioItem> items) {
		this.items = items;
		currentIndex = items.isEmpty() ? -1 : 0;
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		// The permutation is made at once, even under SEQUENTIAL, so a later switch to SHUFFLE
		// already has an order; three tracks might get, for example, order [2, 0, 1].
		Collections.shuffle(order);
	}

	private static void remember(Context context) {
		// Holding the application context rather than the one passed in keeps no screen alive
		// after it is gone.
		appContext = context.getApplicationContext();
	}

	/** True when any of the screen's track types is "playlist", a file that EXPAND replaces by its tracks. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		remember(context);
		for (String type : context.getResources().getStringArray(typesRes)) {
			if (AudioItem.TrackType.PLAYLIST.name().equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}

	/** Called before the playlists are compared; the comparisons keep no cache, so there is nothing to reset. */
	public static void prepare() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		return indexOf(items, item);
	}

	private static int indexOf(List<AudioItem> items, AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Where the current track stands in the play order: the shuffled one under SHUFFLE, else the list's. */
	private int position() {
		// Under SHUFFLE with currentIndex -1, indexOf gives -1, so next() moves to position 0, the
		// first track of the shuffled order.
		return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
	}

	/** The index of the track at that place of the play order. */
	private int track(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
	}

	/**
	 * Moves to the next track of the play order. ONE_TRACK stays on a track that ended by itself;
	 * ALL_TRACKS wraps from the last track to the first; otherwise the last track stays current.
	 */
	public void next(AdvanceReason reason) {
		// The MANUAL check lets the user skip away from a repeating track, and the index check
		// lets a playlist with no valid current track still advance.
		if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && isValidIndex(currentIndex)) {
			return;
		}
		int position = position();
		if (position + 1 < items.size()) {
			// With order [2, 0, 1] and currentIndex 0, the position is 1 and the next track is
			// order[2] = 1; from track 1 (position 2), only ALL_TRACKS goes on, to order[0] = 2.
			currentIndex = track(position + 1);
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = track(0);
		}
	}

	/** Moves to the previous track of the play order; ALL_TRACKS wraps from the first to the last, otherwise the first stays current. */
	public void previous() {
		int position = position();
		if (position > 0) {
			currentIndex = track(position - 1);
		} else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			currentIndex = track(items.size() - 1);
		} else if (!items.isEmpty()) {
			// At position 0 the first track stays current; at -1 (no current track) the first
			// track of the play order becomes current.
			currentIndex = track(0);
		}
	}

	/** Makes a new random play order; the tracks keep the list's order and the current track stays current. */
	public void shuffle() {
		// Only the order changes, so currentIndex still names the same track, but its position in
		// the play order, and so what next() gives, is new.
		Collections.shuffle(order);
	}

	/** True when other holds this very instance. */
	public boolean matches(Object other) {
		return this == other;
	}

	/** True when other holds the same tracks of the same folder, in any order. */
	public boolean isSamePlaylist(Playlist other) {
		if (other == null || other.size() != size() || !TextUtils.equals(folder, other.folder)) {
			return false;
		}
		// Each track that is found is removed from the copy, so duplicates must match in number:
		// [A, A, B] against [A, B, B] fails at the second A.
		List<AudioItem> rest = new ArrayList<>(other.items);
		for (AudioItem item : items) {
			int i = indexOf(rest, item);
			if (i < 0) {
				return false;
			}
			rest.remove(i);
		}
		return true;
	}

	/** True when other holds the same tracks of the same folder in the same play order. */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size() || !TextUtils.equals(folder, other.folder)) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			// Each side follows its own shuffle mode, so a SHUFFLE playlist and a SEQUENTIAL one
			// match when the shuffled order equals the other's list order.
			if (!items.get(track(i)).isSameTrack(other.items.get(other.track(i)))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a playlist. A screen uses PlaylistExpander(Context) with fromResources; a playlist
	 * manager uses PlaylistExpander(id, title) with expand. Each "playlist" entry is replaced by the
	 * tracks its M3U file lists: an asset in the folder (the id), or an http(s) URL.
	 */
	public static class PlaylistExpander {
		public String id;
		public String title;
		public String description;
		public String artwork;
		public String author;
		public String genre;
		public String ownerClassName;
		public PlaylistOrigin origin;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * It is volatile because cancel() may be called from another thread while expand() runs;
		 * the loops read isCancelled() at each entry and at each M3U line.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public PlaylistExpander(Context context) {
			remember(context);
		}

		/**
		 * This constructor takes no context, and the id doubles as the asset folder, so reading an
		 * asset M3U relies on appContext left by an earlier caller.
		 */
		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			remember(context);
			Resources res = context.getResources();
			return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes), res.getStringArray(descriptionsRes),
					res.getStringArray(typesRes));
		}

		/** Adds the tracks of the four parallel arrays, each "playlist" entry replaced by the tracks it lists. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Items are appended and never cleared, so calling expand twice adds the tracks again.
			state = PlaylistLoader.LoaderState.RUNNING;
			try {
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					// Locale.US keeps the upper-casing independent of the device language, so
					// "playlist" always becomes PLAYLIST; a type that names no TrackType throws
					// IllegalArgumentException, which this method does not catch.
					AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i].toUpperCase(Locale.US));
					if (type == AudioItem.TrackType.PLAYLIST) {
						// The M3U's tracks take this entry's place in the list and share its
						// description; the entry's own title is not used.
						readM3u(files[i], descriptions[i]);
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
				end(PlaylistLoader.LoaderState.FINISHED);
			} catch (IOException e) {
				e.printStackTrace();
				end(PlaylistLoader.LoaderState.FAILED);
			}
			return this;
		}

		/**
		 * Reads an M3U file line by line: an #EXTINF line sets the title and live flag for the
		 * next URI line only, other # lines are skipped, and each URI line becomes one track. A
		 * remote file is fetched over HTTP, and a local one opens from the assets under id + "/" +
		 * file.
		 */
		private void readM3u(String file, String description) throws IOException {
			final boolean remote = file.startsWith("http://") || file.startsWith("https://");
			HttpURLConnection connection = null;
			InputStream in;
			if (remote) {
				connection = (HttpURLConnection) new URL(file).openConnection();
				in = connection.getInputStream();
			} else if (appContext != null) {
				in = appContext.getAssets().open(id + "/" + file);
			} else {
				// With no remembered context, an asset cannot be read, and this fails the whole
				// expand.
				throw new IOException("No context to open the asset " + file);
			}
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line;
				String name = null;
				boolean live = false;
				while ((line = reader.readLine()) != null && !isCancelled()) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						// #EXTINF:seconds,title; -1 seconds marks a stream of no set length
						int comma = line.indexOf(',');
						// With "#EXTINF:120,Song" the title is "Song"; with no comma there is no
						// title, and the URI line's own text is used instead.
						name = comma < 0 ? null : line.substring(comma + 1).trim();
						live = line.startsWith("#EXTINF:-1");
					} else if (line.length() > 0 && !line.startsWith("#")) {
						String uri = remote ? new URL(new URL(file), line).toString() : line;
						AudioItem item = new AudioItem(uri, name != null ? name : line, description, AudioItem.TrackType.AUDIO);
						// A -1 duration turns only remote entries into STREAM; a local entry
						// marked -1 stays AUDIO.
						if (live && item.isRemote()) {
							item.type = AudioItem.TrackType.STREAM;
						}
						items.add(item);
						// Resetting here makes an #EXTINF line apply to the following entry only.
						name = null;
						live = false;
					}
				}
			} finally {
				in.close();
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		private void end(PlaylistLoader.LoaderState end) {
			// A cancel that arrived during the run is not overwritten by FINISHED or FAILED.
			if (!isCancelled()) {
				state = end;
			}
		}

		/** The playlist, with id and folder set to this id; null when expanding was cancelled or failed. */
		public Playlist build() {
			// A PENDING or RUNNING expander still builds, with whatever items it holds so far.
			if (isCancelled() || state == PlaylistLoader.LoaderState.FAILED) {
				return null;
			}
			// The copy keeps later expand calls from changing a playlist that was already built.
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.id = id;
			// Folder equals id because the expander reads its M3U assets under the id, and asset
			// tracks open under the folder.
			playlist.folder = id;
			playlist.title = title;
			playlist.description = description;
			playlist.artwork = artwork;
			playlist.author = author;
			playlist.genre = genre;
			playlist.ownerClassName = ownerClassName;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}

		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}
	}

	/** Saves a playlist to a file in the app's storage (JSON) and reads it back whole. */
	public static class PlaylistLoader {
		public enum LoaderState {
			PENDING, RUNNING, FINISHED, CANCELLED, FAILED
		}

		/**
		 * Once CANCELLED, a finishing load or save leaves the state as it is, although load and
		 * save themselves begin by setting RUNNING.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was last written, in ms since the epoch. */
		public long lastModified;
		/**
		 * Set by the constructor for save(), or by load() for read().
		 */
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; throws FileNotFoundException when there is none. */
		public void load(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try {
				// The missing-file exception passes through the IOException catch below, so the
				// state is FAILED before the caller sees it.
				InputStream in = context.openFileInput(filename);
				lastModified = context.getFileStreamPath(filename).lastModified();
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; ) {
						text.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				// The whole file is decoded as UTF-8 before parsing, which matches what save()
				// writes.
				playlist = fromJson(new JSONObject(text.toString("UTF-8")));
				end(LoaderState.FINISHED);
			} catch (JSONException e) {
				end(LoaderState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				end(LoaderState.FAILED);
				throw e;
			}
		}

		/** The playlist that load() read. */
		public Playlist read(Context context) throws IOException {
			// Also records the context for later asset reads by an expander.
			remember(context);
			return playlist;
		}

		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try {
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(toJson(playlist).toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				end(LoaderState.FINISHED);
			} catch (JSONException e) {
				end(LoaderState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				end(LoaderState.FAILED);
				throw e;
			}
		}

		private void end(LoaderState end) {
			if (!isCancelled()) {
				state = end;
			}
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		/**
		 * Writes each track's uri, title, description, type, artist, album and year; the shuffled
		 * order and playerState are not written.
		 */
		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				items.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
						.put("type", item.type.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
			}
			// JSONObject.put with a null value drops the key, so null fields are absent from the
			// file, and text() reads them back as null.
			return new JSONObject().put("id", p.id).put("folder", p.folder).put("title", p.title)
					.put("description", p.description).put("artwork", p.artwork).put("author", p.author).put("genre", p.genre)
					.put("ownerClassName", p.ownerClassName).put("repeatMode", p.repeatMode.name())
					.put("shuffleMode", p.shuffleMode.name()).put("currentIndex", p.currentIndex).put("items", items);
		}

		private static Playlist fromJson(JSONObject o) throws JSONException {
			JSONArray array = o.getJSONArray("items");
			List<AudioItem> items = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				AudioItem audioItem = new AudioItem(text(item, "uri"), text(item, "title"), text(item, "description"),
						AudioItem.TrackType.valueOf(item.getString("type")));
				audioItem.artist = text(item, "artist");
				audioItem.album = text(item, "album");
				audioItem.year = text(item, "year");
				items.add(audioItem);
			}
			// A new Playlist draws a new random order, so a reloaded SHUFFLE playlist plays in a
			// different sequence.
			Playlist p = new Playlist(items);
			p.id = text(o, "id");
			p.folder = text(o, "folder");
			p.title = text(o, "title");
			p.description = text(o, "description");
			p.artwork = text(o, "artwork");
			p.author = text(o, "author");
			p.genre = text(o, "genre");
			p.ownerClassName = text(o, "ownerClassName");
			p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
			p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
			// Replaces the constructor's 0 or -1 with the saved index, without a range check.
			p.currentIndex = o.getInt("currentIndex");
			return p;
		}

		private static String text(JSONObject o, String key) {
			// isNull is true both for an absent key and for an explicit JSON null, so either comes
			// back as null rather than as text.
			return o.isNull(key) ? null : o.optString(key);
		}
	}
}

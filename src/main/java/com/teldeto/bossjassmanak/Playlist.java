/*
 * A Playlist holds a fixed list of AudioItems, a cursor (currentIndex) and a play order array;
 * next and previous follow that array in SHUFFLE mode and the index order otherwise.
 * PlaylistExpander collects tracks from resources or given arrays and builds a Playlist. On
 * request it replaces playlist entries with the tracks of M3U files fetched over HTTP, and cancel
 * can stop it from another thread through its volatile state and connection. PlaylistLoader writes
 * a Playlist's fields, cursor, order and items to a private JSON file and reads them back,
 * rejecting a file whose order length differs from its item count.
 */
package com.teldeto.bossjassmanak;

import android.content.Context;
import android.content.res.Resources;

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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one screen, with a current-track cursor and a play order. A screen and AudioService
 * may hold the same instance; both use it on the main thread.
 */
public class Playlist {

	/** Stored by name() in the screens' preferences (REPEAT_MODE). */
	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/** Stored by name() in the screens' preferences (PLAYLIST_MODE). */
	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/** Why the cursor moves. next() moves the same way for every type. */
	public enum AdvanceType {
		MANUAL
	}

	/** How the list is built: AUTOMATIC, from the screen's resource arrays. */
	public enum ExpandMode {
		AUTOMATIC
	}

	public String id;
	public String name;
	public String description;
	public String coverImage;
	public String genre;
	/** For example "Audio370199/playlist_837411_702461_370199". */
	public String path;
	/** The folder part of path; asset items live at assetFolder + "/" + uri. Null without a folder. */
	public String assetFolder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.State playerState = AudioService.State.Stopped;

	/**
	 * Playlist never adds or removes items, so order always has the same length as this list.
	 */
	private final List<AudioItem> items;
	/** Item indexes in shuffled play order; followed only in SHUFFLE mode. */
	private int[] order;
	/**
	 * Set by shuffle(). The screens switch a loaded or expanded list to SHUFFLE by setting the field,
	 * so a list without a shuffled order gets one at its first move.
	 */
	private boolean orderShuffled;
	/** -1 = none; a new non-empty list starts at its first item. */
	private int currentIndex;

	/**
	 * order starts as the identity, 0 to n-1, so an unshuffled list plays in index order in both
	 * modes. The path "Audio370199/playlist_837411_702461_370199" gives assetFolder "Audio370199".
	 * A null path, or one without a slash, gives null.
	 */
	private Playlist(List<AudioItem> items, String path) {
		this.items = items;
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		currentIndex = items.isEmpty() ? -1 : 0;
		this.path = path;
		int slash = path != null ? path.lastIndexOf('/') : -1;
		assetFolder = slash >= 0 ? path.substring(0, slash) : null;
	}

	/** True when an entry of the arrays is of type playlist, so it must go through the manager. */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesArrayRes);
		int count = res.getStringArray(filesArrayRes).length;
		for (int i = 0; i < count; i++) {
			if (parseType(types[i]) == AudioItem.Type.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/** Parses a track type code ("asset", "remote", "stream", "playlist"), ignoring case. */
	private static AudioItem.Type parseType(String code) {
		// " Remote " becomes REMOTE. An unknown code throws IllegalArgumentException.
		return AudioItem.Type.valueOf(code.trim().toUpperCase(Locale.ROOT));
	}

	/**
	 * Called before a screen hands its list to the service. Playlist holds no static state, so
	 * there is nothing to check.
	 */
	public static void checkConsistency() {
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		// -1 or an index out of range gives null instead of throwing.
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * The value is stored unchecked. An index out of range makes getCurrentItem null, and the next
	 * move then starts over at one end of the play order.
	 */
	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** Index of this very item object, -1 if absent. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	/** Index of the first item with this uri, -1 if absent. */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri never matches, not even an item whose uri is null.
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves the cursor to the following item in play order (the shuffled order in SHUFFLE mode,
	 * index order otherwise), wrapping from the last item to the first, for every AdvanceType.
	 * Repeat mode is not applied here: at track end the caller replays the track for ONE_TRACK and
	 * decides whether to stop at the end of the order for OFF. Without a current item it moves to
	 * the first item of the order.
	 */
	public void next(AdvanceType type) {
		// The advance type is not read.
		step(1);
	}

	/** Like next(), backwards: wraps from the first item to the last. */
	public void previous() {
		step(-1);
	}

	/**
	 * Finds the current item's position in play order, then moves delta positions with
	 * wrap-around. With 4 items and order [2,0,3,1], the current index 3 sits at position 2. next
	 * moves to position 3, which is index 1. previous from index 2 (position 0) moves to position
	 * 3, again index 1.
	 */
	private void step(int delta) {
		int n = items.size();
		if (n == 0) {
			return;
		}
		boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
		// Lists switched to SHUFFLE after they were built get their shuffled order here, at the
		// first move, with the current item first.
		if (shuffled && !orderShuffled) {
			shuffle();
		}
		int position = -1;
		if (isValidIndex(currentIndex)) {
			position = currentIndex;
			if (shuffled) {
				// In sequential mode the position is the index itself. Here the slot holding
				// currentIndex is searched for instead.
				for (int k = 0; k < n; k++) {
					if (order[k] == currentIndex) {
						position = k;
					}
				}
			}
		}
		// Without a valid current item, forward starts at position 0 and backward at n-1. Adding n
		// keeps the modulo positive: (0 - 1 + 4) % 4 = 3.
		position = position < 0 ? (delta > 0 ? 0 : n - 1) : (position + delta + n) % n;
		currentIndex = shuffled ? order[position] : position;
	}

	/** New random play order that starts with the current item, so the current item is kept. */
	public void shuffle() {
		// With 4 items and current 2, rest is [0,1,3]; if it shuffles to [3,0,1], order becomes
		// [2,3,0,1]. With no valid current item, every index goes into rest and the whole order is
		// random.
		List<Integer> rest = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				rest.add(i);
			}
		}
		Collections.shuffle(rest);
		int k = 0;
		if (isValidIndex(currentIndex)) {
			order[k++] = currentIndex;
		}
		for (int i : rest) {
			order[k++] = i;
		}
		orderShuffled = true;
	}

	/** Both lists have the same play order, e.g. because they are one list already shuffled. */
	public boolean hasSameOrder(Playlist other) {
		// Contents are compared, so any two unshuffled lists of the same length count as having
		// the same order.
		return other != null && Arrays.equals(order, other.order);
	}

	/** The same logical playlist: the same id. False for null. */
	public boolean isSamePlaylist(Playlist other) {
		// With a null id, only the same object matches.
		return other != null && (other == this || (id != null && id.equals(other.id)));
	}

	/** The very same object. */
	public boolean matches(Object other) {
		return other == this;
	}

	/**
	 * Builds a playlist from track arrays. Tracks given to addTracks are expanded by build(): each
	 * playlist entry is replaced with the tracks of the M3U it points at, fetched over HTTP, so that
	 * build() must run off the main thread. Tracks from fromResources are kept as they are.
	 */
	public static class PlaylistExpander {
		public String path;
		public ExpandMode expandMode;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		/** Class name of the owning screen; the id of a built list that has no id of its own. */
		public String ownerClassName;
		public String description;
		public String coverImage;
		public String genre;

		private final String id;
		private final String name;
		private final List<AudioItem> tracks = new ArrayList<>();
		private boolean expandEntries;
		/**
		 * volatile because cancel writes it from another thread while build reads it.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		/**
		 * Set only while fetchM3u runs, so cancel can disconnect a blocked connect or read.
		 */
		private volatile HttpURLConnection connection;

		public PlaylistExpander(Context context) {
			// With no id or name, build uses ownerClassName as the playlist id.
			this(null, null);
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Reads all four arrays by the indexes of the files array. It does not set the expand
		 * flag.
		 */
		public PlaylistExpander fromResources(Context context, int filesArrayRes, int titlesArrayRes,
				int descriptionsArrayRes, int typesArrayRes) {
			Resources res = context.getResources();
			add(res.getStringArray(filesArrayRes), res.getStringArray(titlesArrayRes),
					res.getStringArray(descriptionsArrayRes), res.getStringArray(typesArrayRes));
			return this;
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			add(files, titles, descriptions, types);
			// The flag covers the whole builder. Once addTracks is called, build expands every
			// playlist entry, including entries added earlier by fromResources.
			expandEntries = true;
			return this;
		}

		private void add(String[] files, String[] titles, String[] descriptions, String[] types) {
			for (int i = 0; i < files.length; i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], parseType(types[i])));
			}
		}

		/** Null when cancelled or when an M3U cannot be fetched. */
		public Playlist build() {
			// A cancel before build starts returns null without touching the network.
			if (state == PlaylistLoader.LoaderState.CANCELLED) {
				return null;
			}
			state = PlaylistLoader.LoaderState.RUNNING;
			List<AudioItem> items = new ArrayList<>();
			try {
				for (AudioItem track : tracks) {
					// The fetched tracks take the entry's place, so list order is kept. An entry
					// at index 1 expanding to 3 tracks fills indexes 1 to 3.
					if (expandEntries && track.type == AudioItem.Type.PLAYLIST) {
						items.addAll(fetchM3u(track.uri));
					} else {
						items.add(track);
					}
				}
			} catch (IOException e) {
				// A cancel breaks the fetch by disconnecting, which shows up here as an
				// IOException. That case is not logged and state stays CANCELLED. Other failures
				// set FAILED. Both return null.
				if (state != PlaylistLoader.LoaderState.CANCELLED) {
					e.printStackTrace();
					state = PlaylistLoader.LoaderState.FAILED;
				}
				return null;
			}
			// Catches a cancel that arrived after the last fetch had finished.
			if (state == PlaylistLoader.LoaderState.CANCELLED) {
				return null;
			}
			Playlist playlist = new Playlist(items, path);
			playlist.id = id != null ? id : ownerClassName;
			playlist.name = name;
			playlist.description = description;
			playlist.coverImage = coverImage;
			playlist.genre = genre;
			// Null modes keep the Playlist defaults, OFF and SEQUENTIAL.
			if (repeatMode != null) {
				playlist.repeatMode = repeatMode;
			}
			if (shuffleMode != null) {
				playlist.shuffleMode = shuffleMode;
				if (shuffleMode == ShuffleMode.SHUFFLE) {
					// A new non-empty list has currentIndex 0, so shuffling keeps the first item
					// first in play order.
					playlist.shuffle();
				}
			}
			state = PlaylistLoader.LoaderState.FINISHED;
			return playlist;
		}

		/**
		 * Each URL line becomes a REMOTE item (relative ones resolved against the M3U's URL); the
		 * title comes from the #EXTINF:<secs>,<title> line before it, else the line itself.
		 */
		private List<AudioItem> fetchM3u(String playlistUri) throws IOException {
			List<AudioItem> result = new ArrayList<>();
			URL base = new URL(playlistUri);
			HttpURLConnection conn = (HttpURLConnection) base.openConnection();
			// The connection is published before the request is sent, so a cancel during the
			// connect can break it.
			connection = conn;
			try {
				// cancel() may have run before the connection was published.
				if (state == PlaylistLoader.LoaderState.CANCELLED) {
					throw new IOException("Cancelled");
				}
				int code = conn.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code + " for " + playlistUri);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),
						StandardCharsets.UTF_8));
				String title = null;
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						// An EXTINF line without a comma, or with an empty title, leaves the URL
						// line as the title.
						title = comma >= 0 ? line.substring(comma + 1).trim() : null;
					} else if (line.length() > 0 && !line.startsWith("#")) {
						result.add(new AudioItem(new URL(base, line).toString(),
								title != null && title.length() > 0 ? title : line, "", AudioItem.Type.REMOTE));
						// The title is cleared after each URL line, so it never carries over to
						// the next track.
						title = null;
					}
				}
			} finally {
				// Cleared before the disconnect, so a later cancel no longer reaches this finished
				// connection.
				connection = null;
				conn.disconnect();
			}
			return result;
		}

		/** Stops build(); a fetch in progress is broken off by closing its connection. */
		public void cancel() {
			// state is set before the disconnect, so build's checks see the cancel even when no
			// connection is published yet.
			state = PlaylistLoader.LoaderState.CANCELLED;
			HttpURLConnection conn = connection;
			if (conn != null) {
				conn.disconnect();
			}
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

	/**
	 * Loads a playlist from, or saves one to, a JSON file in the app's files directory. The file
	 * holds the save time, the playlist fields, the modes (by name()), the cursor, the play order
	 * (and whether it was shuffled) and the items (type by name()). The player state is not stored:
	 * a loaded list is Stopped.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		/** Set to CANCELLED to stop a load. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** Epoch ms when the file was saved (set by load and save). */
		public long saveTime;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when the file is missing and IOException when it cannot be
		 * read or is damaged; hasFailed() is then true.
		 */
		public void load(Context context, String fileName) throws IOException {
			// A loader cancelled before load starts returns without throwing and keeps its
			// playlist.
			if (state == LoaderState.CANCELLED) {
				return;
			}
			state = LoaderState.RUNNING;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (InputStream in = context.openFileInput(fileName)) {
					byte[] buffer = new byte[8192];
					int count;
					// The cancel check runs after each read, so a chunk read once cancelled is
					// dropped.
					while ((count = in.read(buffer)) != -1 && state != LoaderState.CANCELLED) {
						bytes.write(buffer, 0, count);
					}
				}
				if (state == LoaderState.CANCELLED) {
					// A cancelled load returns normally, with state CANCELLED and the previous
					// playlist kept.
					return;
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Playlist loaded = fromJson(json);
				saveTime = json.getLong("saveTime");
				// playlist and saveTime change only after the whole file has parsed, so a damaged
				// file leaves both as they were.
				playlist = loaded;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
				throw new IOException("Damaged playlist file " + fileName, e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			// A cancel that arrives after parsing keeps CANCELLED, although playlist was already
			// replaced.
			if (state != LoaderState.CANCELLED) {
				state = LoaderState.FINISHED;
			}
		}

		/**
		 * Needs a playlist, given to the constructor or loaded earlier. MODE_PRIVATE replaces any
		 * existing file. save runs even when the state is CANCELLED.
		 */
		public void save(Context context, String fileName) throws IOException {
			state = LoaderState.RUNNING;
			try {
				long time = System.currentTimeMillis();
				// The JSON is built fully before the file is opened, so a JSONException leaves the
				// old file as it was.
				byte[] data = toJson(playlist, time).toString().getBytes(StandardCharsets.UTF_8);
				try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
					out.write(data);
				}
				// saveTime changes only after the write has succeeded.
				saveTime = time;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			state = LoaderState.FINISHED;
		}

		/** The loaded playlist (null before a successful load). */
		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		private static JSONObject toJson(Playlist playlist, long saveTime) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("saveTime", saveTime);
			// org.json leaves out keys whose value is null, so fromJson reads such fields back as
			// null through optString.
			json.put("id", playlist.id);
			json.put("name", playlist.name);
			json.put("description", playlist.description);
			json.put("coverImage", playlist.coverImage);
			json.put("genre", playlist.genre);
			json.put("path", playlist.path);
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("currentIndex", playlist.currentIndex);
			JSONArray order = new JSONArray();
			for (int index : playlist.order) {
				order.put(index);
			}
			json.put("order", order);
			json.put("orderShuffled", playlist.orderShuffled);
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject entry = new JSONObject();
				entry.put("uri", item.uri);
				entry.put("title", item.title);
				entry.put("description", item.description);
				entry.put("artist", item.artist);
				entry.put("album", item.album);
				entry.put("year", item.year);
				entry.put("type", item.type.name());
				items.put(entry);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			// Only uri and type are required for each item. The other item fields fall back to
			// null.
			JSONArray entries = json.getJSONArray("items");
			List<AudioItem> items = new ArrayList<>();
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.getJSONObject(i);
				AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", null),
						entry.optString("description", null), AudioItem.Type.valueOf(entry.getString("type")));
				item.artist = entry.optString("artist", null);
				item.album = entry.optString("album", null);
				item.year = entry.optString("year", null);
				items.add(item);
			}
			// The constructor resets the cursor and order; both are overwritten from the file
			// below.
			Playlist playlist = new Playlist(items, json.optString("path", null));
			playlist.id = json.optString("id", null);
			playlist.name = json.optString("name", null);
			playlist.description = json.optString("description", null);
			playlist.coverImage = json.optString("coverImage", null);
			playlist.genre = json.optString("genre", null);
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			// The stored index is taken as it is. A value out of range makes getCurrentItem null.
			playlist.currentIndex = json.getInt("currentIndex");
			JSONArray order = json.getJSONArray("order");
			// For example, 3 items with an order of 4 entries reject the file as damaged.
			if (order.length() != items.size()) {
				throw new JSONException("Play order does not fit the items");
			}
			for (int k = 0; k < order.length(); k++) {
				playlist.order[k] = order.getInt(k);
			}
			// A missing key reads as false, so a SHUFFLE list reshuffles at its first move.
			playlist.orderShuffled = json.optBoolean("orderShuffled");
			return playlist;
		}
	}
}

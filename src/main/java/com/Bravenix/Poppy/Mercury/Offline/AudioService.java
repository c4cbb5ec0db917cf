/*
 * Started and bound Service that owns at most one MediaPlayer at a time. play() builds a new
 * player for each track and prepares it asynchronously, and onPrepared starts it. Start intents
 * and binder calls act on the same fields, and every state change goes through setState, which
 * mirrors it into the playlist and broadcasts it. When a track ends, playback advances through the
 * playlist, and an error retries the track once before ERROR is broadcast.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the current Playlist with a MediaPlayer. The screens bind it, hand it their playlist and
 * drive it with the actions of getPlayAction() and the other getters; it tells them what happens
 * through the broadcasts STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED
 * and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Preparing, Playing, Paused, Stopped
	}

	/**
	 * Every action, extra and broadcast name is built on this prefix.
	 */
	private static final String PREFIX = "com.Bravenix.Poppy.Mercury.Offline.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	/** How often a track that failed is tried again before ERROR. */
	private static final int MAX_RETRIES = 1;

	/** Failed tries of the current track; the screens set it to 0 before they ask for a track. */
	public int retryCount;

	/**
	 * Read only by setPlaylist; changing it alone neither starts nor stops playback.
	 */
	private boolean autoPlay;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	/**
	 * Starts as Stopped and changes only through setState, so the playlist and receivers see every
	 * change.
	 */
	private PlaybackState state = PlaybackState.Stopped;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent leaves the action null, so no branch runs.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
		{
			int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
			// Resumes in place when paused with no index or with the current one. E.g. paused on
			// 2, PLAY with 2 or -1 resumes, while PLAY with 4 calls play(4).
			if (state == PlaybackState.Paused && playlist != null && (index < 0 || playlist.isCurrentIndex(index)))
			{
				resume();
			}
			else if (playlist != null)
			{
				// With no index, the current track plays, or track 0 when the current index is
				// negative.
				play(index >= 0 ? index : Math.max(playlist.getCurrentIndex(), 0));
			}
		}
		else if (ACTION_PAUSE.equals(action))
		{
			pause();
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_NEXT.equals(action) && playlist != null)
		{
			int index = playlist.getCurrentIndex();
			playlist.next(Playlist.AdvanceReason.MANUAL);
			// Plays only when next changed the index, so a step that leaves it in place does not
			// restart the track.
			if (playlist.getCurrentIndex() != index)
			{
				play(playlist.getCurrentIndex());
			}
		}
		else if (ACTION_PREVIOUS.equals(action) && playlist != null)
		{
			int index = playlist.getCurrentIndex();
			playlist.previous();
			if (playlist.getCurrentIndex() != index)
			{
				play(playlist.getCurrentIndex());
			}
		}
		// With NOT_STICKY, the system does not recreate a killed service just to deliver a null
		// intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// Frees the player's native resources when the service ends.
		releasePlayer();
		super.onDestroy();
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/** Takes the playlist; with auto play on, its current track starts at once. */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// A playlist whose current index is not valid is only stored, even with auto play on.
		if (autoPlay && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
		{
			play(playlist.getCurrentIndex());
		}
	}

	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	/** True while a live stream plays. */
	public boolean isStreaming()
	{
		// A stream that is preparing or paused does not count.
		return isPlaying() && currentItem != null && currentItem.type.isLiveStream();
	}

	/** True when a prepared track is playing or paused. */
	public boolean hasTrack()
	{
		// Preparing is excluded, because position and duration are read only from a prepared
		// player.
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	/** The position in the track in ms, or -1 without a track. */
	public int getPosition()
	{
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/** The length of the track in ms, or -1 when unknown. */
	public int getDuration()
	{
		return hasTrack() ? player.getDuration() : -1;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/** The title of the track being played, or "" without one. */
	public String getNowPlayingText()
	{
		if (currentItem == null || state == PlaybackState.Stopped)
		{
			return "";
		}
		// Falls back to the uri when the title is null or empty.
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		// Without a playlist the mode reads as OFF, and setRepeatMode does nothing.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void seekTo(int ms)
	{
		if (hasTrack())
		{
			player.seekTo(ms);
			// The broadcast carries the requested position, not one read back from the player.
			sendBroadcast(broadcast("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
		}
	}

	private void play(int index)
	{
		// An invalid index returns without touching the player, the state or the current item.
		if (!playlist.isValidIndex(index))
		{
			return;
		}
		// The index and item are updated first, so TRACK_CHANGED receivers and later broadcasts
		// refer to the new track.
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		// The old player and its callbacks are dropped before a new one is built, so only one
		// exists at a time.
		releasePlayer();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		sendBroadcast(broadcast("TRACK_CHANGED"));
		try
		{
			if (currentItem.isAsset())
			{
				// Assets open from the APK through a descriptor whose offset and length mark the
				// track's slice.
				AssetFileDescriptor fd = getAssets().openFd(currentItem.assetPath(playlist.folder));
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer allows the descriptor to be closed once setDataSource returns.
				fd.close();
			}
			else
			{
				// Remote URLs, file paths and content URIs all go through Uri.parse.
				player.setDataSource(this, Uri.parse(currentItem.uri));
			}
			// Preparing and the now playing text are broadcast before prepareAsync, so they go out
			// before onPrepared can fire.
			setState(PlaybackState.Preparing);
			sendNowPlayingText();
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			// Set-up errors take the same retry path as player errors.
			fail(e.toString());
		}
	}

	private void pause()
	{
		// Acts only while Playing; in Preparing or Stopped the request is ignored.
		if (state == PlaybackState.Playing)
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void resume()
	{
		// Reached only from the Paused branch of onStartCommand, where a prepared player exists.
		player.start();
		setState(PlaybackState.Playing);
	}

	private void stop()
	{
		// Stop frees the player, so a later PLAY rebuilds it through play.
		releasePlayer();
		setState(PlaybackState.Stopped);
		// In the Stopped state getNowPlayingText returns "", so receivers get blank text.
		sendNowPlayingText();
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Runs on the prepared player passed in, which is the current one.
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** The next track as the playlist's repeat mode says; after the last one without repeat, or without a playlist, stop. */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (playlist == null)
		{
			stop();
			return;
		}
		int index = playlist.getCurrentIndex();
		playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
		// With repeat on, the current track is played again even when next left the index alone;
		// e.g. a one-track list on repeat restarts track 0.
		if (playlist.getCurrentIndex() != index || playlist.repeatMode != Playlist.RepeatMode.OFF)
		{
			play(playlist.getCurrentIndex());
		}
		else
		{
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail("Unable to play the track (" + what + ", " + extra + ")");
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/** Tries the current track again while retries are left, else stops with ERROR. */
	private void fail(String message)
	{
		// The count is read before it is increased. With MAX_RETRIES 1, the first failure (0 < 1)
		// retries and the second (1 < 1) gives up.
		if (playlist != null && retryCount++ < MAX_RETRIES)
		{
			play(playlist.getCurrentIndex());
			return;
		}
		// Giving up frees the player and broadcasts Stopped before ERROR.
		releasePlayer();
		setState(PlaybackState.Stopped);
		sendBroadcast(broadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			// Cleared so hasTrack and later calls see no player.
			player = null;
		}
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
		{
			// The playlist keeps a copy of the state for code that holds only the playlist.
			playlist.playerState = newState;
		}
		// CURRENT_ITEM may be null before any track has been chosen.
		sendBroadcast(broadcast("STATE_CHANGED")
				.putExtra(PREFIX + "extra.STATE", newState.name())
				.putExtra(PREFIX + "extra.PLAYER_TYPE", 0)
				.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem));
	}

	private void sendNowPlayingText()
	{
		sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
	}

	private Intent broadcast(String name)
	{
		// E.g. "ERROR" gives PREFIX + "broadcast.ERROR" with CATEGORY_DEFAULT.
		return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
	}
}

/*
 * onHandleIntent runs on the IntentService worker thread, one intent at a time. It maps the
 * requested type to a public folder and to the MediaStore flags. It then writes the bytes and
 * inserts the row, in an order that depends on the Android version, sets the default and
 * broadcasts. open picks the source stream, and copy drains it into the destination and closes
 * both. insert turns a null row into an IOException, so every failure, including a missing item,
 * reaches the single catch and its ERROR broadcast.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset of the
 * playlist folder, a remote file or a local one) into the public Ringtones, Notifications or Alarms
 * folder as a MediaStore entry of that kind of sound and sets it as the default. Broadcasts
 * RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.Bravenix.Poppy.Mercury.Offline.SetRingtoneService.";
	public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// A missing type extra counts as a ringtone. TYPE_NOTIFICATION picks Notifications,
		// TYPE_ALARM picks Alarms, and any other value falls back to Ringtones.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		try
		{
			// The copy keeps the source's last path segment: a uri ending in /songs/tune.mp3 is
			// saved as tune.mp3 with a MIME type guessed from .mp3, and an unknown extension falls
			// back to audio/mpeg.
			String name = Uri.parse(item.uri).getLastPathSegment();
			String mimeType = URLConnection.guessContentTypeFromName(name);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
			// For the three known types exactly one of these flags is true; any other type sets
			// none of them.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// Scoped storage: MediaStore places the file and hands out its stream. The track is
				// opened first, so one that cannot be read adds no row.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				InputStream in = open(item, folder);
				uri = insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				copy(in, getContentResolver().openOutputStream(uri));
			}
			else
			{
				// Before scoped storage the file is written straight into the public folder, and
				// the row points at it through DATA.
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				if (!dir.isDirectory() && !dir.mkdirs())
				{
					throw new IOException("Cannot create " + dir);
				}
				File file = new File(dir, name);
				copy(open(item, folder), new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			// Setting the default writes a system setting; a SecurityException here is a
			// RuntimeException and so ends in the ERROR broadcast.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			sendBroadcast(new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT));
		}
		catch (IOException | RuntimeException e)
		{
			sendBroadcast(new Intent(PREFIX + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.ERROR_MESSAGE", e.toString()));
		}
	}

	private Uri insert(Uri collection, ContentValues values) throws IOException
	{
		Uri uri = getContentResolver().insert(collection, values);
		if (uri == null)
		{
			throw new IOException("MediaStore did not take " + values.get(MediaStore.MediaColumns.TITLE));
		}
		return uri;
	}

	/** The track: an asset of the playlist folder, a remote file or a local one. */
	private InputStream open(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
		{
			return getAssets().open(item.assetPath(folder));
		}
		if (item.isRemote())
		{
			return new URL(item.uri).openStream();
		}
		// A bare path starting with / becomes a file Uri; anything else, such as a content Uri, is
		// parsed as it stands.
		return getContentResolver().openInputStream(item.uri.startsWith("/") ? Uri.fromFile(new File(item.uri)) : Uri.parse(item.uri));
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try (InputStream input = in; OutputStream output = out)
		{
			byte[] buffer = new byte[8192];
			// read on a non-empty buffer returns at least one byte or -1, so the loop ends only at
			// the end of the stream.
			for (int n; (n = input.read(buffer)) > 0; )
			{
				output.write(buffer, 0, n);
			}
		}
	}
}

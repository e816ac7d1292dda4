package com.soltarix.vgz;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, sending ACCEPT_HEADER and refusing the content types in
 * UNACCEPTABLE_MIME_TYPES. It answers with the FileDownloader broadcasts DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED (stopped while it runs) and ERROR
 * (ERROR_MESSAGE), each with the extras it was started with.
 */
public class FileDownloader extends CacheTaskService
{
	/**
	 * 250 ms allows about four progress broadcasts a second.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 250; // Least time between progress broadcasts

	public FileDownloader()
	{
		super("FileDownloader", false);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);

		String error = null;
		HttpURLConnection connection = null;

		// This is sent before connecting, so it always comes before any ERROR.
		broadcast("DOWNLOADING", intent, null);

		try
		{
			connection = (HttpURLConnection) new URL(fromUri).openConnection();

			if (accept != null) connection.setRequestProperty("Accept", accept);

			int code = connection.getResponseCode();

			// The type is lower-cased and stripped of parameters below, so "Audio/MPEG; charset=x"
			// compares as "audio/mpeg". The unacceptable list must hold lower-case types.
			String type = connection.getContentType();

			// the MIME type without its parameters
			if (type != null) type = type.split(";")[0].trim().toLowerCase();

			// Any code outside 200 to 299 is an error, with a message such as "HTTP 404 Not
			// Found".
			if (code < 200 || code >= 300) error = "HTTP " + code + " " + connection.getResponseMessage();

			else if (unacceptable != null && unacceptable.contains(type)) error = "Unacceptable content type " + type;

			else
			{
				// This is -1 when the server gives no length, and it is sent as TOTAL_BYTES
				// unchanged.
				long total = connection.getContentLengthLong();
				long progress = 0;
				// Starting at zero makes the first chunk send a progress broadcast.
				long lastProgressTime = 0;

				// The output file is opened only after the code and type checks pass.
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
				{
					byte[] buffer = new byte[8192];

					// The stop is checked between chunks. A stopped loop leaves a partial file,
					// which is deleted below.
					for (int count = in.read(buffer); count >= 0 && !cancelled; count = in.read(buffer))
					{
						out.write(buffer, 0, count);

						progress += count;

						if (System.currentTimeMillis() - lastProgressTime >= PROGRESS_INTERVAL_MILLIS)
						{
							lastProgressTime = System.currentTimeMillis();

							broadcast("PROGRESS", intent, new Intent().putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progress).putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
						}
					}
				}
			}
		}

		catch (IOException | RuntimeException e)
		{
			// RuntimeException is caught too, for instance a non-HTTP URL whose connection fails
			// the cast, so every failure here is answered ERROR.
			error = e.toString();
		}

		finally
		{
			if (connection != null) connection.disconnect();
		}

		// The delete also removes any file that was already at TO_PATH before this run.
		if (error != null || cancelled)
		{
			// no part of a failed or stopped download stays
			file.delete();

			// An error is reported in preference to a stop.
			if (error != null) broadcast("ERROR", intent, new Intent().putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error));

			else broadcast("CANCELLED", intent, null);
		}

		else broadcast("DOWNLOADED", intent, null);
	}
}

package com.soltarix.vgz;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the paths given to execute off the main thread, then tells its callback on
 * the main thread whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onComplete(boolean success);
	}

	private final DeleteCallback callback; // Told of the result

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean result = true;

		for (String path : paths)
		{
			// delete runs before the &&, so every path is tried even after a failure. A path with
			// no file counts as a failure.
			result = new File(path).delete() && result;
		}

		return result;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		// The callback must not be null.
		callback.onComplete(success);
	}
}

package com.soltarix.vgz;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the audio cache's worker services (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater). Each intent is handled on a worker thread; a stop while the work runs counts
 * as cancelled; every answer is a local broadcast named after the service that carries the start
 * intent's extras back.
 */
abstract class CacheTaskService extends IntentService
{
	/**
	 * The id must not be 0, which startForeground rejects.
	 */
	private static final int FOREGROUND_NOTIFICATION_ID = 2; // Apart from the download notification

	private final String broadcastPrefix; // com.soltarix.vgz.<name>.broadcast.
	private final boolean foreground; // Started with startForegroundService

	volatile boolean cancelled; // Set when the service is stopped

	CacheTaskService(String name, boolean foreground)
	{
		super(name);

		broadcastPrefix = "com.soltarix.vgz." + name + ".broadcast.";

		this.foreground = foreground;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// from O on, a service started with startForegroundService must go to the foreground
		if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// This runs on every start, before the intent is queued.
			startForeground(FOREGROUND_NOTIFICATION_ID, new NotificationCompat.Builder(this, AudioCacheService.INTENT_FILTER_CATEGORY_AUDIO_CACHE).setSmallIcon(android.R.drawable.stat_notify_sync).build());
		}

		// super queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sends the broadcast named result with the start intent's extras and the given ones.
	 */
	final void broadcast(String result, Intent start, Intent extras)
	{
		// For example, "com.soltarix.vgz.AudioCacheSaver.broadcast.SAVED".
		Intent intent = new Intent(broadcastPrefix + result);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (start.getExtras() != null) intent.putExtras(start.getExtras());

		// These are put after the start extras, so they win on a shared key.
		if (extras != null && extras.getExtras() != null) intent.putExtras(extras.getExtras());

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onDestroy()
	{
		// The worker thread may still be in onHandleIntent; it reads this volatile flag to stop.
		cancelled = true;

		super.onDestroy();
	}
}

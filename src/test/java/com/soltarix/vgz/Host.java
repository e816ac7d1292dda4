package com.soltarix.vgz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does the part that Android does on a device, under Robolectric: runs each service that the app
 * starts (one instance per service class), lets the services' worker threads and AsyncTasks
 * finish, and delivers the main thread's messages, local broadcasts among them, until nothing is
 * left to do. Every local broadcast of the app is recorded.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final BroadcastReceiver receiver;
    private int startId;

    Host(final boolean print) {
        IntentFilter filter = new IntentFilter();
        // A broadcast that carries a category is matched only by a filter that lists it; intents
        // without categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Every sender and result pair is registered, even if it is never sent; a local broadcast
        // whose action is not listed here is not recorded.
        for (String sender : new String[] {"AudioCache", "FileDownloader", "AudioCacheSaver",
                "AudioCacheLoader", "AudioCacheUpdater"}) {
            for (String result : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED",
                    "ERROR", "SAVED", "LOADED", "FILE_NOT_FOUND", "ALREADY_IN_CACHE", "DELETED",
                    "STATUS_CHANGE"}) {
                filter.addAction("com.soltarix.vgz." + sender + ".broadcast." + result);
            }
        }
        for (String result : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PlaylistManager.getActionPrefix()
                    + "broadcast." + result);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents are kept in the order the main looper delivers them.
                broadcasts.add(intent);
                if (print) {
                    StringBuilder line = new StringBuilder(intent.getAction());
                    if (intent.getExtras() != null) {
                        for (String key : intent.getExtras().keySet()) {
                            line.append("\n    ").append(key).append(" = ").append(intent.getExtras().get(key));
                        }
                    }
                    System.out.println(line);
                }
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * Starts the service that the intent names, creating it first if it is not running.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) throws ClassNotFoundException {
        // The intent must name its component, or getComponent() returns null here.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        Service service = services.get(type);
        if (service == null) {
            // create() runs onCreate once; later starts reuse the instance, as a running service
            // on a device would be reused.
            service = Robolectric.buildService(type, intent).create().get();
            services.put(type, service);
        }
        // Start ids count across all services, so the first start of the test gets 1.
        service.onStartCommand(intent, 0, ++startId);
        return (T) service;
    }

    /**
     * Runs what the app asked for until nothing is left to do.
     */
    void run() throws Exception {
        boolean busy = true;
        // Each step can make work for another: a message may start a service, and a service may
        // post to a worker or to the main thread. The loop ends only after a pass that started
        // nothing and found the main looper idle.
        while (busy) {
            busy = false;
            // This also picks up services started while earlier ones were starting.
            for (Intent next = shadowOf(app).getNextStartedService(); next != null;
                    next = shadowOf(app).getNextStartedService()) {
                start(next);
                busy = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The main looper is idled last, so replies posted by workers in this pass are
                // delivered in the same pass.
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            // The AsyncTasks run one after another, so this one runs after all that came before
            CountDownLatch tasks = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(tasks::countDown);
            // The result of await() is ignored, so after 10 seconds the run goes on even if the
            // tasks have not finished.
            tasks.await(10, TimeUnit.SECONDS);
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
        }
    }

    /**
     * Stops the services and the recording, as the end of the app's process would: the local
     * broadcast manager outlives a test.
     */
    void stop() {
        for (Service service : services.values()) {
            // onDestroy() is called directly, once per service, whatever it was started with.
            service.onDestroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * The actions of the recorded broadcasts, in order, without the given prefix.
     */
    List<String> actions(String prefix) {
        List<String> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Actions without the prefix are skipped. With prefix "p.broadcast.", the action
            // "p.broadcast.SAVED" gives "SAVED".
            if (intent.getAction().startsWith(prefix)) {
                result.add(intent.getAction().substring(prefix.length()));
            }
        }
        return result;
    }
}

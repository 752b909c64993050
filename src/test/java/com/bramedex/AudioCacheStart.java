package com.bramedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The start. Android hosts AudioCacheService; here Robolectric does, and this class plays Android's
 * part and no more: it starts the service with START, sends each command of the system property
 * "commands" (ACTION=value, separated by spaces) as a start intent, builds and starts each helper
 * service that was asked for, prints every com.bramedex.AudioCache.broadcast.* it hears, and at the
 * end destroys the service. Left out of the default test run:
 * mvn -q test -Dtest=AudioCacheStart -Dcommands="DOWNLOAD=http://127.0.0.1:8000/a.mp3 SAVE_CACHE=main"
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStart {
    private static final String[] BROADCASTS = {"STATUS_CHANGE", "ERROR", "ALREADY_IN_CACHE", "DOWNLOADING",
            "DOWNLOADED", "DELETED", "CANCELLED", "LOADED", "SAVED"};

    // Helper services started and not yet stopped.
    private static final List<ServiceController<?>> helpers = new ArrayList<>();

    @Test
    public void start() {
        ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class,
                new Intent("com.bramedex.AudioCache.action.START")).create().startCommand(0, 1);
        IntentFilter filter = new IntentFilter();
        for (String name : BROADCASTS) {
            filter.addAction("com.bramedex.AudioCache.broadcast." + name);
        }
        // An intent matches only if the filter holds all of its categories, so broadcasts carrying
        // DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service.get()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StringBuilder line = new StringBuilder(intent.getAction());
                // Each broadcast heard must carry extras, since getExtras() is null for an intent
                // without any.
                for (String key : intent.getExtras().keySet()) {
                    line.append(' ').append(key).append('=').append(intent.getExtras().get(key));
                }
                System.out.println(line);
            }
        }, filter);

        // Start id 1 went to START, so commands are numbered from 2.
        int startId = 2;
        // An empty or unset property still yields one empty string, which the check below skips.
        for (String command : System.getProperty("commands", "").trim().split("\\s+")) {
            if (command.isEmpty()) {
                continue;
            }
            // Only the first '=' splits, so a value may itself contain '='. A command without '='
            // throws here.
            String name = command.substring(0, command.indexOf('='));
            String value = command.substring(command.indexOf('=') + 1);
            if ("MERGE_AND_DELETE".equals(name)) {
                // Robolectric only records this start; settle() builds and starts the
                // AudioCacheLoader.
                service.get().startService(new Intent(service.get(), AudioCacheLoader.class)
                        .putExtra("com.bramedex.extra.FILENAME", value)
                        .putExtra("com.bramedex.extra.MERGE_AND_DELETE", true));
            } else {
                // DOWNLOAD and DELETE carry a URI. Every other action carries a file name.
                boolean takesUri = ("DOWNLOAD".equals(name)) || ("DELETE".equals(name));
                service.withIntent(new Intent("com.bramedex.AudioCache.action." + name)
                        .putExtra(takesUri ? "com.bramedex.extra.FROM_URI" : "com.bramedex.extra.FILENAME", value))
                        .startCommand(0, startId++);
            }
            settle();
        }
        // Settling after destroy prints what the service broadcasts while shutting down.
        service.destroy();
        settle();
    }

    /**
     * Does the host's work until it settles: builds and starts each service that was asked for,
     * destroys the helpers that stopped themselves, and idles the main looper, until nothing has
     * happened for 300 ms (or 30 s have passed).
     */
    static void settle() {
        Application application = RuntimeEnvironment.getApplication();
        long deadline = System.currentTimeMillis() + 30000;
        long quietSince = System.currentTimeMillis();
        while ((System.currentTimeMillis() - quietSince < 300) && (System.currentTimeMillis() < deadline)) {
            // Taken before idling, so messages that were still pending count as activity.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            // One recorded start is taken per pass; later ones wait for the next pass.
            Intent started = shadowOf(application).getNextStartedService();
            if (started != null) {
                busy = true;
                try {
                    Class<? extends android.app.Service> cls = Class.forName(started.getComponent().getClassName())
                            .asSubclass(android.app.Service.class);
                    helpers.add(Robolectric.buildService(cls, started).create().startCommand(0, 1));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            for (Iterator<ServiceController<?>> it = helpers.iterator(); it.hasNext(); ) {
                ServiceController<?> helper = it.next();
                // Every helper still running counts as activity, so settle goes quiet only once
                // all helpers have stopped themselves, or else runs until the 30 s deadline.
                busy = true;
                if (shadowOf(helper.get()).isStoppedBySelf()) {
                    helper.destroy();
                    it.remove();
                }
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Runs what was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

package com.bramedex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map bound to FILENAME to the app's private file of that name, off the main
 * thread, and reports SAVED or ERROR as a local broadcast. It is started as a foreground service,
 * so it enters the foreground itself.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.bramedex.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Comes before any work that could fail, because a service started as foreground must
        // enter the foreground within a short limit.
        this.startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A name with no bound map is reported as ERROR, and the file is left as it is.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        Intent result = new Intent("com.bramedex.AudioCacheSaver.broadcast.ERROR");
        if (cacheMap != null) {
            try {
                cacheMap.save(this, fileName);
                result.setAction("com.bramedex.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException e) {
                // Reported as ERROR.
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        return;
    }
}

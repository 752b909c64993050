package com.bramedex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in the cache it was started for, when that cache is no longer the
 * current one: KEY becomes cached and DOWNLOADED with PATH in the map bound to
 * AUDIO_CACHE_FILENAME, or else in the file of that name, and the file is written. It reports
 * SAVED or ERROR with the request's extras. It is started as a foreground service, so it enters the
 * foreground itself.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        this.startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        String fileName = intent.getStringExtra("com.bramedex.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.bramedex.extra.KEY");
        Intent result = new Intent("com.bramedex.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                // Checking first makes a missing file start a new map, which then holds only this
                // item, instead of failing with FileNotFoundException.
                cacheMap = (this.getFileStreamPath(fileName).exists()) ? AudioCacheMap.load(this, fileName)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // A bound map is preferred, so the record also reaches the copy in memory before that
            // copy is written to the file.
            cacheMap.setPath(key, intent.getStringExtra("com.bramedex.extra.PATH"));
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cacheMap.save(this, fileName);
            result.setAction("com.bramedex.AudioCacheUpdater.broadcast.SAVED");
        } catch (IOException e) {
            // Reported as ERROR.
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras go back, including KEY and AUDIO_CACHE_FILENAME, so the receiver
        // knows which download and cache this was.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        return;
    }
}

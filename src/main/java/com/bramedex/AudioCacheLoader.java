package com.bramedex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, binds it under that name and reports LOADED,
 * FILE_NOT_FOUND or ERROR as a local broadcast. MERGE_AND_DELETE is carried back, so that
 * AudioCacheService folds the loaded items into its current cache and deletes the file.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.bramedex.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.bramedex.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Starts as ERROR, so any IOException other than a missing file leaves this action in
        // place.
        Intent result = new Intent("com.bramedex.AudioCacheLoader.broadcast.ERROR");
        try {
            // The map is bound before the broadcast is sent. A failed load binds nothing under the
            // name.
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(this, fileName));
            result.setAction("com.bramedex.AudioCacheLoader.broadcast.LOADED");
        } catch (FileNotFoundException e) {
            result.setAction("com.bramedex.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException e) {
            // Reported as ERROR.
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, fileName);
        // Passed back unchanged so the receiver knows whether to merge. It is false when the
        // request lacks it.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        return;
    }
}

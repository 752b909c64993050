/*
 * Fetches a URL into a local file and reports each stage through local broadcasts that all echo
 * the request's extras. onHandleIntent applies the overwrite guard, opens the connection, refuses
 * HTTP error codes and listed media types, then streams the body in 16384-byte chunks with a
 * progress broadcast after each chunk. The helpers result, broadcastError and broadcast build and
 * send those intents. An IOException or RuntimeException deletes the target file and ends in
 * ERROR, and the finally block disconnects whatever connection was opened.
 */
package com.bramedex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED or ERROR as local broadcasts. Each broadcast carries the request's extras
 * back, because AudioCacheService reads them there and hands them on to AudioCacheUpdater.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA_FROM_URI = "com.bramedex.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.bramedex.extra.TO_PATH";
    private static final String EXTRA_OVERWRITE = "com.bramedex.extra.OVERWRITE";

    private static final String ACTION_DOWNLOADING = "com.bramedex.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_PROGRESS = "com.bramedex.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_DOWNLOADED = "com.bramedex.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_ERROR = "com.bramedex.FileDownloader.broadcast.ERROR";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        File toFile = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // Without OVERWRITE (default false), an existing target is left untouched and ERROR is
        // sent before any network traffic.
        if ((!intent.getBooleanExtra(EXTRA_OVERWRITE, false)) && (toFile.exists())) {
            this.broadcastError(intent, "File exists: " + toFile);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // The Accept value is passed through from ACCEPT_HEADER as given.
            connection.setRequestProperty("Accept", intent.getStringExtra("com.bramedex.extra.ACCEPT_HEADER"));
            // getResponseCode sends the request; a connection failure throws IOException and ends
            // in the catch below.
            int code = connection.getResponseCode();
            // Any code of 400 or above becomes ERROR, e.g. a 404 gives a message starting "HTTP
            // 404"; lower codes fall through, and no file is written.
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                this.broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // The media type without parameters such as "; charset=utf-8".
            String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
            // Matching is exact on the lowercased type without parameters, so "text/html;
            // charset=utf-8" is compared as "text/html"; with no Content-Type the compared text is
            // "null". An absent list accepts every type.
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.bramedex.extra.UNACCEPTABLE_MIME_TYPES");
            if ((unacceptableTypes != null) && (unacceptableTypes.contains(mimeType))) {
                this.broadcastError(intent, "Unacceptable content type: " + mimeType);
                return;
            }

            // total is -1 when the server gives no length, and that -1 is sent as TOTAL_BYTES
            // unchanged.
            long total = connection.getContentLengthLong();
            // DOWNLOADING goes out only after every check has passed, so a refused request sends
            // ERROR without it.
            this.broadcast(this.result(intent, ACTION_DOWNLOADING));
            // FileOutputStream truncates an existing file, which is how OVERWRITE replaces it.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[16384];
                long progress = 0;
                int count;
                // Each chunk is written before its progress broadcast, so PROGRESS_BYTES never
                // exceeds what is in the file; a 100000-byte body needs at least 7 reads.
                while ((count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    progress += count;
                    Intent progressIntent = this.result(intent, ACTION_PROGRESS);
                    progressIntent.putExtra("com.bramedex.extra.PROGRESS_BYTES", progress);
                    progressIntent.putExtra("com.bramedex.extra.TOTAL_BYTES", total);
                    this.broadcast(progressIntent);
                }
            }
            // DOWNLOADED is sent only after both streams have closed, so the file is complete when
            // receivers act on it.
            this.broadcast(this.result(intent, ACTION_DOWNLOADED));
        } catch (IOException | RuntimeException e) {
            // A broken transfer keeps no partial file.
            toFile.delete();
            // The message is the exception's toString: its class name and text.
            this.broadcastError(intent, String.valueOf(e));
        } finally {
            // connection is still null when new URL or openConnection threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return;
    }

    // Makes a broadcast of the action that carries the request's extras back.
    private Intent result(Intent request, String action) {
        Intent intent = new Intent(action);
        // An IntentFilter matches only if it lists every category of the intent, so receivers must
        // declare CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, such as FROM_URI and TO_PATH, so receivers can tell
        // which request a broadcast belongs to.
        intent.putExtras(request);
        return intent;
    }

    private void broadcastError(Intent request, String errorMessage) {
        Intent intent = this.result(request, ACTION_ERROR);
        // ERROR_MESSAGE carries the reason; the copied extras identify the request.
        intent.putExtra("com.bramedex.extra.ERROR_MESSAGE", errorMessage);
        this.broadcast(intent);
        return;
    }

    private void broadcast(Intent intent) {
        // Delivery stays within this process and runs on the main looper.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        return;
    }
}

// Stand-in for the maker's SDK (com.nd.smartcan.core), which can't be had: see README.
package com.nd.smartcan.core.download;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.nd.smartcan.core.restful.ResourceException;
import com.nd.smartcan.datatransfer.download.BaseFileDownLoader;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads into the app's external files folder (Downloads) on a background thread, then tells
 * its listener on the main thread. It stands in for Android's DownloadManager, which does not
 * download under Robolectric.
 */
public final class DownloadHandler {

    private static DownloadHandler sInstance;

    private volatile DownloadListener mListener;

    private DownloadHandler() {
    }

    /**
     * One handler; each call sets its listener.
     */
    public static synchronized DownloadHandler getInstance(Context context, DownloadListener listener) {
        if (sInstance == null) {
            sInstance = new DownloadHandler();
        }
        sInstance.mListener = listener;
        return sInstance;
    }

    /**
     * @throws IllegalArgumentException when url is not an http or https url
     */
    public void startNewDownloadTask(Context context, final String url, String title) {
        Uri uri = Uri.parse(url);
        if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) {
            throw new IllegalArgumentException("Can only download HTTP/HTTPS URIs: " + url);
        }
        String name = uri.getLastPathSegment();
        final File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                name == null ? "download" : name);
        final DownloadListener listener = mListener;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                new BaseFileDownLoader().download(url, file, null, new AtomicBoolean());
                main.post(() -> listener.onDownloadFinished("file://" + file.getAbsolutePath()));
            } catch (ResourceException e) {
                main.post(() -> listener.onDownloadFailed(e.getStatus().getCode()));
            } catch (IOException e) {
                main.post(() -> listener.onDownloadFailed(-1));
            }
        }, "download " + title).start();
    }
}

// Stand-in for the maker's SDK (com.nd.smartcan.datatransfer), which can't be had: see README.
package com.nd.smartcan.datatransfer.download;

import com.nd.smartcan.core.restful.ResourceException;
import com.nd.smartcan.core.restful.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads a url into a file with an HTTP GET.
 */
public class BaseFileDownLoader {

    public interface Progress {
        void onProgress(long progress, long total);
    }

    /**
     * @param progress told after each chunk, may be null
     * @param stopped  set to stop the download
     * @throws ResourceException for an answer of 400 or more
     */
    public void download(String url, File file, Progress progress, AtomicBoolean stopped) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            int status = conn.getResponseCode();
            if (status >= 400) {
                throw new ResourceException(new Status(status), "GET " + url + " answered " + status, null, null);
            }
            long total = conn.getContentLengthLong();
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int n;
                while (!stopped.get() && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (progress != null) {
                        progress.onProgress(done, total);
                    }
                }
            }
        } finally {
            conn.disconnect();
        }
    }
}

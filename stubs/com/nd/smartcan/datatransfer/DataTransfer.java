// Stand-in for the maker's SDK (com.nd.smartcan.datatransfer), which can't be had: see README.
package com.nd.smartcan.datatransfer;

import com.nd.smartcan.datatransfer.listener.IDataProcessListener;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs downloads on background threads and tells their listeners on the configured handler; a
 * stopped transfer tells nothing more.
 */
public final class DataTransfer {

    private static final DataTransfer INSTANCE = new DataTransfer();

    private final ExecutorService mExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "datatransfer");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Transfer> mTransfers = new ConcurrentHashMap<String, Transfer>();
    private final AtomicLong mNextId = new AtomicLong(1);
    private volatile DataTransferConfiguration mConfiguration;

    private static final class Transfer {
        final AtomicBoolean mStopped = new AtomicBoolean();
        final File mFile;
        volatile boolean mDeleteFile;

        Transfer(File file) {
            mFile = file;
        }
    }

    private DataTransfer() {
    }

    public static DataTransfer getInstance() {
        return INSTANCE;
    }

    public void init(DataTransferConfiguration configuration) {
        mConfiguration = configuration;
    }

    /**
     * @return the id that stop takes
     */
    public String downFile(final String url, final String localPath, final IDataProcessListener listener) {
        final String id = String.valueOf(mNextId.getAndIncrement());
        final Transfer transfer = new Transfer(new File(localPath));
        final DataTransferConfiguration conf = mConfiguration;
        mTransfers.put(id, transfer);
        mExecutor.execute(() -> {
            tell(conf, transfer, () -> listener.onNotifyBeginExecute(url, localPath, true));
            try {
                conf.mFileDownloader.download(url, transfer.mFile, (progress, total) -> tell(conf, transfer,
                        () -> listener.onNotifyProgress(url, localPath, true, progress, total)), transfer.mStopped);
                tell(conf, transfer, () -> listener.onNotifyPostExecute(url, localPath, true, localPath));
            } catch (IOException | RuntimeException e) {
                tell(conf, transfer, () -> listener.onNotifyPostFail(url, localPath, true, e));
            } finally {
                if (!transfer.mStopped.get()) {
                    mTransfers.remove(id);
                }
                if (transfer.mStopped.get() && transfer.mDeleteFile) {
                    transfer.mFile.delete();
                }
            }
        });
        return id;
    }

    /**
     * A transfer stopped without deleting stays known, so that a later stop can remove its file.
     *
     * @param deleteFile true: the partial file is removed
     */
    public void stop(String id, boolean deleteFile) {
        Transfer transfer = id == null ? null : deleteFile ? mTransfers.remove(id) : mTransfers.get(id);
        if (transfer != null) {
            transfer.mDeleteFile = deleteFile;
            transfer.mStopped.set(true);
            if (deleteFile) {
                transfer.mFile.delete();
            }
        }
    }

    private static void tell(DataTransferConfiguration conf, final Transfer transfer, final Runnable call) {
        conf.mHandler.post(() -> {
            if (!transfer.mStopped.get()) {
                call.run();
            }
        });
    }
}

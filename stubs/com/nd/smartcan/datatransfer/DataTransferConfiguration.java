// Stand-in for the maker's SDK (com.nd.smartcan.datatransfer), which can't be had: see README.
package com.nd.smartcan.datatransfer;

import android.content.Context;
import android.os.Handler;

import com.nd.smartcan.datatransfer.download.BaseFileDownLoader;

public final class DataTransferConfiguration {

    final BaseFileDownLoader mFileDownloader;
    final Handler mHandler;

    private DataTransferConfiguration(Builder builder) {
        mFileDownloader = builder.mFileDownloader;
        mHandler = builder.mHandler;
    }

    public static final class Builder {

        private BaseFileDownLoader mFileDownloader = new BaseFileDownLoader();
        private Handler mHandler;

        public Builder(Context context) {
            mHandler = new Handler(context.getMainLooper());
        }

        public Builder fileDownloader(BaseFileDownLoader fileDownloader) {
            mFileDownloader = fileDownloader;
            return this;
        }

        /**
         * The handler that the listeners are called on.
         */
        public Builder handler(Handler handler) {
            mHandler = handler;
            return this;
        }

        public DataTransferConfiguration build() {
            return new DataTransferConfiguration(this);
        }
    }
}

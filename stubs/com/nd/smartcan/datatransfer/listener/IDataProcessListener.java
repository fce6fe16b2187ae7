// Stand-in for the maker's SDK (com.nd.smartcan.datatransfer), which can't be had: see README.
package com.nd.smartcan.datatransfer.listener;

/**
 * Hears how a transfer goes; called on the configuration's handler.
 */
public interface IDataProcessListener {

    void onNotifyBeginExecute(String remoteUrl, String localFilePath, boolean isDownFile);

    void onNotifyProgress(String remoteUrl, String localFilePath, boolean isDownFile, long progress, long total);

    /**
     * @param result the local path
     */
    void onNotifyPostExecute(String remoteUrl, String localFilePath, boolean isDownFile, Object result);

    void onNotifyPostFail(String remoteUrl, String localFilePath, boolean isDownFile, Exception e);
}

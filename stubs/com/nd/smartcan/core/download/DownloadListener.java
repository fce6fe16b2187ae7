// Stand-in for the maker's SDK (com.nd.smartcan.core), which can't be had: see README.
package com.nd.smartcan.core.download;

public interface DownloadListener {

    /**
     * @param uriString file:// and the path of the downloaded file
     */
    void onDownloadFinished(String uriString);

    /**
     * @param errCode the HTTP status, or -1
     */
    void onDownloadFailed(int errCode);
}

/*
 * Callbacks a DownloadModel makes on the main thread; the percentages come from its
 * getDownloadPercent.
 */
package com.dx.download.multiplex;

public interface IDownloadListener {

    void onDownloadWait(int percentNum);

    void onDownloadPause(int percentNum);

    void onDownloadUpdate(int percentNum);

    void onDownloadError(String errorMsg, int percentNum, int code);

    void onDownloadModelDelete(boolean deleted);

    void onDownloadFinish(String filePath);
}

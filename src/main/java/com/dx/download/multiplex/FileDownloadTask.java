/*
 * Fetches a model's URL into its temporary file on a background thread, resuming after the bytes
 * already on disk with an HTTP Range header. Progress lives in the volatile fields downloaded,
 * length and error, which the model reads on the main thread after each message. report sends the
 * task itself as msg.obj, so the model can drop reports from tasks it has released. cancel only
 * sets a flag, which the loop checks between reads; the thread then returns without a final
 * report.
 */
package com.dx.download.multiplex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a model's URL on its own thread, going on after the bytes already in its temporary
 * file, and reports to the model until the model stops it.
 */
public class FileDownloadTask extends Thread {

    /**
     * The finish and error kinds come from DownloadManager; equal values would fail to compile as
     * case labels in handleMessage.
     */
    static final int DOWNLOAD_TASK_UPDATE = 7;

    private final DownloadModel model;
    private volatile boolean cancelled;
    volatile long downloaded;
    /**
     * Stays -1 when the response gives no content length; the model uses only positive values.
     */
    volatile long length = -1;
    volatile String error;

    public FileDownloadTask(DownloadModel model) {
        this.model = model;
    }

    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            File file = model.getTempFile();
            // File.length is 0 for a missing file, so a fresh download sends no Range.
            downloaded = file.length();
            connection = (HttpURLConnection) new URL(model.getInitDownloadUrl()).openConnection();
            if (downloaded > 0) {
                // E.g. 32768 bytes on disk gives "bytes=32768-".
                connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
            }
            // This sends the request; for HttpURLConnection an error status makes it throw an
            // IOException, which is caught below.
            InputStream in = connection.getInputStream();
            // Only 206 appends; with a 200 the server sent the whole file, so the file is
            // truncated and counting restarts at 0.
            boolean append = connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
            if (!append) {
                downloaded = 0;
            }
            if (connection.getContentLengthLong() >= 0) {
                // Total equals offset plus remaining bytes, e.g. 32768 + 32768 = 65536.
                length = downloaded + connection.getContentLengthLong();
            }
            OutputStream out = new FileOutputStream(file, append);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after a read and before the write, so a cancelled task writes
                    // nothing more; the return still goes through the finally blocks that close
                    // the streams and disconnect.
                    if (cancelled) {
                        return;
                    }
                    out.write(buffer, 0, count);
                    downloaded += count;
                    // One message per buffer read.
                    report(DOWNLOAD_TASK_UPDATE);
                }
            } finally {
                out.close();
                in.close();
            }
            // Sent only after both streams are closed, so the file is complete on disk when the
            // model checks it.
            report(DownloadManager.DOWNLOAD_TASK_FINISH);
        } catch (IOException e) {
            error = e.toString();
            report(DownloadManager.DOWNLOAD_TASK_ERROR);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void report(int what) {
        // The message targets the model's main-looper handler.
        model.handler.obtainMessage(what, this).sendToTarget();
    }
}

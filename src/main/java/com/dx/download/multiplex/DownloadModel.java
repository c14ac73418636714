/*
 * Tracks one download's state and progress and drives its FileDownloadTask. toStart asks the
 * manager for a task or falls back to waiting. The task thread posts messages through handler, and
 * handleMessage copies sizes from the task, then reports progress, sets the error state, or hands
 * the model to the manager when it finishes. Each state change made here is saved through
 * updateProvider, and DownloadModelProvider reads and restores the package-private fields
 * directly. releaseTask cancels the task and hands it back to the manager; any later report from
 * that task is dropped because it no longer matches task.
 */
package com.dx.download.multiplex;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;

/**
 * One download. Its state changes and listener calls all happen on the main thread; its task
 * reports to it with messages.
 */
public class DownloadModel implements Handler.Callback {

    /**
     * These values are stored in the state column, so changing one would make saved rows read as a
     * different state.
     */
    static final int STATE_NEW = 0;
    static final int STATE_FINISHED = 1;
    static final int STATE_RUNNING = 2;
    static final int STATE_PAUSED = 3;
    static final int STATE_WAITING = 4;
    static final int STATE_ERROR = 5;
    /**
     * Set by toPause(false), and by selectAll for rows saved while running or waiting; isPaused
     * does not count it.
     */
    static final int STATE_STOPPED = 6;

    final long id;
    final String downloadUrl;
    final String savePath;
    /**
     * Only a file name; getTempFile puts it in savePath's parent directory.
     */
    final String fileNameTmp;
    final byte priority;
    /**
     * May be 0 or negative when unknown; handleMessage then takes the length the task reports.
     */
    long fileSize;
    long downloadedSize;
    int state = STATE_NEW;
    String cfgFileMD5;
    String errorMsg;

    /**
     * Bound to the main looper, so handleMessage and every state change it makes run on the main
     * thread, while tasks post from their own threads.
     */
    final Handler handler = new Handler(Looper.getMainLooper(), this);
    private final DownloadManager manager;
    private IDownloadListener listener;
    private FileDownloadTask task;

    public DownloadModel(long id, String downloadUrl, String savePath, String fileNameTmp, long fileSize,
                         byte priority, DownloadManager manager) {
        this.id = id;
        this.downloadUrl = downloadUrl;
        this.savePath = savePath;
        this.fileNameTmp = fileNameTmp;
        this.fileSize = fileSize;
        this.priority = priority;
        this.manager = manager;
    }

    public long getId() {
        return id;
    }

    public String getInitDownloadUrl() {
        return downloadUrl;
    }

    public int getState() {
        return state;
    }

    public boolean isRun() {
        return state == STATE_RUNNING;
    }

    public boolean isWait() {
        return state == STATE_WAITING;
    }

    public boolean isPaused() {
        // A model that was added but never started counts as paused; STATE_STOPPED does not.
        return state == STATE_NEW || state == STATE_PAUSED;
    }

    public boolean isError() {
        return state == STATE_ERROR;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setCfgFileMD5(String cfgFileMD5) {
        this.cfgFileMD5 = cfgFileMD5;
    }

    public void setDonwloadListener(IDownloadListener listener) {
        this.listener = listener;
    }

    public IDownloadListener getDownloadListener() {
        return listener;
    }

    public int getDownloadPercent() {
        // Multiplies before dividing so integer division keeps the result, e.g. 32768 * 100 /
        // 65536 = 50; an unknown size gives 0.
        return fileSize > 0 ? (int) (downloadedSize * 100 / fileSize) : 0;
    }

    public long getLeftSize() {
        // Clamps at 0, e.g. fileSize 0 with 1000 bytes downloaded gives 0 rather than -1000.
        return Math.max(fileSize - downloadedSize, 0);
    }

    File getTempFile() {
        // E.g. savePath /x/a with fileNameTmp a.tmp gives /x/a.tmp; each call builds a new File.
        return new File(new File(savePath).getParentFile(), fileNameTmp);
    }

    /**
     * Runs on a free task, or waits for one.
     */
    public void toStart() {
        // A running model keeps its task; no second task is taken.
        if (isRun()) {
            return;
        }
        // A null result means no task is free.
        task = manager.getEmptyAndCreateTask(this);
        if (task == null) {
            // The model stays waiting until something calls toStart on it again, such as
            // startNextWaiting after another model frees its task.
            state = STATE_WAITING;
            updateProvider();
            if (listener != null) {
                listener.onDownloadWait(getDownloadPercent());
            }
            return;
        }
        state = STATE_RUNNING;
        updateProvider();
        task.start();
    }

    public void toNext() {
        // A finished model is not fetched again.
        if (state != STATE_FINISHED) {
            toStart();
        }
    }

    public void toPause() {
        toPause(true);
    }

    /**
     * @param byUser true for the user's pause; false for a stop by the program, which
     *               notifyDownloadTaskStart undoes
     */
    public void toPause(boolean byUser) {
        // Only running or waiting models change; every other state returns untouched.
        if (!isRun() && !isWait()) {
            return;
        }
        // False for a waiting model, which holds no task.
        boolean freed = releaseTask();
        state = byUser ? STATE_PAUSED : STATE_STOPPED;
        updateProvider();
        if (byUser) {
            if (listener != null) {
                listener.onDownloadPause(getDownloadPercent());
            }
            // Only a freed task opens a slot, so pausing a waiting model starts nothing; a program
            // stop neither calls the listener nor starts another model.
            if (freed) {
                startNextWaiting();
            }
        }
    }

    /**
     * Stops its task, which would go on writing, and removes its temporary file.
     */
    public void deleteFile() {
        releaseTask();
        // The result of delete is ignored, and state and downloadedSize are left as they are.
        getTempFile().delete();
    }

    public void toDelete() {
        deleteFile();
        if (listener != null) {
            // Always reports true, whether or not a temporary file existed.
            listener.onDownloadModelDelete(true);
        }
    }

    public boolean checkSize() {
        // Needs an exact byte match, e.g. 65536 bytes on disk against an expected 65537 gives
        // false.
        return getTempFile().length() == fileSize;
    }

    public void processWhenOk(boolean verifyResult) {
        if (verifyResult) {
            File saved = new File(savePath);
            // Any old file at savePath is removed first, as renameTo may not replace an existing
            // file.
            saved.delete();
            getTempFile().renameTo(saved);
            state = STATE_FINISHED;
            if (listener != null) {
                listener.onDownloadFinish(savePath);
            }
        } else {
            // The temporary file goes and the count resets, so a later start begins at byte 0.
            deleteFile();
            downloadedSize = 0;
            toError("file size check failed");
        }
    }

    public void updateProvider() {
        DownloadModelProvider provider = manager.getProvider();
        // The provider can be null, as after XTOL's onDestroy; the change is then kept only in
        // memory.
        if (provider != null) {
            provider.update(this);
        }
    }

    /**
     * cancel only sets a flag, so the thread may still post once more; handleMessage drops that
     * report because task is null by then.
     */
    private boolean releaseTask() {
        if (task == null) {
            return false;
        }
        task.cancel();
        manager.releaseDownloadTask(task);
        task = null;
        return true;
    }

    private void startNextWaiting() {
        // The manager chooses the model; null means none is waiting.
        DownloadModel next = manager.getNextRunningTasks();
        if (next != null) {
            next.toStart();
        }
    }

    private void toError(String msg) {
        state = STATE_ERROR;
        errorMsg = msg;
        updateProvider();
        if (listener != null) {
            // The code argument is always 0 here.
            listener.onDownloadError(errorMsg, getDownloadPercent(), 0);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // report passes the task itself as msg.obj.
        FileDownloadTask reporter = (FileDownloadTask) msg.obj;
        // A released task no longer matches, since task is then null or a newer task, so its
        // report cannot overwrite downloadedSize.
        if (reporter != task) {
            return true; // a stopped task's last report
        }
        // Sizes are copied before the switch, so every message kind sees the task's latest
        // numbers.
        downloadedSize = reporter.downloaded;
        // Only an unknown size is filled in; a known size is kept so checkSize can catch a
        // mismatch.
        if (fileSize <= 0 && reporter.length > 0) {
            fileSize = reporter.length;
        }
        switch (msg.what) {
            case FileDownloadTask.DOWNLOAD_TASK_UPDATE:
                if (listener != null) {
                    listener.onDownloadUpdate(getDownloadPercent());
                }
                break;
            case DownloadManager.DOWNLOAD_TASK_ERROR:
                // The task is released first so that its slot is free for startNextWaiting.
                releaseTask();
                toError(reporter.error);
                startNextWaiting();
                break;
            case DownloadManager.DOWNLOAD_TASK_FINISH:
                // The task is returned before the manager takes over the finished model.
                releaseTask();
                manager.procFinised(this);
                break;
            default:
        }
        // True marks the message as handled.
        return true;
    }
}

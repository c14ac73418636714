/*
 * Keeps a queue of download models in memory, mirrors it in a DownloadModelProvider store, and
 * links callers, the models and a two-slot pool of FileDownloadTask workers. The queue is filled
 * from the store on first use, through getAllTasks or notifyStart, and every add or delete changes
 * both queue and store. Models change their own state and call back into procFinised,
 * getEmptyAndCreateTask and releaseDownloadTask. When a model finishes, the next waiting model is
 * started. pauseAndResume pauses and saves every model, then uses a Handler on this object to
 * resume them half a second later; notifyFinish pauses and saves all models and then closes the
 * store.
 */
package com.dx.download.multiplex;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import com.dx.xtol.DK.XTOL;

import java.io.File;
import java.util.Vector;

public class DownloadManager implements Handler.Callback {

    private static final String TAG = DownloadManager.class.getName();

    public final static int MAX_DOWNLOAD_TASK = 3;
    static final int DOWNLOAD_TASK_CREATE = 1;

    static final int DOWNLOAD_TASK_PAUSE = 2;
    static final int DOWNLOAD_TASK_ERROR = 3;
    static final int DOWNLOAD_TASK_CLOSE = 4;
    static final int DOWNLOAD_TASK_DELETE = 5;
    static final int DOWNLOAD_TASK_FINISH = 6;
    /**
     * What-code of the delayed message built in pauseAndResume and matched in handleMessage.
     */
    final int RESTART = 1;
    /**
     * Set on the first initAllTasks call so the stored rows are copied into the queue only once
     * per manager.
     */
    private boolean initialized = false;

    private DownloadModelProvider provider;
    private Vector<DownloadModel> downloadQueue;

    /**
     * Worker slots, where a null entry is free: getEmptyAndCreateTask fills the first free slot
     * and releaseDownloadTask clears it, so at most two tasks are held at once.
     */
    private FileDownloadTask[] downloadTasks = new FileDownloadTask[2];

    public DownloadManager() {
        // Opens the store under the name "download", version 1, with the activity from XTOL as its
        // context.
        provider = new DownloadModelProvider(XTOL.getActivity(),"download",null,1);
        downloadQueue = new Vector<DownloadModel>(0);
    }

    /**
     * Returns the first queued model that is running and not in error; the priority argument plays
     * no part in the scan.
     */
    public synchronized DownloadModel getRunningTask(int priority) {

        for (DownloadModel model : downloadQueue) {
            if (model != null && !model.isError()
                    && model.isRun()) {
                return model;
            }
        }
        return null;
    }

    public void initAllTasks(){
        if(!initialized){
            initialized = true;
            // If selectAll returns null the queue is left as it is, but initialized stays true, so
            // the store is not read again.
            Vector<DownloadModel> tasks = provider.selectAll();
            if(tasks != null){
                downloadQueue.addAll(tasks);
                tasks.clear(); //回收
            }
        }
    }

    /**
     * 获取可下载模型
     *
     * @return
     */
    public synchronized DownloadModel getNextRunningTasks() {
        // Queue order decides, so the earliest added waiting model comes first; null when nothing
        // is waiting.
        for (DownloadModel model : downloadQueue) {
            if (model != null && model.isWait()) {
                return model;
            }
        }
        return null;
    }

    /**
     * 删除下载模型
     *
     * @param model
     */
    public void deleteDownloadModel(DownloadModel model) {
        // The store row is removed only when a model with the same id was found and removed from
        // the queue, so deleting a model that is not queued leaves the store untouched.
        if (model != null && delete(downloadQueue, model) && provider!= null) {
            provider.delete(model);
        }
    }

    /**
     * 删除下载模型
     *@param list
     * @param model
     */
    private boolean delete(Vector<DownloadModel> list, DownloadModel model) {
        // Matches by id, not identity; returning right after remove keeps the for-each iterator
        // from advancing over the changed vector.
        for (DownloadModel m : list) {
            if (m.getId() == model.getId()) {
                list.remove(m);
                return true;
            }
        }
        return false;
    }

    protected boolean isModelInDownloadQueue(DownloadModel model){
        // Uses the model's equals rather than the id comparison the search methods use.
        return downloadQueue.contains(model);
    }

    public DownloadModelProvider getProvider(){
        return provider;
    }

    public Vector<DownloadModel> getAllTasks(){
        initAllTasks();
        // Hands out the live vector, so callers see later adds and removals.
        return downloadQueue;
    }



    public void addDonwloadTask(int id,String downloadUrl,String savePath,String fileNameTmp,long fileSize,String basicFileMD5,byte priority,IDownloadListener listener){
        // Looks up by id; if the queued model's URL differs from downloadUrl, its file and record
        // are dropped and null comes back, so a fresh model is built.
        DownloadModel model = getDownloadModel(id,downloadUrl, fileSize);
        if(model == null){
            // Passes this manager so the model can reach the task slots and procFinised.
            model = new DownloadModel(id,downloadUrl,savePath,fileNameTmp,fileSize,priority,this);
            model.setDonwloadListener(listener);
            model.setCfgFileMD5(basicFileMD5);
            addDownloadModel(model);
            model.toStart();
        }else{
            // An existing model keeps its progress; only its listener is replaced before it starts
            // again.
            model.setDonwloadListener(listener);
            model.toStart();
        }
    }



    private void addDownloadModel(DownloadModel model) {
        // If a model with the same id is queued and has the same URL, the new model is neither
        // queued nor stored; if the URL differs, the old one is removed first.
        DownloadModel downloadModel = searchDownloadModel(downloadQueue, model);
        boolean added = false;
        if(downloadModel == null){
            added = true;
        }else if(needRedownload(downloadModel,model)){
            deleteDownloadModel(downloadModel);
            added = true;
        }
        if(added){
            // Queue and store change together under the manager lock, as seen from the other
            // synchronized methods.
            synchronized (this){
                downloadQueue.add(model);
                provider.insert(model);
            }
        }
    }

    protected FileDownloadTask getEmptyAndCreateTask(DownloadModel model){

        // Returns null when both slots are taken.
        for (int i = 0; i< downloadTasks.length; i++){
            if(downloadTasks[i] == null){
                downloadTasks[i] = new FileDownloadTask(model);
                return downloadTasks[i];
            }
        }
        return null;
    }

    protected void releaseDownloadTask(FileDownloadTask downloadTask) {
        for (int i = 0; i< downloadTasks.length; i++){
            // Compares by reference and clears every slot that holds this task.
            if(downloadTasks[i] == downloadTask){
                downloadTasks[i] = null;
            }
        }
    }

    public boolean requestDownloadState(long model_id, IDownloadListener listener) {
        if (listener == null) {
            return false;
        }
        DownloadModel model = searchDownloadModel(downloadQueue,model_id);
        if(model != null){
            // The caller's listener replaces the model's, so later callbacks go to it.
            if(model.getDownloadListener() != listener){
                model.setDonwloadListener(listener);
            }
            // Reports the current state once: new and paused both report as a pause, and any other
            // state, such as stopped, returns false even though the model exists.
            switch (model.getState()){
                case DownloadModel.STATE_WAITING:
                    listener.onDownloadWait(model.getDownloadPercent());
                    return true;
                case DownloadModel.STATE_NEW:
                case DownloadModel.STATE_PAUSED:
                    listener.onDownloadPause(model.getDownloadPercent());
                    return true;
                case DownloadModel.STATE_RUNNING:
                    listener.onDownloadUpdate(model.getDownloadPercent());
                    return true;
                case DownloadModel.STATE_ERROR:
                    listener.onDownloadError(model.getErrorMsg(),model.getDownloadPercent(),0);
                    return true;
            }
        }
        return false;
    }

    public void downloadingNextAction(long model_id){
        DownloadModel tmp = searchDownloadModel(downloadQueue,model_id);
        if(tmp != null){
            tmp.toNext();
        }
    }

    public boolean isDonwloadModelExist(long model_id,String downloadUrl){
        DownloadModel tmp = searchDownloadModel(downloadQueue, model_id);
        if(tmp  != null){
            // True only when the id matches and the URL recorded at creation equals downloadUrl
            // exactly.
            if(tmp.getInitDownloadUrl().equals(downloadUrl))
                return true;
        }
        return false;
    }

    public boolean isDownloadPause(long model_id){
        DownloadModel tmp = searchDownloadModel(downloadQueue, model_id);
        if(tmp != null){
            return tmp.isPaused();
        }
        return false;
    }

    public boolean stopDownload(long model_id){
        DownloadModel tmp = searchDownloadModel(downloadQueue, model_id);
        if(tmp != null){
            tmp.toPause();
            return true;
        }
        return false;
    }

    public void deleteDownloadFile(long model_id,IDownloadListener listener) {
        DownloadModel tmp = searchDownloadModel(downloadQueue, model_id);
        if(tmp != null){
            // Paused first so the transfer is halted before the model is told to delete and is
            // dropped from queue and store.
            tmp.toPause();
            tmp.toDelete();
            deleteDownloadModel(tmp);
        }else{
            // Only the not-found case calls the listener, with false.
            listener.onDownloadModelDelete(false);
        }
    }

    private boolean needRedownload(DownloadModel model, String newDownloadUrl){
        // A null URL on either side counts as unchanged, so nothing is downloaded again.
        if(model != null && newDownloadUrl != null){
            if(model.getInitDownloadUrl() != null){
                return !model.getInitDownloadUrl().equals(newDownloadUrl);
            }
        }
        return false;
    }

    public DownloadModel getDownloadModel(long model_id,String newDownloadUrl,long defaultFileSize){
        DownloadModel tmp = searchDownloadModel(downloadQueue, model_id);
        if(tmp != null) {
            if(needRedownload(tmp,newDownloadUrl)){ //check url error and delete the model;
                // On a URL mismatch the partial file goes as well as the record, so the caller
                // starts from zero.
                tmp.deleteFile();
                deleteDownloadModel(tmp);
                tmp = null;
            }
        }
        return tmp;
    }


    /**
     * 文件校验
     * @param model
     */
    public synchronized void procFinised(DownloadModel model){


        // Only a model that passes checkSize leaves queue and store; one that fails stays queued,
        // and processWhenOk gets the result either way.
        boolean verifyResult = model.checkSize();
        if(verifyResult){
            deleteDownloadModel(model);
        }

        model.processWhenOk(verifyResult);
        //download the next model;
        DownloadModel nextModel = getNextRunningTasks();
        if(nextModel != null){
            nextModel.toStart();
        }
    }

    public void notifyDownloadTaskStart(){

        for (DownloadModel model : downloadQueue) {
            // Only stopped models restart; paused or failed ones keep their state.
            if(model.getState() == DownloadModel.STATE_STOPPED){
                model.toStart();
            }
        }
    }

    /**
     * 文件地址改变；需要重新下载
     *
     * @param oldModel
     * @param newModel
     * @return
     */
    private boolean needRedownload(DownloadModel oldModel,
                                   DownloadModel newModel) {
        if (oldModel == null || newModel == null) {
            return false;
        }
        if(oldModel.getInitDownloadUrl() != null && newModel.getInitDownloadUrl() != null){
            return !oldModel.getInitDownloadUrl().equals(newModel.getInitDownloadUrl());
        }
        return false;
    }

    /**
     * 查找下载模型
     *
     * @param queue
     * @param model
     * @return
     */
    private DownloadModel searchDownloadModel(Vector<DownloadModel> queue,
                                              DownloadModel model) {
        // Matches on id only, and the first match wins.
        for (DownloadModel m : queue) {
            if (m.getId() == model.getId()) {
                return m;
            }
        }
        return null;
    }

    /**
     * 查找下载模型
     *
     * @param queue
     * @param model_id
     * @return
     */
    private synchronized DownloadModel searchDownloadModel(Vector<DownloadModel> queue,
                                              long  model_id) {
        // This overload is synchronized, so id lookups wait while procFinised or the other
        // synchronized scans run.
        for (DownloadModel m : queue) {
            if (m.getId() == model_id) {
                return m;
            }
        }
        return null;
    }




    /**
     * 运行下一个下载项
     */
    public void toNext(DownloadModel model) {
        if (model != null){
            // Runs toNext under the manager lock, so it is serialized with the synchronized queue
            // operations.
            synchronized (this) {
                model.toNext();
            }
        }
    }

    void notifyStart() {
        // Loads the stored tasks on the first call; later calls do nothing.
        initAllTasks();
    }

    public boolean hasEnoughStorage(long fileSize){
        long leftSize = 0L;
        Vector<DownloadModel> models = getAllTasks();
        for(DownloadModel model : models){
            if(model != null){
                leftSize += model.getLeftSize();
            }
        }
        // For example, queued models with 5 MB and 3 MB left plus a new 10 MB file need 5 + 3 + 10
        // + 1 = 19 MB free.
        long targetFileSize = leftSize + fileSize + 1024L * 1024L; //保留1MB空间；
        return hasEnoughSDStorage(targetFileSize);
    }

    public boolean hasEnoughSDStorage(long minSize){
        return getSDCardAvailableCount() >= minSize;
    }

    public static long getSDCardAvailableCount() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        // Both values are held as long before multiplying, so the free-byte product is computed in
        // long arithmetic.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    public void notifyFinish() {
        for (DownloadModel model : downloadQueue) {
            if(model != null){
                model.toPause(false);
                model.updateProvider();
            }
        }
        // After this the field is null, and deleteDownloadModel then skips the store.
        if(provider != null){
            provider.close();
            provider = null;
        }
    }

    public void pauseAndResume(){
        Vector<DownloadModel> models = new Vector<DownloadModel>();
        for (DownloadModel model : downloadQueue) {
            if(model != null){
                // The state is checked before toPause changes it, so only models that were waiting
                // or running are remembered for restart.
                if(model.isWait() || model.isRun()){
                    models.add(model);
                }
                model.toPause(false);
                model.updateProvider();
            }
        }
        if(models.size() > 0){
            if(handler == null){
                // Handler(Callback) binds to the calling thread's looper, so handleMessage later
                // runs on that thread.
                handler = new Handler(this);
            }
            Message msg = handler.obtainMessage(RESTART,models);
            // Waits 500 ms before the remembered models are resumed.
            handler.sendMessageDelayed(msg, 500L);
        }
    }

    /**
     * Created on the first pauseAndResume that has models to resume, then reused.
     */
    Handler handler;

    protected long extractId(long id,byte priority){
        // int shift and int mask
        int sign = priority << 60;
        // The int shift uses only the low five bits of 60, so priority is shifted by 28; for
        // priority 1 this gives 0x10000000, and the id is reduced by 268435456.
        return id - (sign & 0xf0000000);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case RESTART:
                // msg.obj is the vector pauseAndResume sent; any other what-code returns false and
                // leaves the message unhandled.
                Vector<DownloadModel> models = (Vector<DownloadModel>) msg.obj;
                if(models != null){
                    for(DownloadModel model : models){
                        if(model != null){
                            model.toNext();
                        }
                    }
                }
                return true;
            default:
        }
        return false;
    }

}

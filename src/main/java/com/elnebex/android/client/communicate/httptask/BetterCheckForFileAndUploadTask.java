/*
 * Uploads one file described by an AbstractFileItemInfo, and skips the transfer when the server
 * already holds the same content. run checks that uploads are still allowed, then doUploadRequest
 * builds the local file, computes its MD5 and asks the server about it by checksum and size.
 * Depending on the answer it marks the file done, restores a copy deleted on the server, copies
 * from an existing server revision, or calls uploadFile to send the bytes. uploadFile may create a
 * missing mount point once and restart the whole check. Every successful path ends in
 * updateDBAndFinish, and the tasks run on a shared static pool that execute recreates after
 * shutdownThreadPool.
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.communicate.JottaXmlParser;
import com.elnebex.android.client.communicate.kevinsawicki.HttpRequest;
import com.elnebex.android.client.contentobserver.NetworkStateReceiver;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.exception.AccountLockedException;
import com.elnebex.android.client.exception.AccountOutOfSpaceException;
import com.elnebex.android.client.exception.AuthorizationException;
import com.elnebex.android.client.exception.HttpNetworkException;
import com.elnebex.android.client.exception.HttpRetryException;
import com.elnebex.android.client.exception.JottaStatusTypes;
import com.elnebex.android.client.exception.PreProcessUploadException;
import com.elnebex.android.client.exception.UpdateDbTaskFailedException;
import com.elnebex.android.client.exception.UploadCanceledException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.utility.HttpPath;
import com.elnebex.android.client.utility.Utility;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.activation.MimetypesFileTypeMap;

import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;

public abstract class BetterCheckForFileAndUploadTask extends BetterHttpBaseTask<Void, Object> {

    /**
     * Threads are numbered from 1 and run at NORM_PRIORITY + 3, that is priority 8, above ordinary
     * threads.
     */
    private static ThreadFactory uploadThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            String tname = "BetterCheckForFileAndUploadTask Thread#" + mCount.getAndIncrement();
            JottaLog.eee("||%|| Thread name >" + tname);
            Thread t = new Thread(r, tname);
            t.setPriority(Thread.NORM_PRIORITY + 3);
            return t;
        }
    };

    /**
     * Shared by every upload task and by any pool that execute recreates. With 8 core threads,
     * extra threads up to 50 start only once all 150 slots are full. Past that, DiscardPolicy
     * silently drops the submitted task, so it never runs.
     */
    public static BlockingQueue<Runnable> uploadThreadWorkQueue = new LinkedBlockingQueue(150);
    public static ThreadPoolExecutor uploadThreadPoolExecutor = new ThreadPoolExecutor(8, //core pool size
            50, // max pool size
            1L, //keep-alive time for idle threads
            TimeUnit.SECONDS,
            uploadThreadWorkQueue, //store waiting tasks
            uploadThreadFactory, //factory to use when creating new Threads
            new ThreadPoolExecutor.DiscardPolicy()
    );

    protected JottaXmlParser parser = new JottaXmlParser();
    /**
     * Set by doUploadRequest through makeFile, and built again on each pass through it.
     */
    protected File file;
    /**
     * Filled in doUploadRequest and reused by uploadFile as a header and a form parameter.
     */
    protected String md5;
    protected long size;
    protected String mimeType = null;
    protected UpdateDbTask _updateDbTask = null;
    protected SyncType syncType;
    protected long    lastModifiedDate;
    protected AbstractFileItemInfo fileItemInfo;
    // Set once the missing mount point was created, so a second 400 fails the upload.
    private boolean mountPointMade = false;

    @Override
    public void execute() {
        // A pool left shut down by shutdownThreadPool is replaced by an identical one that reuses
        // the same work queue, so later uploads still have threads to run on.
        if(uploadThreadPoolExecutor.isShutdown()){
            uploadThreadPoolExecutor =  new ThreadPoolExecutor(8, //core pool size
                    50, // max pool size
                    1L, //keep-alive time for idle threads
                    TimeUnit.SECONDS,
                    uploadThreadWorkQueue, //store waiting tasks
                    uploadThreadFactory, //factory to use when creating new Threads
                    new ThreadPoolExecutor.DiscardPolicy()
            );

        }
        executeOnExecutor(uploadThreadPoolExecutor, parameterT);
    }

    /**
     * shutdown refuses new submissions but lets queued and running uploads finish; the next
     * execute builds a fresh pool.
     */
    public static void shutdownThreadPool() {
            if (uploadThreadPoolExecutor != null && !uploadThreadPoolExecutor.isShutdown() && !uploadThreadPoolExecutor.isTerminating()) {
                uploadThreadPoolExecutor.shutdown();
            }
    }

    protected BetterCheckForFileAndUploadTask(AbstractFileItemInfo uploadListItem) {
        super(uploadListItem, false);
        this.syncType = uploadListItem.syncType;
        this.lastModifiedDate = uploadListItem.modifiedDate;
        this.fileItemInfo = uploadListItem;
        // The check GET in doUploadRequest branches on 200/201, 303 and 404, so all four count as
        // accepted answers during that phase; uploadFile narrows the list to 200/201.
        acceptedCodes = new Integer[] {
                200,
                201,
                303,
                404 };
        retryCodes = new Integer[] {
                500,
                404 };
        // handleMakeMountPoint lowers this to 1 and then sets it back to 2, so the two places must
        // change together.
        MAX_DEFAULT_RETRIES = 2;
    }

    protected abstract void onFileIsUploaded();

    /**
     * The temp file is removed before the subclass hook runs; uploadFile may already have deleted
     * it, in which case File.delete just returns false.
     */
    private void _onFileIsUploaded() {
        //temp files are not needed once the upload is done
        if ((fileItemInfo!=null) && fileItemInfo.isTempFile && file!=null) {
            file.delete();
        }
        onFileIsUploaded();
    }

    @Override
    protected void handleResult(Void v) {
        _onFileIsUploaded();
    }

    protected abstract void onResultFail(Exception exception);

    @Override
    protected void handleException() {
        onResultFail(exception);
    }

    @Override
    protected Void run(Object... params) throws Exception {
        // Stops before any file work if uploads are no longer allowed or the thread has been
        // interrupted.
        abortServiceIfNeeded("BetterCheckForFileAndUploadTask:run()");
        Void resultString = null;

        resultString = doUploadRequest();

        return resultString;
    }

    private Void doUploadRequest() throws Exception {

        try {
            // Any failure to produce the local file is reported as PreProcessUploadException, with
            // the cause only logged.
            file = fileItemInfo.makeFile();
        }catch (Exception e){
            JottaLog.ex(e);
            throw new PreProcessUploadException();
        }

        if(file==null){
            throw new PreProcessUploadException();
        }

        size = file.length();
        try{
            // If checksumming fails, the path is handed to the media scanner before the original
            // exception is rethrown.
            md5 = Utility.createChecksum(file);
        }catch (Exception e){
            MyApplicationAbstract.scanExternalMediaUri(MyApplicationAbstract.getAppContext(), file.getAbsolutePath(), null);
            throw e;
        }
        // The server is asked by content: the query carries the MD5 and the byte size, for example
        // jwfilesize=2048 for a 2 KB file.
        HttpPath uploadHttpPath = HttpPath.buildPath(fileItemInfo);
        uploadHttpPath.addParam(
                new BasicNameValuePair("jwchecksum", md5));
        uploadHttpPath.addParam(
                new BasicNameValuePair("jwfilesize", ""+size));

        HttpRequest httpRequest = makeGetRequest(uploadHttpPath.constructURI().toString());

        int responseStatusCode = httpRequest.code();
        Void result = null;
        // 200/201 come with an XML listing; an empty list means nothing matching is stored yet, so
        // the bytes are uploaded.
        if ((responseStatusCode == 200)||(responseStatusCode == 201)) {
            abortServiceIfNeeded("BetterCheckForFileAndUploadTask:doUploadRequest()");
            Document doc = parser.parseInputStream(httpRequest.buffer());
            JottaLog.d("All ok resp 200 file is on server");
            ArrayList<AbstractFileItemInfo> files = parser.getAllCompletedFileRows(doc);
            if (files.isEmpty()) {
                result =  uploadFile();
            } else if (files.get(0).deleted==null) {
                // A first row with no deleted marker means the same file is already stored, so
                // only the local database is updated.
                JottaLog.w("File is on server! :)");
                updateDBAndFinish();
            } else {
                if (files.get(0).deleted == null) {
                    throw new Exception("Result failed to be parsed!");
                }
                // file is deleted on the server, ask for it to be restored
                HttpPath p = new HttpPath(uploadHttpPath.getPath());
                // The file was deleted on the server: a POST with rs=true restores it. A 303
                // answer becomes HttpRetryException, and any other answer counts as restored.
                p.addParam(new BasicNameValuePair("rs", "true"));
                HttpRequest httpRestoreRequest = makePostRequest(p.constructURI().toString());
                int restoreStatus = httpRestoreRequest.code();
                if (restoreStatus == 303) {
                    throw new HttpRetryException();
                }else {
                    updateDBAndFinish();
                }
            }
        }else if (responseStatusCode == 303){
            // 303 means the server holds this content somewhere else; the first parsed row gives
            // the location and revision to copy from instead of uploading.
            abortServiceIfNeeded("BetterCheckForFileAndUploadTask:doUploadRequest()");
            Document doc = parser.parseInputStream(httpRequest.buffer());
            AbstractFileItemInfo item = parser.getAllCompletedFileRows(doc).get(0);

            // The fixed host prefix of localPath is replaced by "/" and percent escapes are
            // decoded, so a row ending in /jfs/Dev/a%20b.jpg gives /Dev/a b.jpg.
            String copyFrom = URLDecoder.decode(item.localPath.replace("https://jfs.elnebex.com/jfs/", "/"), "UTF-8");
            HttpPath copyPath = HttpPath.buildPath(fileItemInfo);
            copyPath.addParam(new BasicNameValuePair("cpr", copyFrom));
            copyPath.addParam(new BasicNameValuePair("rev", "" + item.currentRevionsNumber));
            HttpRequest http303Req = makePostRequest(copyPath.constructURI().toString());
            int http303ReqStatus = http303Req.code();

            // A copy POST that is answered with another 303 fails the task rather than looping.
            if(http303ReqStatus == 303){
                 throw new Exception("Upload failed, 303 answered 303...");
            }else{
                updateDBAndFinish();
            }
        }else if(responseStatusCode == 404) {
            // 404 means nothing is stored under this checksum, so the file is uploaded.
            JottaLog.d("!!!!!!!!!!!!1 responseStatusCode  === 404 >>>>>" + responseStatusCode);
            result = uploadFile();
        }else {
            // Any other status from the check fails the upload.
            throw new Exception("Upload failed...");
        }
        return result;
    }

    private Void uploadFile() throws Exception {
        JottaLog.d("!!!!!!!!!!!!  uploadFile  !!!!!!!!");
        abortServiceIfNeeded("BetterCheckForFileAndUploadTask:uploadFile()");

        // Epoch milliseconds do not depend on the time zone; this value is used only when the item
        // has no added date.
        long timeNow = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
        // From here on, only 200/201 mean success. This list is read back below to judge the POST
        // status, and handleMakeMountPoint restores the wider list before checking again.
        acceptedCodes = new Integer[]{200, 201};
        // The MIME type is guessed from the file name once and kept if the mount-point path calls
        // uploadFile again.
        if (mimeType == null) {
            mimeType = new MimetypesFileTypeMap().getContentType(file);
        }

        Map<String,String> customHeaders = new HashMap<>();
        customHeaders.put("JMd5", md5);
        customHeaders.put("JSize", Long.toString(file.length()));
        long mdate = fileItemInfo.modifiedDate;
        long adate = fileItemInfo.addedDate;

        // Missing dates fall back in order: an added date of 0 becomes now, then a modified date
        // of 0 becomes the added date. For example, added 0 and modified 0 both become now, while
        // added 5000 and modified 0 give modified 5000.
        if (adate == 0) {
            adate = timeNow;
        }
        if (mdate == 0) {
            mdate = adate;
        }
        // Both dates are sent twice, as form parameters and as the JModified/JCreated headers, in
        // the same ISO 8601 text.
        SimpleDateFormat simpleDateFormat = Configuration.getISO8601();
        String modified=simpleDateFormat.format(mdate);
        String created=simpleDateFormat.format(adate);

        Map<String, String> uparams = new HashMap<>();
        uparams.put("created", created);
        uparams.put("modified", modified);
        uparams.put("md5", md5);
        uparams.put("noNewRevision", "true");

        customHeaders.put("JModified", modified);
        customHeaders.put("JCreated", created);
        String url = HttpPath.buildPath(fileItemInfo).constructURI().toString();
        // Sends the file in one POST and returns only the HTTP status code, which alone decides
        // the outcome below.
        int statusCode = com.elnebex.android.client.communicate.HttpRequest.BETTERpostSocket(url, uparams,
                file, file.length(), file.getName(), mimeType, customHeaders);

        //temp file is no longer needed after the upload attempt
        if (fileItemInfo.isTempFile) {
            // The temp file is deleted whatever the status; a later pass through doUploadRequest
            // rebuilds it with makeFile.
            file.delete();
        }
        Void result = null;
        JottaLog.e("::::::::::::::::::::::::::::::::: statusCode:"+statusCode);
        Set<Integer> acceptedCodesSet = new HashSet<>(Arrays.asList(acceptedCodes));

        // Each account-level failure sets the matching NetworkStateReceiver state before throwing.
        // The two storage codes are handled alike.
        if(acceptedCodesSet.contains(statusCode)){
            updateDBAndFinish();
        }else if(statusCode == JottaStatusTypes.SC_LOCKED.getStatusCode()){
            NetworkStateReceiver.setAccountLocked();
            throw new AccountLockedException();
        }else if(statusCode == JottaStatusTypes.SC_INSUFFICIENT_STORAGE.getStatusCode()){
            NetworkStateReceiver.setNoMoreStorageState();
            throw new AccountOutOfSpaceException();
        }else if(statusCode == JottaStatusTypes.INSUFFICIENT_STORAGE.getStatusCode()){
            NetworkStateReceiver.setNoMoreStorageState();
            throw new AccountOutOfSpaceException();
        }else if(statusCode == JottaStatusTypes.BAD_REQ_MISSING_MP.getStatusCode() && !mountPointMade){
            // A missing mount point is created once, and then the whole check-and-upload starts
            // again from the beginning.
            result = handleMakeMountPoint();
        }else if (statusCode == JottaStatusTypes.UNAUTHORIZED.getStatusCode()) {
            NetworkStateReceiver.setAuthErrorState();
            throw new AuthorizationException();
        }else{
            throw new HttpNetworkException(url, statusCode);
        }

        return result;
    }

    /**
     * Media sync types get a mount point named from the device name plus Media; other types get
     * one built from the sync type.
     */
    private Void handleMakeMountPoint() throws Exception {
        abortServiceIfNeeded("BetterCheckForFileAndUploadTask:handleMakeMountPoint()");
        HttpPath postBuildMpPath;

        if (syncType.isMediaType) {
            postBuildMpPath = HttpPath.buildPath(SettingManager.getInstance().getDeviceName(), "Media");
        } else {
            postBuildMpPath = HttpPath.buildPath(syncType);
        }

        // Only 200/201 count as success for the mount-point POST. MAX_DEFAULT_RETRIES is lowered
        // to 1 for it, and put back after it.
        MAX_DEFAULT_RETRIES=1;
        acceptedCodes = new Integer[] {
                200,
                201 };

        // If this POST throws, mountPointMade stays false and the exception ends the task.
        makePostRequest(postBuildMpPath.constructURI().toString());
        mountPointMade = true;

        // Puts back the check-phase list and retry limit from the constructor before
        // doUploadRequest runs again.
        MAX_DEFAULT_RETRIES = 2;
        acceptedCodes = new Integer[] {
                200,
                201,
                303,
                404 };

        // Restarts from building the file and its checksum; mountPointMade allows only one such
        // extra level.
        return doUploadRequest();
    }

    /**
     * Called before each network phase and before the database update. isInterrupted does not
     * clear the interrupt flag, so later checks see it too.
     */
    private void abortServiceIfNeeded(String callerMethodName) throws UploadCanceledException {
        JottaLog.w("abortServiceIfNeeded -- callerMethodName:" + callerMethodName);
            if (!NetworkStateReceiver.isUploadAllowed() || Thread.currentThread().isInterrupted()) {
                throw new UploadCanceledException();
            }
    }

    private void updateDBAndFinish() throws UpdateDbTaskFailedException {

        // The callbacks are empty because the methods of this object are called directly below and
        // their return values are used.
        _updateDbTask = new UpdateDbTask(this) {
            @Override
            protected void onUpdated() {
            }

            @Override
            protected void onUpdateFail(Exception exception) {
            }
        };

        boolean success = false;
        try {
            abortServiceIfNeeded("BetterCheckForFileAndUploadTask:updateDBAndFinish()");
            // UPLOADS items only get their status updated. Other sync types count as done if they
            // already exist in the database; otherwise they count as done after a successful
            // insert, which is skipped when the row exists.
            if (SyncType.UPLOADS.equals(fileItemInfo.syncType)) {
                success = _updateDbTask.updateSingleFileUploadStatus();
            } else {
                if (_updateDbTask.exsistInDB() || _updateDbTask.insertUploadedFile()) {
                    success = true;
                }
            }
         }catch (Exception e){
            // Any exception, including UploadCanceledException from the check above, is wrapped in
            // UpdateDbTaskFailedException.
            JottaLog.ex(e);
            throw new UpdateDbTaskFailedException(e);
         }

        // A false result from the database step fails the task with no cause attached.
        if (!success) {
            throw new UpdateDbTaskFailedException();
        }
    }
}

/*
 * Downloads one remote file into a local file on a shared static pool of download threads,
 * starting either from an AbstractFileItemInfo or from a bare path with an expected size. run
 * picks the branch by the type of parameterT. Both branches request the path in bin mode, stream
 * it into a file created through DataAccess while publishing cumulative progress, compare the byte
 * count with the expected size, and pass the local path to onProcessResultFile, whose return value
 * becomes the result. A restore-cancel flag in Configuration is polled before and during the
 * transfer. execute and executeBlockUntilHasCapacity create the pool on demand, and
 * shutdownThreadPool stops it and discards queued tasks.
 */
package com.elnebex.android.client.communicate.httptask;

import android.os.SystemClock;

import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.communicate.kevinsawicki.HttpRequest;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.dataaccess.DataAccess;
import com.elnebex.android.client.exception.DownloadCanceledException;
import com.elnebex.android.client.exception.DownloadedFileSizeMismatchException;
import com.elnebex.android.client.exception.HttpNetworkException;
import com.elnebex.android.client.exception.PostProcessResultException;
import com.elnebex.android.client.exception.StorageMediaErrorException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.utility.HttpPath;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.message.BasicNameValuePair;

public abstract class BetterDownloadFileTask extends BetterHttpBaseTask<String, Object> {


    /**
     * Threads are numbered from 1 and run at priority 8, NORM_PRIORITY + 3.
     */
    private static ThreadFactory downloadThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            String tname = "BetterDownloadFileTask Thread#" + mCount.getAndIncrement();
            JottaLog.eee("||%|| Thread name >" + tname);
            Thread t =  new Thread(r, tname);
            t.setPriority(Thread.NORM_PRIORITY + 3);
            return t;
        }
    };

    /**
     * Created lazily by initThreadPool and recreated after shutdown. With 3 core threads, more
     * threads up to 10 start only once the 1000-slot queue is full; after that, AbortPolicy throws
     * RejectedExecutionException.
     */
    public static ThreadPoolExecutor downloadThreadPoolExecutor;
    public static final BlockingQueue<Runnable> downloadThreadWorkQueue = new LinkedBlockingQueue(1000);
    private long fileSize;
    private String filePath;

    private void initThreadPool() {
        if(downloadThreadPoolExecutor==null || downloadThreadPoolExecutor.isShutdown()){
            downloadThreadPoolExecutor = new ThreadPoolExecutor(3, //core pool size
                    10, // max pool size
                    1L, //keep-alive time for idle threads
                    TimeUnit.SECONDS,
                    downloadThreadWorkQueue, //store waiting tasks
                    downloadThreadFactory, //factory to use when creating new Threads
                    new ThreadPoolExecutor.AbortPolicy()
            );
        }
    }

    /**
     * Clearing the queue after shutdown drops downloads that had not started, so they never run;
     * downloads already running continue.
     */
    public static void shutdownThreadPool() {
            if (downloadThreadPoolExecutor != null 
                    && !downloadThreadPoolExecutor.isShutdown() 
                    && !downloadThreadPoolExecutor.isTerminating()) {
                downloadThreadPoolExecutor.shutdown();
                downloadThreadWorkQueue.clear();
            }
    }
    
    /**
     * Unlike executeBlockUntilHasCapacity, a full pool here lets RejectedExecutionException reach
     * the caller.
     */
    @Override
    public void execute() {
        initThreadPool();
        executeOnExecutor(downloadThreadPoolExecutor, parameterT);
    }

    /**
     * Waits one second after each rejection and tries again by recursion, so it returns only once
     * the task is accepted or the pool is found shut down; each rejected attempt adds a stack
     * frame.
     */
    public void executeBlockUntilHasCapacity() {
        initThreadPool();
        if(downloadThreadPoolExecutor.isShutdown() || downloadThreadPoolExecutor.isTerminated()){
            return;
        }

        try {
            executeOnExecutor(downloadThreadPoolExecutor, parameterT);
        } catch (RejectedExecutionException e) {
            // when the queue is full, instead of throwing away the file, rather check if there is capacity
            JottaLog.i("RejectedExecutionException  e:"+e.getMessage());
            SystemClock.sleep(1000);
            executeBlockUntilHasCapacity();
        }
    }

    /**
     * run takes the downloadFileItem branch only when parameterT is an AbstractFileItemInfo.
     */
    protected BetterDownloadFileTask(AbstractFileItemInfo fileItemInfo) {
        super(fileItemInfo);
    }


    /**
     * Passes null to the base and then sets parameterT to the bin-mode URL string, so run takes
     * the downloadUnknownFile branch, which rebuilds its URL from filePath.
     */
    protected BetterDownloadFileTask(String filePath, long fileSize) {
        super(null);
        this.fileSize = fileSize;
        this.filePath = filePath;
        HttpPath httpPath = new HttpPath(filePath);
        httpPath.addParam(new BasicNameValuePair("mode", "bin"));
        parameterT = httpPath.constructURI().toString();
    }

    @Override
    protected String run(Object... params) throws Exception {
        // Checked before any local file is created, so a cancelled restore that stops here leaves
        // no new file behind.
        if (Configuration.isCanceledRestore()) {
            throw new DownloadCanceledException();
        }
        return (parameterT instanceof AbstractFileItemInfo) ? 
                downloadFileItem() : 
                downloadUnknownFile();
    }

    protected abstract String onProcessResultFile(String file) throws PostProcessResultException;

    public abstract void onResultReady(String file);

    public abstract void onFail(Exception exception);

    @Override
    protected void handleResult(String filePath) {
        onResultReady(filePath);
    }

    @Override
    protected void handleException() {
        onFail(exception);
    }

    private String downloadFileItem() throws IOException, HttpNetworkException, DownloadedFileSizeMismatchException, PostProcessResultException, StorageMediaErrorException, DownloadCanceledException {
        BufferedOutputStream out = null;
        BufferedInputStream stream = null;
        try {
            AbstractFileItemInfo abstractFileItemInfo = (AbstractFileItemInfo) parameterT;
            // The local file is created and opened for writing before the request is made.
            File localFile = DataAccess.getInstance().createLocalFile(abstractFileItemInfo.localPath);
            JottaLog.w("Local file:" + localFile.getAbsolutePath());
            out = new BufferedOutputStream(new FileOutputStream(localFile), IO_BUFFER_SIZE);
            HttpPath httpPath = new HttpPath(abstractFileItemInfo.localPath);
            // The same mode=bin query is used for both kinds of download.
            httpPath.addParam(new BasicNameValuePair("mode", "bin"));
            String url = httpPath.constructURI().toString();
            JottaLog.ee("Download url -->" + url);
            HttpRequest httpRequest = makeGetRequest(url);
            stream = httpRequest.buffer();
            long downloadedSize = 0;
            int numBytesRead;
            byte [] buf = new byte[IO_BUFFER_SIZE];
            try {
                // Reads until read returns -1. Only positive counts are written and added, and
                // progress reports the running total, for example 8192 and then 16384 for two full
                // buffers.
                do {
                    numBytesRead = stream.read(buf);
                    if (numBytesRead > 0) {
                        out.write(buf, 0, numBytesRead);
                        downloadedSize += numBytesRead;
                        publishProgress(downloadedSize);
                    }
                    // The flag is checked after every read, including the final -1, so a cancel
                    // that arrives even after the last byte ends in DownloadCanceledException.
                    if (Configuration.isCanceledRestore()) {
                        throw new DownloadCanceledException();
                    }
                } while (numBytesRead > -1);
            } finally {
                // The streams are closed before the size check, so all buffered bytes have been
                // written to the file by the time it is measured and processed.
                stream.close();
                out.close();
            }
            // The byte count must equal the expected size exactly; for example, 8192 bytes read
            // against an expected 10000 throws DownloadedFileSizeMismatchException.
            if (downloadedSize != abstractFileItemInfo.fileSize) {
                throw new DownloadedFileSizeMismatchException("Wrong downloaded size downloaded was:" + downloadedSize + "  should be:" + abstractFileItemInfo.fileSize);
            }
            // The subclass may move or convert the file; the path it returns is what handleResult
            // passes to onResultReady.
            return onProcessResultFile(localFile.getAbsolutePath());

        } finally {
            if (out != null)
                out.close();
            if (stream != null)
                stream.close();
        }
    }

    /**
     * Same transfer as downloadFileItem, but the path and expected size come from the fields set
     * by the path constructor.
     */
    private String downloadUnknownFile() throws IOException, HttpNetworkException, DownloadedFileSizeMismatchException, PostProcessResultException, StorageMediaErrorException, DownloadCanceledException {
        BufferedOutputStream out = null;
        BufferedInputStream stream = null;
        try {
            File localFile = DataAccess.getInstance().createLocalFile(filePath);
            JottaLog.w("Local file:" + localFile.getAbsolutePath());
            out = new BufferedOutputStream(new FileOutputStream(localFile), IO_BUFFER_SIZE);
            HttpPath httpPath = new HttpPath(filePath);
            httpPath.addParam(new BasicNameValuePair("mode", "bin"));
            String url = httpPath.constructURI().toString();
            JottaLog.ee("url>"+url);
            HttpRequest httpRequest = makeGetRequest(url);
            stream = httpRequest.buffer();
            long downloadedSize = 0;
            int numBytesRead;
            byte [] buf = new byte[IO_BUFFER_SIZE];
            try {
                do {
                    numBytesRead = stream.read(buf);
                    if (numBytesRead > 0) {
                        out.write(buf, 0, numBytesRead);
                        downloadedSize += numBytesRead;
                        publishProgress(downloadedSize);
                    }
                    if (Configuration.isCanceledRestore()) {
                        throw new DownloadCanceledException();
                    }
                } while (numBytesRead > -1);
            } finally {
                stream.close();
                out.close();
            }
            // Compared with the fileSize given to the constructor.
            if (downloadedSize != fileSize) {
                throw new DownloadedFileSizeMismatchException("Wrong downloaded size downloaded was:" + downloadedSize + "  should be:" + fileSize);
            }
            return onProcessResultFile(localFile.getAbsolutePath());

        } finally {
            if (out != null)
                out.close();
            if (stream != null)
                stream.close();
        }
    }


    /**
     * Used both as the BufferedOutputStream size and as the read chunk, 8 KB.
     */
    private static final int IO_BUFFER_SIZE = 8 * 1024;

    /**
     * Counts only tasks still waiting in the queue. Downloads already running on a thread are not
     * included, so this can return false while transfers are in progress.
     */
    public static boolean hasRunningThreads() {
        return (downloadThreadWorkQueue.size()>0);
    }

}

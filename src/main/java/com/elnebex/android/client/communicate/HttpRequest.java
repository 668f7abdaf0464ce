/*
 * Uploads one file as a multipart/form-data POST over a raw TLS socket to the upload host, and
 * returns the HTTP status code. BETTERpostSocket builds the form part with writeContent and
 * computes Content-Length. It then opens and hostname-verifies the socket and writes the header
 * from the getPostHeader template. An UploadRunnable thread streams the file bytes and the closing
 * boundary. Meanwhile a scheduled ProgressUpdaterRunnable broadcasts progress and can stop the
 * copy when uploads stop being allowed. The calling thread then reads the status line and the
 * headers. An incomplete upload raises UploadIncompleteException, and every other failure becomes
 * UploadCanceledException. The threads share readSoFar, the _stop flags and fault.
 */
package com.elnebex.android.client.communicate;

import android.content.Intent;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.backend.auth.TokenManager;
import com.elnebex.android.client.communicate.httptask.BetterHttpBaseTask;
import com.elnebex.android.client.contentobserver.NetworkStateReceiver;
import com.elnebex.android.client.data.FileState;
import com.elnebex.android.client.exception.UploadCanceledException;
import com.elnebex.android.client.exception.UploadIncompleteException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.utility.DeviceUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * Class to send post requests with or without files and additional data (GET not supported).
 */

public class HttpRequest {


    /**
     * closingPart and the Content-Type line in getPostHeader repeat this boundary text literally,
     * so all three must change together.
     */
    private static final String boundary = "-----------------------******";
    /**
     * Upper bound, in bytes, on each chunk read from the file.
     */
    private static final int maxBufferSize = 1024 * 4;
    private static final String newLine = "\r\n";
    private static final String closingPart = newLine + "-------------------------******--" + newLine;

    /**
     * Format template with three %s slots, filled in order: the request path, the extra header
     * lines, and the content length. Header lines end with a bare \n. The access token is read
     * anew on each call.
     */
    protected static String getPostHeader() throws Exception {
        return "POST %s HTTP/1.1\nHost: up.cloudstore.example\nUser-Agent: " + MyApplicationAbstract.USER_AGENT + "\n" +
                "Accept: text/xml,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5\n" +
                "Accept-Language: en-us,en;q=0.5\n" +
                "Accept-Encoding: gzip,deflate\n" +
                "Authorization: Bearer " + TokenManager.getInstance().getAccessToken() + "\n" +
                "jx_license: " + DeviceUtils.getLicense() + "\n" +
                "jx_csid: " + DeviceUtils.getCSID() + "\n" +
                "Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\n" +
                "Keep-Alive: 300\n" +
                "Connection: keep-alive\n" +
                "%sContent-Type: multipart/form-data; boundary=-----------------------******\n" +
                "Content-Length: %s\n\n";
    }

    /**
     * Writes each map entry as a form part and then the file part header, ending with the blank
     * line after which the raw file bytes follow. Only the filename is URL-encoded, so "a b.jpg"
     * becomes "a+b.jpg". Keys and values go in as they are, in the map's iteration order.
     */
    private static String writeContent(Map<String, String> data, String filename, String fileContentType) throws UnsupportedEncodingException {
        String encodedFilename = URLEncoder.encode(filename, "UTF-8");
        StringBuilder buf = new StringBuilder();
        Set<String> keys = data.keySet();
        for (String key : keys) {
            String val = data.get(key);
            buf.append("--").append(boundary).append(newLine);
            buf.append("Content-Disposition: form-data; name=\"").append(key).append("\"").append(newLine).append(newLine);
            buf.append(val).append(newLine);
        }
        buf.append("--").append(boundary).append(newLine);
        buf.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(encodedFilename).append("\"").append(newLine);
        buf.append("Content-Type: ").append(fileContentType).append(newLine).append(newLine);
        return buf.toString();
    }

    public static int BETTERpostSocket(String sUrl, Map<String, String> additionalData, File uploadFile, long streamLength, String filename, String fileContentType, Map<String, String> additionalHeaders) throws Exception {

        OutputStream writer = null;
        BufferedReader reader = null;
        Socket socket = null;
        String uploadStatus = "";
        int serverResponsCode;
        UploadRunnable uploadRunnable = null;

        try {
            String openingPart = writeContent(additionalData, filename, fileContentType);
            // Used as Content-Length, in the bytes written below. For example, a 180-byte opening,
            // a 37-byte closing and a 10000-byte file give 10217.
            long totalLength = openingPart.getBytes().length + closingPart.getBytes().length + streamLength;

            String url = sUrl;

            // Only https URLs get a socket. Any other scheme leaves socket null and leads to
            // UploadCanceledException below.
            if (url.startsWith(Configuration.HTTPS_SCHEME + "://")) {
                url = url.substring(url.indexOf('/', (Configuration.HTTPS_SCHEME + "://").length()));
                SocketFactory socketFactory = SSLSocketFactory.getDefault();

                // Connects to SERVER_HOST_UPLOAD, not to the host in sUrl. The split drops any
                // ":port" suffix.
                String host = Configuration.SERVER_HOST_UPLOAD.split(":")[0];
                socket = socketFactory.createSocket(host, Configuration.HTTPS_PORT);
                // A socket from SSLSocketFactory does not check the hostname itself, so the
                // certificate in the handshake session is verified against the host here.
                if (!OkHostnameVerifier.INSTANCE.verify(host, ((SSLSocket) socket).getSession())) {
                    throw new SSLPeerUnverifiedException(host);
                }
            }

            if (socket == null) {
                JottaLog.eee("*** Uploader failed socket is null!");
                throw new UploadCanceledException();
            }

            writer = socket.getOutputStream();
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Bounds every readLine below, so a silent server ends the upload with a cancel.
            socket.setSoTimeout(BetterHttpBaseTask.DEFAULT_TIMEOUT_MS);

            String headers = "";

            // Each extra header becomes "Name: value\n" and lands in the slot before Content-Type.
            Set<String> keys = additionalHeaders.keySet();
            for (String key : keys) {
                headers += key + ": " + additionalHeaders.get(key) + "\n";
            }

            String head = String.format(getPostHeader(), url, headers, Long.toString(totalLength));

            writer.write(head.getBytes());
            writer.write(openingPart.getBytes());

            // The constructor opens the file, so a missing file fails here and becomes a cancel.
            uploadRunnable = new UploadRunnable(writer, uploadFile, url, totalLength);
            Thread uploadThread = new Thread(uploadRunnable);

            try {
                uploadThread.start();
            } catch (Exception e) {
                JottaLog.ex(e);
                uploadRunnable.progressUpdaterRunnable._stop = true;
                throw new UploadCanceledException();
            }

            // Covers a failure that the upload thread has already recorded by the time this check
            // runs.
            if (uploadRunnable.fault != null && uploadRunnable.fault instanceof Throwable) {
                uploadRunnable.progressUpdaterRunnable._stop = true;
                throw new UploadCanceledException();
            }

            // Blocks until the server answers after the body. For "HTTP/1.1 201 Created",
            // splitting into at most three parts gives "201".
            serverResponsCode = Integer.valueOf(reader.readLine().trim().split(" ", 3)[1]);

            String currentLine = reader.readLine();

            JottaLog.e("::::::::::::::::::::::::::::::::: statusCode:" + serverResponsCode);

            // Headers end at the first empty line. A closed connection makes readLine return null,
            // and the resulting NullPointerException becomes a cancel.
            while (!currentLine.equals("")) {
                if (Thread.currentThread().isInterrupted() || !NetworkStateReceiver.isUploadAllowed()) {
                    throw new UploadCanceledException();
                }

                if (currentLine.toLowerCase().startsWith("content-length:")) {
                    // ignore
                } else if (currentLine.toLowerCase().startsWith("juploadedstatus:")) {
                    uploadStatus = currentLine.substring("juploadedstatus:".length()).trim();
                } else if (currentLine.toLowerCase().startsWith("juploadedsize:")) {
                    JottaLog.d(currentLine);
                    // a non-numeric size fails the upload
                    Integer.parseInt(currentLine.substring("juploadedsize:".length()).trim());
                }
                currentLine = reader.readLine();
            }

            // Any other status is returned to the caller unchanged, even one outside the 2xx
            // range.
            if ((serverResponsCode == 200 || serverResponsCode == 201) && uploadStatus.equals(FileState.INCOMPLETE.toString())) {
                throw new UploadIncompleteException();
            }
        } catch (UploadIncompleteException e) {
            throw e;
        } catch (Exception e) {
            JottaLog.ex(e);
            if (uploadRunnable != null) {
                // Stops the scheduled progress broadcasts before reporting the cancel.
                uploadRunnable._updateProgressTimersExecutor.shutdownNow();
            }
            throw new UploadCanceledException();
        } finally {
            // Each close is wrapped separately, so a failing close does not skip the ones after
            // it.
            if (uploadRunnable != null) {
                uploadRunnable.progressUpdaterRunnable._stop = true;
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    JottaLog.ex(e);
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    JottaLog.ex(e);
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    JottaLog.ex(e);
                }
            }
        }

        return serverResponsCode;
    }


    /**
     * Runs on the scheduled executor. Each tick broadcasts progress, and sets the uploader's _stop
     * when uploads are no longer allowed, which ends the copy loop.
     */
    private final static class ProgressUpdaterRunnable implements Runnable {

        private UploadRunnable uploadRunnable;
        private volatile boolean _stop = false;

        private String socketUrl;
        private long totalLength = 0;

        private ProgressUpdaterRunnable(UploadRunnable uploadRunnable, String socketUrl, long totalLength) {
            this.uploadRunnable = uploadRunnable;
            this.socketUrl = socketUrl;
            this.totalLength = totalLength;
        }

        public void run() {
            JottaLog.eee("----------------- Run ProgressUpdaterRunnable._stop   >>>>>>>>>>>><<" + _stop);
            try {
                if (!this._stop && !Thread.currentThread().isInterrupted()) {
                    JottaLog.eee("----------------- Run Update soon called!!!! >>>>>>>>readSoFar>>>>>" + uploadRunnable.readSoFar);
                    if (!NetworkStateReceiver.isUploadAllowed()) {
                        uploadRunnable._stop = true;
                    }

                    Intent broadCastEvent = new Intent("DATA_UPLOADED_SIGNAL");
                    broadCastEvent.putExtra("DATA_UPLOADED_SIGNAL_MSG", socketUrl + ";" + uploadRunnable.readSoFar + ";" + totalLength);
                    // Broadcasts the upload progress as "url;bytesRead;totalLength"
                    MyApplicationAbstract.getAppContext().sendBroadcast(broadCastEvent);

                } else {
                    // Once stopped, it interrupts its own worker thread instead of cancelling the
                    // schedule.
                    Thread.currentThread().interrupt();
                }
            } catch (Exception e) {
                Thread.currentThread().interrupt();
                JottaLog.ex(e);
            }
        }

    }

    private final static class UploadRunnable implements Runnable {

        /**
         * Progress is broadcast every 2000 ms, with the first broadcast 1000 ms after the upload
         * starts.
         */
        private static final int UPDATE_INTERVAL = 2000;
        public ScheduledExecutorService _updateProgressTimersExecutor = Executors.newScheduledThreadPool(2);
        private volatile boolean _stop = false;

        private ProgressUpdaterRunnable progressUpdaterRunnable;

        private InputStream stream;
        private OutputStream writer;

        /**
         * Volatile because the progress thread reads it while the upload thread writes it.
         */
        public volatile long readSoFar = 0;

        /**
         * Set on the upload thread and read by the thread that called BETTERpostSocket.
         */
        public Exception fault = null;

        private UploadRunnable(OutputStream writer, File uploadFile, String socketUrl, long totalLength) throws IOException {
            this.writer = writer;
            this.progressUpdaterRunnable = new ProgressUpdaterRunnable(this, socketUrl, totalLength);
            this.stream = new FileInputStream(uploadFile);
        }

        public void run() {
            try {
                _updateProgressTimersExecutor.scheduleAtFixedRate(progressUpdaterRunnable, 1000, UPDATE_INTERVAL, TimeUnit.MILLISECONDS);
                // Chunk size is bounded by available() and 4096. A 10000-byte file reads 4096,
                // 4096 and 1808 bytes. Then available() is 0, so a zero-length read returns 0 and
                // the loop ends. An empty file skips the loop.
                int bufferSize = Math.min(stream.available(), maxBufferSize);
                byte[] buffer = new byte[bufferSize];
                int bytesRead = stream.read(buffer, 0, bufferSize);
                readSoFar = bytesRead;

                // The loop also ends early when the progress task sets _stop or the thread is
                // interrupted.
                while (!_stop && !Thread.currentThread().isInterrupted() && bytesRead > 0) {
                    this.writer.write(buffer, 0, bufferSize);
                    bufferSize = Math.min(stream.available(), maxBufferSize);

                    bytesRead = stream.read(buffer, 0, bufferSize);
                    readSoFar += bytesRead;
                }

                stream.close();
                // The closing boundary is written even after an early stop.
                this.writer.write(closingPart.getBytes());
                this.writer.flush();

                progressUpdaterRunnable._stop = true;
            } catch (Exception e) {
                JottaLog.ex(e);
                this.fault = e;
                progressUpdaterRunnable._stop = true;
                Thread.currentThread().interrupt();
            } finally {
                // finally runs on every path, so the progress schedule is shut down once the copy
                // ends.
                progressUpdaterRunnable._stop = true;
                _updateProgressTimersExecutor.shutdownNow();
            }
        }
    }

}

/*
 * Runs a local NanoHTTPD server inside a sticky started service so a player can fetch downloaded
 * HLS content over HTTP, with AES-CBC decryption applied on the way out. onStartCommand stops any
 * earlier server and starts a new one on the configured port, and onDestroy stops it. A request
 * whose path contains "m3u8" returns a playlist file and remembers a video file name taken from
 * that path. Later "playdownload" requests read a byte range of that file, decrypt it and return
 * whole 188-byte TS packets, so a playlist request has to come before any segment request.
 * Removing the task sends a local broadcast and leaves the server running.
 */
package com.ixvitro.tvapp.Service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.ixvitro.tvapp.Constants.Constant;
import com.ixvitro.tvapp.utils.LOG;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LocalStreamingService extends Service {
    private String TAG = this.getClass().getSimpleName();
    /**
     * Action of the local broadcast sent from onTaskRemoved; receivers register for this exact
     * string.
     */
    public static final String NOTIFICATION_ON_TASK_REMOVED = "On_Task_Removed";
    /**
     * Assigned in onStartCommand, so the task-removed broadcast depends on the service having been
     * started at least once.
     */
    private LocalBroadcastManager broadcastManager;
    private HTTPServer encryptServer;
    /**
     * Base name, without extension, taken from the last playlist request. Every segment request
     * opens this name, so it must be set by an m3u8 request first.
     */
    private String videofileName;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LOG.i(TAG, "onStartCommand()");
        broadcastManager = LocalBroadcastManager.getInstance(this);
        try {
            // Each start command replaces the running server, so a repeated start does not leave
            // an old instance holding the port.
            if (encryptServer != null) encryptServer.stop();
            encryptServer = new HTTPServer(Constant.LOCAL_STREAMING_PORT);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // START_STICKY makes the system recreate the service after it is killed, which runs
        // onStartCommand again and so restarts the server.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        LOG.i(TAG, "onDestroy()");
        if (encryptServer != null) encryptServer.stop();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        LOG.i(TAG, "onTaskRemoved()");
        // Only notifies listeners; the HTTP server keeps running until onDestroy.
        publishOnTaskRemovedNotification();
    }

    private void publishOnTaskRemovedNotification() {
        LOG.i(TAG, "publishOnTaskRemovedNotification()");
        Intent intent = new Intent(NOTIFICATION_ON_TASK_REMOVED);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only ever started.
        return null;
    }

    /* Aes decrypt by fixed IV and Key just by Aes/CBC/PKCS7Padding */
    public class HTTPServer extends NanoHTTPD {
        /**
         * Reopened on every segment request and closed at the end of it.
         */
        RandomAccessFile tsRandomFile;
        /* IV and Key by fixed just use CBC */
        String keyStr = "YOUR_AES_KEY_16B"; // 128 bit
        /**
         * BigInteger.toByteArray returns the minimal two's-complement bytes, so the IV length
         * follows from the digits: a leading zero digit would shorten it, and a high first digit
         * would add a sign byte.
         */
        String ivStr = "23456789abcdef019876543210fedcba";
        /**
         * The key, IV and cipher are built once in the constructor and reused by every request;
         * serve is synchronized because of this sharing.
         */
        private SecretKeySpec mSecretKeySpec;
        private IvParameterSpec mIvParameterSpec;
        private Cipher mCipher;
        /* Read block size: 188 TS packets of 188 bytes */
        int blockSize = 188 * 188;
        /**
         * Running total of bytes read, used only for logging. It is never reset, so it grows
         * across all requests for the life of the server.
         */
        int entireReadSize;

        public HTTPServer(int port) throws IOException {
            super(port);
            // getBytes uses the platform default charset, and AES accepts only 16, 24 or 32 key
            // bytes.
            byte[] key = keyStr.getBytes();
            byte[] cipherIv = new BigInteger(ivStr, 16).toByteArray();
            mSecretKeySpec = new SecretKeySpec(key, "AES");
            mIvParameterSpec = new IvParameterSpec(cipherIv);
            try {
                // A failure here is only printed and leaves mCipher null, so every later decrypt
                // fails inside serve's catch blocks.
                mCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            } catch (Exception e) {
                e.printStackTrace();
            }
            entireReadSize = 0;
            // Starts the listener with NanoHTTPD's default socket read timeout; false means the
            // server thread is not a daemon.
            start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        }

        // One request at a time: the file handle, the cipher and the read count are shared.
        @Override
        public synchronized Response serve(IHTTPSession session) {
            Response r = null;
            try {
                // Routing is by substring anywhere in the path.
                if (session.getUri().contains("m3u8")) {
                    String[] split = session.getUri().split("/");
                    // For "/movie.m3u8", splitting on "/" gives ["", "movie.m3u8"], and split[1]
                    // cut at the first dot gives "movie". Only the first path segment is used
                    // here.
                    videofileName = split[1].split("\\.")[0];
                    // The playlist file itself is named by the last path segment.
                    File f = new File("/sdcard/IxvitroDownloads/" + split[split.length - 1]);
                    FileInputStream fis = new FileInputStream(f);
                    // For a local file, available() gives the remaining byte count, which is used
                    // as the fixed Content-Length.
                    r = newFixedLengthResponse(Response.Status.OK, "application/x-mpegurl", fis, fis.available());
                } else if (session.getUri().contains("playdownload")) {
                    tsRandomFile = new RandomAccessFile("/sdcard/IxvitroDownloads/" + videofileName, "r");
                    String[] split = session.getUri().split("/");
                    // The path ends in .../offset/length; for example "/playdownload/0/70688"
                    // gives offset 0 and length 70688.
                    int tsLength = Integer.parseInt(split[split.length - 1]);
                    int tsOffset = Integer.parseInt(split[split.length - 2]);
                    // Resets the CBC chain to the fixed IV so that no block or partial-block state
                    // from the previous request carries over. Only update() is used and never
                    // doFinal().
                    mCipher.init(Cipher.DECRYPT_MODE, mSecretKeySpec, mIvParameterSpec); // Reinitialise for each request
                    LOG.i("Streaming", "offset: " + tsOffset + " length: " + tsLength);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();

                    // blockSize is 35344 bytes (188 × 188). Larger ranges are read in chunks of
                    // this size, while smaller ones take the single read in the else branch.
                    if (tsLength > blockSize) {
                        tsRandomFile.seek(tsOffset);
                        int readByteSize = blockSize;
                        int readSize;
                        while (true) {
                            byte[] tempByte = new byte[readByteSize];
                            readSize = tsRandomFile.read(tempByte, 0, readByteSize);
                            entireReadSize += readSize;
                            bos.write(mCipher.update(tempByte)); // update : Successive decryption
                            tsLength -= readSize;
                            // Trace for tsLength 100000: 35344 bytes are read leaving 64656, then
                            // 35344 leaving 29312, then a request for 29312 returns 29312, which
                            // is below blockSize, so the loop ends after three chunks.
                            if (tsLength > blockSize) readByteSize = blockSize;
                            else readByteSize = tsLength;
                            // The loop stops at the first short read. That covers both the final
                            // partial chunk and end of file.
                            if (readSize < blockSize) break;
                        }
                        bos.flush();
                        byte[] newByteArray = bos.toByteArray();
                        // Example: 1000 decrypted bytes give 1000 % 188 = 60, so 940 bytes (5
                        // packets) are sent.
                        int extra = newByteArray.length % 188; // Trim to whole 188-byte TS packets
                        ByteArrayInputStream bis = new ByteArrayInputStream(newByteArray, 0, newByteArray.length - extra);
                        int availableSize = bis.available();
                        LOG.i("cipher", "entire read size: " + entireReadSize);
                        // A -1 from the last read means the range ran past end of file, and the
                        // reply is 204 with whatever bytes were decoded.
                        if (readSize == -1) { // End of file reached
                            r = newFixedLengthResponse(Response.Status.NO_CONTENT, "video/MP2T", bis, availableSize);
                            r.addHeader("Connection", "keep-alive");
                        } else {
                            r = newFixedLengthResponse(Response.Status.OK, "video/MP2T", bis, availableSize);
                            r.addHeader("Connection", "keep-alive");
                        }
                    } else {
                        // A range of at most one block is read with a single call, so readSize can
                        // be short or -1 here too.
                        tsRandomFile.seek(tsOffset);
                        byte[] tempByte = new byte[tsLength];
                        int readSize = tsRandomFile.read(tempByte, 0, tsLength);
                        bos.write(mCipher.update(tempByte)); // Successive decode
                        bos.flush();
                        byte[] newByteArray = bos.toByteArray();
                        int extra = newByteArray.length % 188;
                        ByteArrayInputStream bis = new ByteArrayInputStream(newByteArray, 0, newByteArray.length - extra);
                        int availableSize = bis.available();
                        LOG.i("cipher", "entire read size: " + entireReadSize);
                        if (readSize == -1) { // End of file reached
                            r = newFixedLengthResponse(Response.Status.NO_CONTENT, "video/MP2T", bis, availableSize);
                            r.addHeader("Connection", "keep-alive");
                        } else {
                            r = newFixedLengthResponse(Response.Status.OK, "video/MP2T", bis, availableSize);
                            r.addHeader("Connection", "keep-alive");
                        }
                    }
                    // Closed after the response is built, because the response body comes from the
                    // in-memory byte array rather than the file.
                    tsRandomFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Null when the path matches neither route or when an exception was caught above.
            return r;
        }
    }
}

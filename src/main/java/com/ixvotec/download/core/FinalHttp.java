/*
 * Downloads a url into a local file on a pooled worker thread and reports each stage back through
 * an AjaxCallBack. The worker does the blocking connection and copy, and every callback is posted
 * to the main looper, so the caller's callback code never runs on the worker. A partial file can
 * be continued: its length becomes the Range offset, and the server's status decides whether the
 * body is appended or written over the file.
 */
package com.ixvotec.download.core;

import android.os.Handler;
import android.os.Looper;

import com.ixvotec.util.thread.ThreadHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FinalHttp {

    /**
     * GETs url into target off the main thread. With isResume and a partial file, the rest is asked
     * for with a Range header and a 206 is appended; a 200 writes the file anew. An HTTP error
     * reaches onFailure with its status as errorNo.
     */
    public void download(final String url, final String target, final boolean isResume,
                         final AjaxCallBack<File> callBack) {
        // Built on the calling thread but bound to the main looper, so every post below lands on
        // the main thread wherever download was called from.
        final Handler handler = new Handler(Looper.getMainLooper());
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // onStart is posted before the connection is opened, so it reaches the callback
                // even when the connection then fails.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onStart();
                    }
                });
                final File file = new File(target);
                HttpURLConnection conn = null;
                try {
                    // The resume offset is the length of an existing target file, and only when
                    // isResume is set; a 1000-byte partial file gives 1000, a missing file gives
                    // 0.
                    long current = isResume && file.isFile() ? file.length() : 0;
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    if (current > 0) {
                        // For an offset of 1000 this asks for "bytes=1000-", everything from byte
                        // 1000 to the end.
                        conn.setRequestProperty("Range", "bytes=" + current + "-");
                    }
                    int code = conn.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                        String msg = conn.getResponseMessage();
                        postFailure(handler, callBack, new IOException(code + " " + msg), code, msg);
                        return;
                    }
                    // A 200 means the server sent the whole body and not a range, so the offset is
                    // dropped and, through the append flag below, the file is written from the
                    // start.
                    if (code == HttpURLConnection.HTTP_OK) {
                        current = 0;
                    }
                    // The full size is the bytes already on disk plus the bytes still to come;
                    // resuming a 5000-byte file from 1000 gives 1000 + 4000 = 5000.
                    final long count = current + conn.getContentLengthLong();
                    InputStream in = conn.getInputStream();
                    // Appends only when resuming at a non-zero offset; otherwise any old content
                    // is replaced.
                    OutputStream out = new FileOutputStream(file, current > 0);
                    try {
                        byte[] buffer = new byte[8192];
                        // Starting at -1 makes the first chunk always post a progress update, even
                        // at 0 percent.
                        long percent = -1;
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            current += n;
                            // Progress is posted only when the whole percentage changes, so a
                            // large file does not flood the main thread with one post per 8 KB
                            // chunk.
                            long now = current * 100 / count;
                            if (now != percent) {
                                percent = now;
                                // The running total is copied into a final local because the
                                // posted Runnable must capture a value that the loop will not
                                // change afterwards.
                                final long loaded = current;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callBack.onLoading(count, loaded);
                                    }
                                });
                            }
                        }
                    } finally {
                        // The streams are closed before onSuccess is posted, so the callback sees
                        // a complete file on disk.
                        out.close();
                        in.close();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(file);
                        }
                    });
                } catch (IOException e) {
                    // Network and file errors carry no HTTP status, so errorNo is 0 here.
                    postFailure(handler, callBack, e, 0, e.getMessage());
                } finally {
                    if (conn != null) {
                        // Runs on every path, including the early return after an HTTP error
                        // status.
                        conn.disconnect();
                    }
                }
            }
        });
    }

    /**
     * Shared by both failure paths: an HTTP error passes its status and reason phrase, an
     * IOException passes 0 and the exception's message.
     */
    private static void postFailure(Handler handler, final AjaxCallBack<File> callBack,
                                    final Throwable t, final int errorNo, final String strMsg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(t, errorNo, strMsg);
            }
        });
    }
}

/*
 * Downloads one file into a folder over HTTP. The constructor learns the file's size from the
 * server; download goes on from what is already on disk (a Range request) and reports the bytes
 * done so far. Call it off the main thread.
 */
package com.lanverix.download;

import android.content.Context;

import com.lanverix.utils.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {
    private final String url;
    private final File file;
    private final int fileSize;

    /**
     * Sends a HEAD request, so no file body is fetched here. A status other than 200 throws
     * IOException, and so does a length that is zero, unknown or above the int range (which
     * getContentLength reports as -1).
     */
    public Downloader(Context context, String url, File dir, String fileName, int threads) throws IOException {
        this.url = url;
        dir.mkdirs();
        this.file = new File(dir, fileName);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("server answered " + connection.getResponseCode());
            }
            fileSize = connection.getContentLength();
        } finally {
            connection.disconnect();
        }
        if (fileSize <= 0) {
            throw new IOException("unknown file size");
        }
    }

    /** Starts an empty file. */
    public void prepare() throws IOException {
        // Truncates the file to zero bytes, so the next download starts over instead of resuming.
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        raf.setLength(0);
        raf.close();
    }

    public int getFileSize() {
        return fileSize;
    }

    public void download(ProgressListener listener) throws IOException {
        // The bytes already on disk set the resume point. For example, 3000 of 10000 bytes leads
        // to a request for "bytes=3000-".
        int done = file.exists() ? (int) file.length() : 0;
        listener.onProgress(done);
        // A file already full, or longer than the server's size, reports its length and returns
        // without a request.
        if (done >= fileSize) {
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        InputStream in = null;
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Range", "bytes=" + done + "-");
            // A server that ignores Range answers 200 with the whole file. Resetting done makes
            // that file be written from offset 0, so each byte lands in its place.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                done = 0;
            }
            raf.seek(done);
            in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                raf.write(buffer, 0, read);
                done += read;
                listener.onProgress(done);
            }
            // Cuts off anything past what was written, such as the tail of a longer old file after
            // a full re-download.
            raf.setLength(done);
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(raf);
            connection.disconnect();
        }
        // A stream that ends early keeps the partial file for the next call to resume from, and
        // throws.
        if (done != fileSize) {
            throw new IOException("download ended at " + done + " of " + fileSize);
        }
    }
}

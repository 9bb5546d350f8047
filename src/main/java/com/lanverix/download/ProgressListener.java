package com.lanverix.download;

public interface ProgressListener {
    /** size: bytes of the file on disk so far. */
    void onProgress(int size);
}

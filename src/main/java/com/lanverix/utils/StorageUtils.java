/*
 * Reports whether external storage is mounted and builds the path of a fixed "ddgame" folder at
 * its root.
 */
package com.lanverix.utils;

import android.os.Environment;

import java.io.File;

public class StorageUtils {

    /**
     * 判断是否有SD卡，并且有读写权限
     *
     * @return true - 有sd卡，并且可读写
     */
    public static boolean isSdCardMounted() {
        // Only MEDIA_MOUNTED counts, so a read-only mount (MEDIA_MOUNTED_READ_ONLY) returns false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 获取外部存储中的 ddgame 目录
     */
    public static File getAppDirectory() {
        // Only builds the File; the directory is neither created nor checked for existence.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "ddgame";
        return new File(path);
    }

}

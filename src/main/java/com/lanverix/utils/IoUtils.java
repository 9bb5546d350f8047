/*
 * Stream, URL and thread helpers. readStream drains an InputStream into a String and closes it.
 * writeStringToFile and writeString encode text as UTF-8 and close the stream they write to.
 * getUrlParam strips the fragment from a URL and then scans the query for a named parameter.
 * Failures are printed and turned into a fallback value ("", false or null) instead of being
 * thrown, and closeQuietly absorbs errors from close.
 */
package com.lanverix.utils;

import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.Xml;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class IoUtils {
    /**
     * View - view tag 缓存关系映射
     */
    private static final Map<View, SparseArray<WeakReference<Object>>> viewTagCache = Collections
            .synchronizedMap(new WeakHashMap<>());

    /**
     * 读取输入流，输入流内容使用UTF-8编码，并转码到String返回
     * @param is 输入流
     * @return 编码为String的流内容
     */
    @NonNull
    public static String readStream(@NonNull InputStream is) {
        return readStream(is, Xml.Encoding.UTF_8.toString());
    }

    /**
     * 读取输入流，输入流内容使用指定编码，并转码到String返回
     * @param in 输入流
     * @param encoding 编码方式, 比如 UTF-8
     * @return 编码为String的流内容
     */
    @NonNull
    public static String readStream(@NonNull InputStream in, String encoding) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads in 16 KB chunks.
        byte[] buffer = new byte[1024 * 16];
        int read = -1;
        try {
            // Stops at end of stream, when read returns -1. It would also stop on 0, which
            // read(byte[]) returns only for a zero-length buffer.
            while ((read = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, read);
            }
            // A null or empty encoding falls back to UTF-8. An unknown charset name throws
            // UnsupportedEncodingException, an IOException, so the method returns "".
            return new String(bytes.toByteArray(),
                    TextUtils.isEmpty(encoding) ? Xml.Encoding.UTF_8.toString() : encoding);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed on every path, including success, so the caller must not
            // read from in afterwards.
            closeQuietly(bytes);
            closeQuietly(in);
        }
        return "";
    }

    /**
     * 获取url中的某个参数
     * @param url url地址
     * @param name 参数名称
     * @return 参数值，没有返回null
     */
    @Nullable
    public static String getUrlParam(@NonNull String url, String name) {
        // The fragment is cut off first, so a "#x&name=1" fragment can never match. Passing null
        // for the array discards the fragment text.
        StringBuilder urlBuilder = new StringBuilder(splitFragment(url, null));
        String value = findParamValue(urlBuilder, "?" + name + "=");
        return value != null ? value : findParamValue(urlBuilder, "&" + name + "=");
    }

    @NonNull
    private static String splitFragment(@NonNull String url, @Nullable String[] fragment) {
        int fragmentStart = url.indexOf('#');
        if (fragmentStart < 0) {
            if (fragment != null)
                fragment[0] = "";
        } else {
            if (fragment != null)
                fragment[0] = url.substring(fragmentStart);
            url = url.substring(0, fragmentStart);
        }
        return url;
    }

    private static String findParamValue(@NonNull StringBuilder url, @NonNull String param) {
        String value = null;
        // indexOf finds only the first occurrence, so when a name repeats the first value wins. An
        // empty value such as "a=&b=2" gives "".
        int start = url.indexOf(param);
        if (start != -1) {
            start += param.length();
            int end = url.indexOf("&", start);
            value = url.substring(start, end == -1 ? url.length() : end);
        }
        return value;
    }

    /**
     * 检测是否在主线程中执行操作，一般是更新ui操作
     */
    public static void checkMainThread() {
        if (!isMainThread())
            throw new IllegalStateException("Method should must be called in  main thread.");
    }

    /**
     * 关闭可关闭对象, 并且忽略抛出异常.
     *
     * @param target 需要关闭的对象
     */
    public static void closeQuietly(@Nullable Closeable target) {
        if (target == null) {
            return;
        }
        try {
            // Any Throwable from close is caught, so this method never throws.
            target.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 把内容写入到文件
     *
     * @param content 内容
     * @param target  目标文件
     * @param append  追加方式
     * @return 是否成功
     */
    public static boolean writeStringToFile(@Nullable String content, @NonNull File target, boolean append) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(target, append);
            return writeString(content, out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            // writeString has already closed out for non-null content; closing a FileOutputStream
            // a second time has no further effect.
            closeQuietly(out);
        }
        return false;
    }

    /**
     * 把内容写出输出流，内容不为null时写完后关闭输出流
     *
     * @param content 内容
     * @param out     要写入的输出流
     * @return 是否成功
     */
    public static boolean writeString(@Nullable String content, @NonNull OutputStream out) {
        boolean result = false;
        // With null content nothing is written and out stays open; otherwise out is closed whether
        // or not the write succeeds.
        if (content != null) {
            try {
                out.write(content.getBytes("UTF-8"));
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                closeQuietly(out);
            }
        }
        return result;
    }

    /** Empties the view tag cache. */
    public static void clearCache() {
        viewTagCache.clear();
    }

    /** 检测是否在主线程中执行操作，一般是更新ui操作 */
    public static boolean isMainThread() {
        // Compares the current thread with the main looper's thread, so it is true only on the UI
        // thread.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}

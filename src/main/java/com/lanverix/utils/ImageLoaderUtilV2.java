/*
 * Loads images into views from a memory cache, a disk cache or HTTP, decoding with a sample size
 * that fits a requested box or the default 720x1280. A setImage call tags the view with the URL,
 * tries the memory cache and shows a placeholder. It then submits a DiskLoadTask or NetLoadTask to
 * a three-thread pool kept per Context string; downloads are saved under the first search path,
 * and both tasks fill the memory cache. Results reach the main thread, where the view's tag must
 * still equal the URL. stopLoading and restartLoad gate the workers through mLock, and clean tears
 * down one Context's pool, callbacks and pending URLs.
 */
package com.lanverix.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Size;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanverix.config.LogUtil;
import com.lanverix.http.HttpRequest;
import com.lanverix.http.HttpTraceData;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Both constants are separate instances, each with its own pools, callback lists, URL sets and
 * status flags. The static memory cache, search paths and trace hook are shared by both. Calls
 * made through one constant do not pause, clean or see the tasks of the other.
 */
public enum ImageLoaderUtilV2 {

    // 单例实现
    instance,
    ImageLoaderUtilV2;

    /**
     * Cap of 200 KB (204800 bytes) on the error log; saveErrorLog stops appending once the file
     * reaches this size.
     */
    private static final int IMAGE_ERROR_LOG_FILE_SIZE = 200 * 1024;

    /**
     * Fixed under external storage; setSearchPath makes sure this file exists.
     */
    public final static String IMAGE_LOAD_ERROR_LOG = Environment.getExternalStorageDirectory()
            + "/haodou/logs/image.log";
    /**
     * Assigned by setSearchPath.
     */
    File mErrorLogFile; // 图片网络请求问题日志

    // SD卡路径
    private static ArrayList<String> SEARCH_PATH = new ArrayList<String>();

    // 图片内存缓存
    private static final ImageCache CACHE = new MemoryImageCache();
    /**
     * A URL starting with either prefix goes through the disk cache or the network; any other
     * non-empty URL is treated as a local file path and decoded directly.
     */
    private static final String HTTP_PFX = "http://";
    private static final String HTTPS_PFX = "https://";

    // 线程池最大线程数
    private static final int THREAD_POOL_SIZE = 3;

    // 按Context分组的线程池、回调和url
    private HashMap<String, ExecutorService> mThreadPoolMap = new HashMap<String, ExecutorService>();
    /**
     * Keyed by Context.toString(). Holds strong references to callbacks that the tasks keep only
     * weakly, so a callback stays reachable until done removes it or clean drops the list.
     */
    private HashMap<String, List<LoadCallback>> mCallBackMap = new HashMap<String, List<LoadCallback>>();
    /**
     * Maps a Context string to the URLs requested under it; clean uses it to decide which pending
     * URLs belong only to the closing Context.
     */
    private HashMap<String, ArrayList<String>> mActivityUrl = new HashMap<String, ArrayList<String>>();

    // 需要加载图片的url地址
    Set<String> mLeftUrl = Collections.synchronizedSet(new HashSet<String>());

    // 解码图片的默认最大宽高
    static final int W = 720;
    /**
     * Default decode box (720 wide, 1280 high), used whenever reqWidth and reqHeight are not both
     * positive.
     */
    static final int H = 1280;
    private static final int BUFF_SIZE = 8192;
    /**
     * Milliseconds per second. It gives the 30 s connect and read timeouts, the 10 s slow-request
     * threshold, and the start time in seconds written to the log.
     */
    private static final int THOUSAND = 1000;

    //http请求错误码
    private static final int ERROR_CODE_1001 = 1001;
    private static final int ERROR_CODE_1002 = 1002;
    private static final int ERROR_CODE_1003 = 1003;
    private static final int ERROR_CODE_1004 = 1004;
    private static final int ERROR_CODE_1005 = 1005;
    private static final int ERROR_CODE_1006 = 1006;

    // 通过Handler传递消息，在主线程中更新ImageView
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Lets a caller place the bitmap on any View itself; without a setter, setImageBitmap only
     * handles ImageView and leaves other views untouched.
     */
    public static interface ImageSetter {
        void setBitmap(View view, Bitmap image);
    }

    // 是否允许加载，false时加载线程等待
    volatile boolean mLoadStatus = true;
    /**
     * Monitor for the pause gate: workers wait on it while mLoadStatus is false, and restartLoad
     * wakes them.
     */
    final Object mLock = new Object();

    /**
     * Held by DiskLoadTask while it reads and decodes a cache file, and by downloadImage while it
     * saves one, so these two steps do not overlap within one constant.
     */
    final Object mDecodeImageLock = new Object();

    // SD卡是否挂载
    boolean mSDCardMountStatus = StorageUtils.isSdCardMounted();

    /**
     * When false, setImage reports failure through done at once instead of starting a download; a
     * disk-cache hit is still loaded.
     */
    boolean mNetStatus = true;

    /**
     * Any type other than WIFI, combined with mImageShowStatus false, stops all loading and makes
     * setImage show only the placeholder.
     */
    public enum NET_TYPE {
        WIFI, GPRS
    }

    // 当前网络类型
    NET_TYPE mNetType = NET_TYPE.WIFI;

    /**
     * Switch for showing images off WIFI; shouldShowImage ignores it on WIFI.
     */
    boolean mImageShowStatus = true;

    /**
     * Returns true after showing the placeholder (or clearing the image) when url is null or
     * empty, so callers stop there; the callback is not invoked on this path.
     */
    private boolean checkNullUrl(View view, ImageSetter setter, Bitmap bitmap, String url, LoadCallback callback) {
        boolean result = false;
        if (TextUtils.isEmpty(url)) {
            setImageBitmap(view, setter, bitmap);
            result = true;
        }
        return result;
    }

    /**
     * Delivers the outcome on the main thread, running at once if already there and posting
     * through mMainHandler from a worker. It does nothing when the callback is null or the view
     * has been collected. After onComplete it drops the callback from the list under the view's
     * Context string, so completed callbacks are no longer held.
     */
    private void done(final LoadCallback callback, final boolean success, final WeakReference<View> viewRef, final String url) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                View view = viewRef != null ? viewRef.get() : null;
                if (callback != null && view != null) {
                    callback.onComplete(success, view, url);
                    List<LoadCallback> list = mCallBackMap.get(view.getContext().toString());
                    if (list != null) {
                        list.remove(callback);
                    }
                }
            }
        };
        if (IoUtils.isMainThread()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }

    /**
     * Used by SyncLoadTask, which has no LoadCallback and therefore gets no progress reports.
     */
    private Bitmap downloadImage(String url, int reqWidth, int reqHeight) {
        return downloadImage(url, reqWidth, reqHeight, null);
    }

    /**
     * 下载图片并按需要的宽高解码，同时保存到磁盘缓存
     *
     * @param url
     * @param reqWidth
     * @param reqHeight
     * @param callback
     * @return
     */
    private Bitmap downloadImage(String url, int reqWidth, int reqHeight, LoadCallback callback) {
        // Fetches the bytes, decodes them sampled to the requested box (or 720x1280), saves the
        // decoded bitmap to disk and returns it. Returns null on an empty URL, a failed fetch or
        // undecodable data.
        Bitmap result = null;
        if (!TextUtils.isEmpty(url)) {
            boolean isInterrupted = false;
            HttpTraceData traceData = new HttpTraceData();
            traceData.setStart();
            try {
                String[] mimeType = new String[1];
                byte[] rawData = getRawDataFromHttp(url, traceData, mimeType, callback);
                if (rawData != null) {
                    BitmapFactory.Options bo;
                    // Both sizes must be positive to act as the box. A single positive side falls
                    // back to 720x1280 for decoding, while it still names the cache file.
                    if (reqWidth > 0 && reqHeight > 0) {
                        bo = getBitmapOption(rawData, reqWidth, reqHeight);
                    } else {
                        bo = getBitmapOption(rawData, W, H);
                    }
                    // bo is null when the bounds could not be read, so decoding is tried once more
                    // without options; data BitmapFactory cannot parse yields null here too.
                    if (bo == null) {
                        result = BitmapFactory.decodeByteArray(rawData, 0, rawData.length);
                    } else {
                        result = BitmapFactory.decodeByteArray(rawData, 0, rawData.length, bo);
                    }
                    // The saved file holds the decoded, possibly down-sampled bitmap re-encoded,
                    // not the downloaded bytes.
                    synchronized (mDecodeImageLock) {
                        saveImage2Disk(url, reqWidth, reqHeight, mimeType[0], result);
                    }
                }
            } catch (Throwable t) {
                // Cancelling a task through shutdownNow interrupts it, and inputStreamToData then
                // throws this; such runs are not reported to the trace hook.
                // SocketTimeoutException is a subclass, so a connect or read timeout takes this
                // branch as well.
                if (t instanceof InterruptedIOException) {
                    // 取消异步获取图片时会抛出该异常
                    isInterrupted = true;
                } else {
                    t.printStackTrace();
                    traceData.setError(t);
                }
            }
            traceData.setEnd();
            // TRACE_HOOK is static, installed once through setTraceHook, and receives traces from
            // both constants.
            if (TRACE_HOOK != null && !isInterrupted) {
                TRACE_HOOK.onTrace(traceData);
            }
        }
        return result;
    }

    /**
     * Order matters because the later checks are superclasses of the earlier ones.
     * UnknownHostException gives 1001, SocketTimeoutException 1002, MalformedURLException 1003,
     * ProtocolException 1004, any other IOException 1005, anything else 1006.
     */
    private int generateCodeFromException(Exception ex) {
        if (ex instanceof UnknownHostException) {
            return ERROR_CODE_1001;
        } else if (ex instanceof SocketTimeoutException) {
            return ERROR_CODE_1002;
        } else if (ex instanceof MalformedURLException) {
            return ERROR_CODE_1003;
        } else if (ex instanceof ProtocolException) {
            return ERROR_CODE_1004;
        } else if (ex instanceof IOException) {
            return ERROR_CODE_1005;
        } else {
            return ERROR_CODE_1006;
        }
    }

    /**
     * Reads only the image bounds from the file, then picks a sample size so the result fits width
     * x height. Example: a 2000x3000 image into 720x1280 gives ceil(2.78)=3 and ceil(2.34)=3, so
     * inSampleSize is 3, which the decoder may round down to 2. A 100x100 image gives 1, meaning
     * no scaling. Unreadable bounds make the ratios at most 0, and null is returned.
     */
    private static BitmapFactory.Options getBitmapOption(String filePath, int width, int height) {
        BitmapFactory.Options result = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inScaled = false;
        BitmapFactory.decodeFile(filePath, options);
        int sourceWidth = options.outWidth;
        int sourceHeight = options.outHeight;
        int ratioWidth = (int) Math.ceil((float) sourceWidth / width);
        int ratioHeight = (int) Math.ceil((float) sourceHeight / height);
        int size = Math.max(ratioWidth, ratioHeight);
        if (size > 0) {
            options.inSampleSize = size;
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            result = options;
        }
        return result;
    }

    /**
     * Same sampling rule as the file version, measured from the downloaded bytes through a
     * ByteArrayInputStream.
     */
    private static BitmapFactory.Options getBitmapOption(byte[] rawData, int width, int height) {
        BitmapFactory.Options result = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inScaled = false;
        BitmapFactory.decodeStream(new ByteArrayInputStream(rawData), null, options);
        int sourceWidth = options.outWidth;
        int sourceHeight = options.outHeight;
        int ratioWidth = (int) Math.ceil((float) sourceWidth / width);
        int ratioHeight = (int) Math.ceil((float) sourceHeight / height);
        int size = Math.max(ratioWidth, ratioHeight);
        if (size > 0) {
            options.inSampleSize = size;
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            result = options;
        }
        return result;
    }

    /**
     * 生成一个缓存图片名字
     */
    public static String getDiskCacheImageName(String rawUrl, int reqWidth, int reqHeight) {
        // The key hashes the URL plus only the positive sizes, so one URL at different sizes gets
        // separate files and memory entries. Example: url u with reqWidth 200 and reqHeight 0
        // hashes u + "&w=200"; with 0 and 0 it hashes u alone.
        StringBuilder sb = new StringBuilder(rawUrl);
        if (reqWidth > 0) {
            sb.append("&w=" + reqWidth);
        }
        if (reqHeight > 0) {
            sb.append("&h=" + reqHeight);
        }
        return Md5Util.md5(sb.toString());
    }

    /**
     * Returns the first existing cache file across the search paths in order, or an empty string
     * when none exists. Each path is joined to the name with no separator added, so search paths
     * need to end with one.
     */
    public static String getDiskImageCacheFilePath(String rawUrl, int reqWidth, int reqHeight) {

        String filePath = "";
        if (SEARCH_PATH != null) {
            Iterator<String> it = SEARCH_PATH.iterator();
            while (it.hasNext()) {
                String path = it.next();
                StringBuilder sb = new StringBuilder(path);
                sb.append(getDiskCacheImageName(rawUrl, reqWidth, reqHeight));
                filePath = sb.toString();
                File cacheFile = new File(filePath);
                if (cacheFile.exists()) {
                    return filePath;
                }
            }
            filePath = "";
        }
        return filePath;
    }

    /**
     * Resizes params to the caller's w and h, keeping the bitmap's aspect when only one side is
     * positive. Example: a 400x200 bitmap with w 300 and h 0 gives height 200*100/400*300/100 =
     * 150. Integer steps truncate the percentage first, so a 333x100 bitmap at w 300 gets
     * 30*300/100 = 90. With both sizes non-positive the params come back unchanged; a null bitmap
     * gives null, so callers leave the layout alone.
     */
    private static ViewGroup.LayoutParams getImageLayoutParams(ViewGroup.LayoutParams params, Bitmap bitmap, int w, int h) {
        ViewGroup.LayoutParams lp = params;
        if (bitmap == null) {
            lp = null;
        } else {
            if (lp != null) {
                int bitmapWidth = bitmap.getWidth();
                int bitmapHeight = bitmap.getHeight();
                if (w > 0 && h > 0) {
                    lp.height = h;
                    lp.width = w;
                } else if (w > 0 && h <= 0) {
                    lp.height = bitmapHeight * 100 / bitmapWidth * w / 100;
                    lp.width = w;
                } else if (w <= 0 && h > 0) {
                    lp.width = bitmapWidth * 100 / bitmapHeight * h / 100;
                    lp.height = h;
                }
            }
        }
        return lp;
    }

    /**
     * Performs a plain GET and returns the whole body, or null on a missing host or a failure.
     * mimeType[0] receives the Content-Type, which later chooses PNG or JPEG on save. Every
     * finished attempt, failed or not, goes to saveErrorLog, which decides whether to log it; an
     * InterruptedIOException is rethrown before that.
     */
    private byte[] getRawDataFromHttp(String url, HttpTraceData httpTraceData, @Size(1) String[] mimeType, LoadCallback callback) throws InterruptedIOException {
        byte[] result = null;
        if (!TextUtils.isEmpty(url)) {
            HttpURLConnection connection = null;
            InputStream is = null;
            ByteArrayOutputStream baos = null;
            // 记录http请求的开始时间
            long httpRequestStartTime = System.currentTimeMillis();

            // 记录http请求是否报错及其错误信息
            int statusCode;
            boolean isHasError = false;
            String strErrorMessage = "";
            boolean isDnsFailed = false;
            try {
                httpTraceData.setDnsStart();
                URL requestUrl = new URL(url);
                String host = requestUrl.getHost();
                // Returns before the log call; the finally block still runs but has nothing open.
                if (host == null || host.length() == 0) {
                    // 没有host时直接返回,不记录日志
                    return null;
                }
                // Separate lookup whose only effect is to mark the attempt as DNS-failed for the
                // log; the request still proceeds.
                try {
                    InetAddress.getByName(host);
                } catch (UnknownHostException ex) {
                    ex.printStackTrace();
                    isDnsFailed = true;
                }
                httpTraceData.setUrl(url);
                connection = (HttpURLConnection) requestUrl.openConnection();
                httpTraceData.setDnsEnd();
                httpTraceData.setTcpStart();
                connection.setDoOutput(false);
                connection.setRequestMethod("GET");
                httpTraceData.setType("GET");
                connection.setUseCaches(true);
                connection.setConnectTimeout(THOUSAND * 30);
                connection.setReadTimeout(THOUSAND * 30);
                httpTraceData.setTcpEnd();
                httpTraceData.setRequestStart();
                httpTraceData.setRequestEnd();
                httpTraceData.setResponseStart();
                // For an error status, HttpURLConnection throws from getInputStream, so the catch
                // replaces this status with a mapped code, normally 1005.
                statusCode = connection.getResponseCode();
                httpTraceData.setCode(statusCode);
                mimeType[0] = connection.getContentType();
                httpTraceData.setResponseEnd();
                // -1 when the server sends no length, which turns off progress reporting.
                int total = connection.getContentLength();
                is = connection.getInputStream();
                baos = new ByteArrayOutputStream();
                httpTraceData.setInputStart();
                result = inputStreamToData(is, baos, callback, total);
                baos.close();
                is.close();
                httpTraceData.setInputEnd();
                connection.disconnect();
            } catch (Exception e) {
                // A DNS failure here sets the sticky error flag, so every later request of this
                // constant is logged until reset or setDNStatus(false) clears it.
                if (e instanceof UnknownHostException) {
                    mImageLoadErrorStatus = true;
                } else if (e instanceof InterruptedIOException) {
                    // Rethrown so downloadImage can tell cancellation from failure; this skips
                    // both the trace error and saveErrorLog.
                    throw (InterruptedIOException) e;
                }
                httpTraceData.setError(e);
                // 记录http请求是否报错及其错误信息
                strErrorMessage = e.toString();
                isHasError = true;
                statusCode = generateCodeFromException(e);
                e.printStackTrace();
            } finally {
                IoUtils.closeQuietly(baos);
                IoUtils.closeQuietly(is);
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // 记录http请求的结束时间
            long httpRequestEndTime = System.currentTimeMillis();
            saveErrorLog(url, strErrorMessage, statusCode, isHasError, httpRequestStartTime, httpRequestEndTime, isDnsFailed);
        }
        return result;
    }

    /**
     * Copies the stream into baos in 8 KB reads and checks the interrupt flag after each read;
     * this is how shutdownNow stops a download part-way. Thread.interrupted clears the flag as it
     * tests it. Progress is an integer percentage of total: with total 20000, the first 8192-byte
     * read reports 40.
     */
    private byte[] inputStreamToData(InputStream is, ByteArrayOutputStream baos, LoadCallback callback, int total) throws IOException {
        byte[] buffer = new byte[BUFF_SIZE];
        int read;
        int sum = 0;
        while ((read = is.read(buffer)) != -1) {
            if (Thread.interrupted()) {
                throw new InterruptedIOException("task cancel");
            }
            sum += read;
            if (callback != null && total > 0) {
                callback.onProgress(sum * 100 / total);
            }
            baos.write(buffer, 0, read);
        }
        return baos.toByteArray();
    }

    /**
     * Called after either switch changes: off WIFI with images turned off, every pool is shut
     * down.
     */
    private void resetNetworkStatus() {
        // 如果在非wifi情况下不在读取图片 则停止下载中图片的任务
        if (mNetType != NET_TYPE.WIFI && !mImageShowStatus) {
            forceStopLoading();
        }
    }

    /**
     * 保存每次http请求过程中的错误信息
     */
    private void saveErrorLog(String url, String strErrorMessage, int statusCode,
                              boolean isHasError, long httpRequestStartTime,
                              long httpRequestEndTime, boolean isDnsFailed) {
        // 如果http请求有错误,则保存错误日志
        int timeValue = (int) (httpRequestEndTime - httpRequestStartTime);
        // Logs when the request threw, the status is not 200, it took over 10 s, DNS
        // pre-resolution failed, or the sticky error flag is set. The elapsed time is cast to int
        // milliseconds.
        if (isHasError
                || statusCode != HttpURLConnection.HTTP_OK
                || timeValue > 10 * THOUSAND || isDnsFailed || mImageLoadErrorStatus) {
            // 限制图片请求问题日志的大小
            File file = new File(IMAGE_LOAD_ERROR_LOG);
            // Appending stops once the file reaches 200 KB; this method never truncates it.
            if (!file.exists() || file.length() < IMAGE_ERROR_LOG_FILE_SIZE) {
                // 生成一个请求错误日志实体
                HttpRequestErrorLogData logData = new HttpRequestErrorLogData(statusCode,
                        url, strErrorMessage,
                        timeValue, (int) (httpRequestStartTime / THOUSAND)
                );
                // 写入到sd卡日志
                IoUtils.writeStringToFile(logData + "\n", new File(IMAGE_LOAD_ERROR_LOG), true);
            }
        }
    }

    /**
     * 把图片压缩保存到磁盘缓存目录
     *
     * @param url
     * @param bitmap
     */
    private synchronized void saveImage2Disk(String url, int reqWidth, int reqHeight,
                                             String mimeType, Bitmap bitmap) {
        // Writes only when there is a bitmap, the SD card is marked mounted and the first search
        // path is writable. Lookups scan all paths, but writes always go to the first.
        if (bitmap != null && mSDCardMountStatus && SEARCH_PATH != null) {
            String cacheDir = "";
            if (SEARCH_PATH.size() > 0) {
                cacheDir = SEARCH_PATH.get(0);
            }
            // 判断是否可读写
            File cacheDirFile = new File(cacheDir);
            if (!cacheDirFile.canWrite()) {
                return;
            }
            String name = getDiskCacheImageName(url, reqWidth, reqHeight);
            StringBuilder sb = new StringBuilder();
            sb.append(cacheDir);
            sb.append(name);
            String pathName = sb.toString();
            File f = new File(pathName);
            // An existing file is kept as is, so a second download of the same key does not
            // overwrite it.
            if (!f.exists()) {
                BufferedOutputStream os = null;
                try {
                    os = new BufferedOutputStream(new FileOutputStream(f), BUFF_SIZE);
                    // Only an exact image/png Content-Type is saved as PNG. Anything else,
                    // including a missing type, is re-encoded as JPEG at quality 100, so
                    // transparency survives only for PNG.
                    if (TextUtils.equals(mimeType, "image/png")) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                    } else {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                    }
                    os.flush();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    IoUtils.closeQuietly(os);
                }
            }
        }

    }

    /**
     * Records url in the constant-wide pending set mLeftUrl and in the Context's own list. A
     * worker loads a URL only while it is still in mLeftUrl, and clean is what removes it.
     */
    private void setActivityUrl(Context context, String url) {
        if (!mLeftUrl.contains(url)) {
            mLeftUrl.add(url);
        }
        String tag = context.toString();
        ArrayList<String> listUrl = mActivityUrl.get(tag);
        if (listUrl == null) {
            listUrl = new ArrayList<String>();
        }
        if (!listUrl.contains(url)) {
            listUrl.add(url);
        }
        mActivityUrl.put(tag, listUrl);
    }

    /**
     * Without a setter only an ImageView is updated; a null bitmap clears its drawable.
     */
    private static void setImageBitmap(View view, ImageSetter setter, Bitmap bitmap) {
        if (setter != null) {
            setter.setBitmap(view, bitmap);
        } else {
            if (view instanceof ImageView) {
                ImageView imageView = (ImageView) view;
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    imageView.setImageDrawable(null);
                }
            }
        }
    }


    /**
     * 如果命中缓存就在界面上设置图片
     *
     * @param view
     * @param setter
     * @param url
     * @param w
     * @param h
     * @param callback
     * @return
     */
    private boolean setImageCache(View view, ImageSetter setter, String url, int w, int h, int reqWidth, int reqHeight, LoadCallback callback) {
        // Looks up the memory cache under the same size-qualified key used for disk, applies the
        // optional w/h layout, shows the bitmap and reports success through done. Returns false
        // for an empty URL or a miss.
        boolean result = false;
        if (!TextUtils.isEmpty(url)) {
            Bitmap cachedBitmap = CACHE.get(getDiskCacheImageName(url, reqWidth, reqHeight));
            if (cachedBitmap != null) {
                LogUtil.log("命中缓存");
                // 根据传进来的高宽值调整Imageview的高宽值
                if (w > 0 || h > 0) {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    lp = getImageLayoutParams(lp, cachedBitmap, w, h);
                    if (lp != null) {
                        view.setLayoutParams(lp);
                    }
                }
                setImageBitmap(view, setter, cachedBitmap);
                // 处理完成回调
                done(callback, true, new WeakReference<View>(view), url);
                result = true;
            } else {
                LogUtil.log("没命中");
            }
        }
        return result;
    }

    /**
     * 强制停止加载图片
     */
    public void forceStopLoading() {
        // 停止所有线程池里面的线程
        Iterator<Map.Entry<String, ExecutorService>> iterator = mThreadPoolMap.entrySet().iterator();
        // Shuts down every Context's pool, interrupting running tasks, and forgets the pools.
        // Callback lists and pending URLs are left as they are; the next submitTask for a Context
        // creates a fresh pool.
        while (iterator.hasNext()) {
            Map.Entry<String, ExecutorService> entry = iterator.next();
            entry.getValue().shutdownNow();
        }
        mThreadPoolMap.clear();
    }

    /**
     * Worker that decodes from disk: for an http(s) URL it looks up the cached file, otherwise it
     * treats the URL itself as a file path.
     */
    public class DiskLoadTask implements Runnable {
        int viewWidth;
        int viewHeight;
        String url;
        WeakReference<View> viewRef;
        WeakReference<ImageSetter> setterRef;
        WeakReference<LoadCallback> callbackRef;
        int reqWidth;
        int reqHeight;

        /**
         * View, setter and callback are held weakly so a queued task does not keep a closed screen
         * alive; mCallBackMap keeps the callback reachable.
         */
        public DiskLoadTask(View view, ImageSetter setter, String url, int w, int h, int reqWidth, int reqHeight,
                            LoadCallback callback) {
            this.viewWidth = w;
            this.viewHeight = h;
            this.url = url;
            viewRef = new WeakReference<View>(view);
            setterRef = new WeakReference<ImageSetter>(setter);
            callbackRef = new WeakReference<LoadCallback>(callback);
            this.reqWidth = reqWidth;
            this.reqHeight = reqHeight;
        }

        /**
         * new Handler() binds to the Looper of the thread that constructs the task, normally the
         * main thread calling setImage. The bitmap is applied only if the view still exists and
         * its tag still equals this task's URL, so a recycled view does not show an older image.
         */
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                View view = viewRef.get();
                if (view != null) {
                    Bitmap bitmap = (Bitmap) msg.obj;
                    String tag = (String) view.getTag();
                    if (bitmap != null && url.equals(tag)) {
                        // 根据传进来的高宽值调整Imageview的高宽值
                        ViewGroup.LayoutParams lp = view.getLayoutParams();
                        lp = getImageLayoutParams(lp, bitmap, viewWidth, viewHeight);
                        if (lp != null) {
                            view.setLayoutParams(lp);
                        }
                        setImageBitmap(view, setterRef.get(), bitmap);
                    }
                }
            }
        };

        /**
         * Waits at the pause gate first. An interrupt while waiting, such as from shutdownNow,
         * ends the task without calling done.
         */
        @Override
        public void run() {
            LogUtil.log("load run");
            // 加载暂停时在此等待
            synchronized (mLock) {
                // 检测当前状态对象是否"暂停"来判断是否符合条件
                try {
                    while (mLoadStatus == false) {
                        mLock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
            LogUtil.log("load lock");
            Bitmap bitmap = null;
            // Re-checked after the wait: clean may have dropped the URL from mLeftUrl while the
            // task was queued. In that case nothing is decoded and done reports failure.
            if (mLoadStatus != false && mLeftUrl.contains(url)) {
                // url仍需加载时
                synchronized (mDecodeImageLock) {
                    try {
                        String fileLocalPath = url;
                        if (url.startsWith(HTTP_PFX)
                                || url.startsWith(HTTPS_PFX)) {
                            fileLocalPath = getDiskImageCacheFilePath(url,
                                    reqWidth, reqHeight);
                        }

                        // Empty when no cache file exists any more, for example if it was removed
                        // after setImage checked for it; the message is still sent, with a null
                        // bitmap.
                        if (!TextUtils.isEmpty(fileLocalPath)) {
                            // 按需要的宽高计算采样参数
                            BitmapFactory.Options option = null;
                            if (reqWidth > 0 && reqHeight > 0) {
                                option = getBitmapOption(fileLocalPath,
                                        reqWidth, reqHeight);
                            } else {
                                option = getBitmapOption(fileLocalPath,
                                        W, H);
                            }
                            bitmap = BitmapFactory.decodeFile(fileLocalPath,
                                    option);
                            if (bitmap != null) {
                                LogUtil.log("load  put cache");
                                CACHE.put(getDiskCacheImageName(url, reqWidth,
                                        reqHeight), bitmap);
                            } else if (!fileLocalPath.equals(url)) {
                                // A cache file that exists but won't decode is deleted, so the
                                // next request for the URL downloads again; a local path given
                                // by the caller is kept.
                                File file = new File(fileLocalPath);
                                if (!file.delete()) {
                                    LogUtil.log("ImageLoadUtil" + file + " cache file can not delete!");
                                }
                            }
                        }
                        // 发送消息主线程通知更新界面
                        Message msg = Message.obtain();
                        Bundle bundle = new Bundle();
                        bundle.putString("url", url);
                        bundle.putInt("w", viewWidth);
                        bundle.putInt("h", viewHeight);
                        msg.setData(bundle);
                        msg.obj = bitmap;
                        // A message with a null bitmap changes nothing on screen; the placeholder
                        // shown earlier stays.
                        handler.sendMessage(msg);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
            }
            // 执行回调结束
            done(callbackRef.get(), bitmap != null, viewRef, url);
        }

    }

    /**
     * Worker that downloads, decodes, saves to disk and fills the memory cache for an http(s) URL.
     * It mirrors DiskLoadTask in the pause gate, the weak references and the tag check on the main
     * thread.
     */
    public class NetLoadTask implements Runnable {
        String url;
        int viewWidth;
        int viewHeight;
        WeakReference<View> viewRef;
        WeakReference<ImageSetter> setterRef;
        WeakReference<LoadCallback> callbackRef;
        int reqWidth;
        int reqHeight;

        public NetLoadTask(View view, ImageSetter setter, String url, int w, int h, int reqWidth, int reqHeight,
                           LoadCallback callback) {
            this.url = url;
            this.viewWidth = w;
            this.viewHeight = h;
            viewRef = new WeakReference<View>(view);
            setterRef = new WeakReference<ImageSetter>(setter);
            callbackRef = new WeakReference<LoadCallback>(callback);
            this.reqWidth = reqWidth;
            this.reqHeight = reqHeight;
        }

        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                View view = viewRef != null ? viewRef.get() : null;

                if (view != null) {
                    Bitmap bitmap = (Bitmap) msg.obj;
                    String tag = (String) view.getTag();
                    if (bitmap != null && url.equals(tag)) {
                        // 根据传进来的高宽值调整Imageview的高宽值
                        ViewGroup.LayoutParams lp = view.getLayoutParams();
                        lp = getImageLayoutParams(lp, bitmap, viewWidth, viewHeight);
                        if (null != lp) {
                            view.setLayoutParams(lp);
                        }

                        setImageBitmap(view, setterRef.get(), bitmap);
                    }
                }
            }
        };

        @Override
        public void run() {

            synchronized (mLock) {
                try {
                    while (mLoadStatus == false) {
                        mLock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
            Bitmap bitmap = null;
            // Skipped when clean has dropped the URL; done then reports failure.
            if (mLoadStatus != false && mLeftUrl.contains(url)) {
                // url仍需加载时从网络下载
                bitmap = downloadImage(url, reqWidth, reqHeight, callbackRef.get());
                // Stored under the same size-qualified key, so a later setImage with equal
                // reqWidth and reqHeight hits the memory cache.
                if (bitmap != null) {
                    CACHE.put(getDiskCacheImageName(url, reqWidth, reqHeight), bitmap);
                }
                Message msg = Message.obtain();
                msg.obj = bitmap;
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                bundle.putInt("w", viewWidth);
                bundle.putInt("h", viewHeight);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
            // Runs even when nothing was loaded, so the callback hears about every task that got
            // past the pause gate.
            done(callbackRef.get(), bitmap != null, viewRef, url);
        }
    }

    /**
     * Keeps one fixed pool of three threads per Context string, created on first use; tasks beyond
     * three wait in its queue. The callback is added to that Context's list so clean can drop it.
     */
    private void submitTask(Context context, Runnable runnable, LoadCallback callback) {
        String tag = context.toString();
        ExecutorService pool = mThreadPoolMap.get(tag);
        if (pool == null) {
            pool = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
            mThreadPoolMap.put(tag, pool);
        }
        pool.execute(runnable);
        if (callback != null) {
            List<LoadCallback> list = mCallBackMap.get(tag);
            if (list == null) {
                list = new ArrayList<>();
                mCallBackMap.put(tag, list);
            }
            list.add(callback);
        }
    }

    /**
     * Tears down one Context: shuts its pool down, interrupting running tasks, and drops its
     * callbacks. It then removes from mLeftUrl only the URLs no other Context has requested, so
     * tasks elsewhere for shared URLs still load. Finally it sets mLoadStatus back to true.
     */
    public synchronized void clean(Context context) {
        // 1.在线程池中去除绑定的context所有线程
        String tag = context.toString();
        if (mThreadPoolMap.containsKey(tag)) {
            ExecutorService pool = mThreadPoolMap.get(tag);
            pool.shutdownNow();
            mThreadPoolMap.remove(tag);
        }
        // 移除所有未完成的回调
        if (mCallBackMap.containsKey(tag)) {
            mCallBackMap.get(tag).clear();
            mCallBackMap.remove(tag);
        }

        ArrayList<String> outsideList = new ArrayList<String>();
        ArrayList<String> localList = new ArrayList<String>();

        // 遍历获得所有Url地址
        Iterator<Map.Entry<String, ArrayList<String>>> it = mActivityUrl
                .entrySet().iterator();
        // Splits every recorded URL into those of this Context and those of any other; both lists
        // are de-duplicated.
        while (it.hasNext()) {
            Map.Entry<String, ArrayList<String>> entry = it.next();
            String localTag = entry.getKey();
            ArrayList<String> listUrl = entry.getValue();
            if (!tag.equals(localTag)) {
                Iterator<String> itUrl = listUrl.iterator();
                while (itUrl.hasNext()) {
                    String url = itUrl.next();
                    if (!outsideList.contains(url)) {
                        outsideList.add(url);
                    }
                }
            } else {
                Iterator<String> itUrl = listUrl.iterator();
                while (itUrl.hasNext()) {
                    String url = itUrl.next();
                    if (!localList.contains(url)) {
                        localList.add(url);
                    }
                }
            }

        }

        // 去除存在其他引用的Url地址
        Iterator<String> itUrl = localList.iterator();
        // Example: if this Context requested a and b and another Context requested b, only a
        // leaves mLeftUrl.
        while (itUrl.hasNext()) {
            String url = itUrl.next();
            if (outsideList.contains(url)) {
                itUrl.remove();
            } else {
                // 移除mLeftUrl待加载的url地址
                mLeftUrl.remove(url);
            }
        }

        mLoadStatus = true;
        localList.clear();
        outsideList.clear();

        mActivityUrl.remove(tag);

    }

    /**
     * Empties the memory cache together with whatever IoUtils.clearCache removes; search paths
     * stay set.
     */
    public void clearAllCache() {
        IoUtils.clearCache();
        CACHE.clear();
    }

    // 设置硬盘搜索路径,写入缓存时使用第一个路径
    public void setSearchPath(String[] paths) {
        // Replaces the search list. Lookups try the paths in the given order and new files go to
        // the first. Paths are joined to file names directly, so each needs a trailing separator.
        // This also creates the error log file if needed.
        SEARCH_PATH.clear();
        SEARCH_PATH.addAll(Arrays.asList(paths));
        FileUtils.ensureFile(IMAGE_LOAD_ERROR_LOG);
        mErrorLogFile = new File(IMAGE_LOAD_ERROR_LOG);
    }

    /**
     * Stops every pool and restores every switch to its default: loading on, network up, WIFI,
     * images shown, error flag off, mount state re-read. The memory cache is emptied, but disk
     * files and the trace hook stay.
     */
    public void reset() {
        forceStopLoading();
        CACHE.clear();
        mLoadStatus = true;
        mNetStatus = true;
        mNetType = NET_TYPE.WIFI;
        mSDCardMountStatus = StorageUtils.isSdCardMounted();
        mImageShowStatus = true;
        mImageLoadErrorStatus = false;
    }

    /**
     * Returns a new array, so changing it does not affect the search list.
     */
    public String[] getSearchPath() {
        return SEARCH_PATH.toArray(new String[SEARCH_PATH.size()]);
    }

    /**
     * 图片显示开关
     *
     * @param check
     */
    public void setImageShowStatus(boolean check) {
        // Turning images off while off WIFI also stops all running loads through
        // resetNetworkStatus.
        mImageShowStatus = check;
        resetNetworkStatus();
    }

    /**
     * Switching to a non-WIFI type while images are turned off stops all loads.
     */
    public void setNetType(NET_TYPE type) {
        mNetType = type;
        resetNetworkStatus();
    }

    /**
     * Read only by setImage before it starts a download; running tasks are not affected.
     */
    public void setNetworkStatus(boolean status) {
        mNetStatus = status;
    }

    /**
     * Also gates disk-cache hits and writes: with false, diskImageCacheHit always misses, so
     * http(s) URLs go to the network and nothing is saved.
     */
    public void setMountStatus(boolean status) {
        mSDCardMountStatus = status;
    }

    /**
     * Checks only that the file exists; it may still fail to decode later, in which case
     * DiskLoadTask deletes it.
     */
    public boolean diskImageCacheHit(String rawUrl, int reqWidth, int reqHeight) {
        if (!TextUtils.isEmpty(rawUrl) && mSDCardMountStatus && SEARCH_PATH != null) {
            Iterator<String> it = SEARCH_PATH.iterator();
            while (it.hasNext()) {
                String path = it.next();
                StringBuilder sb = new StringBuilder(path);
                sb.append(getDiskCacheImageName(rawUrl, reqWidth, reqHeight));
                String filePath = sb.toString();
                File cacheFile = new File(filePath);
                if (cacheFile.exists()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shared by both constants, together with TRACE_HOOK; the hook can be installed once and never
     * replaced.
     */
    private static boolean HAS_TRACE_HOOK = false;

    private static HttpRequest.TraceHook TRACE_HOOK;

    /**
     * A second call throws RuntimeException, even with the same hook or null.
     */
    public static synchronized void setTraceHook(HttpRequest.TraceHook hook) {
        if (!HAS_TRACE_HOOK) {
            HAS_TRACE_HOOK = true;
            TRACE_HOOK = hook;
        } else {
            throw new RuntimeException("Trace hook can be set only once!");
        }
    }

    /**
     * Sticky flag that forces every request into the error log. A DNS failure in
     * getRawDataFromHttp or setDNStatus sets it; reset or setDNStatus(false) clears it.
     */
    private volatile boolean mImageLoadErrorStatus;

    /**
     * DNS不可用或者影响图片正确显示时标记
     *
     * @param isDnsFailed
     */
    public void setDNStatus(boolean isDnsFailed) {
        mImageLoadErrorStatus = isDnsFailed;
    }

    /**
     * True on WIFI, or off WIFI when images are switched on.
     */
    public boolean shouldShowImage() {
        return mNetType == NET_TYPE.WIFI || mImageShowStatus;
    }

    /**
     * 停止加载图片
     */
    public void stopLoading() {
        // Workers that have not yet passed the gate wait on mLock; a download already in progress
        // is not paused.
        mLoadStatus = false;
    }

    /**
     * 重启加载图片
     */
    public void restartLoad() {
        // The flag is set before notifyAll, so woken workers see it when they re-test their wait
        // loop.
        mLoadStatus = true;
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    /**
     * The resource must resolve to a BitmapDrawable or the cast throws ClassCastException; its
     * bitmap becomes the placeholder.
     */
    public void setImage(ImageView view, int resId, String url) {
        BitmapDrawable bitmapDraw = (BitmapDrawable) view.getResources().getDrawable(resId);
        Bitmap bitmap = bitmapDraw != null ? bitmapDraw.getBitmap() : null;
        setImage(view, bitmap, url, 0, 0, 0, 0, false, null);
    }

    public void setImage(ImageView view, int resId, String url, int reqWidth, int reqHeight) {
        BitmapDrawable bitmapDraw = (BitmapDrawable) view.getResources().getDrawable(resId);
        Bitmap bitmap = bitmapDraw != null ? bitmapDraw.getBitmap() : null;
        setImage(view, bitmap, url, 0, 0, reqWidth, reqHeight, false, null);
    }

    public void setImage(ImageView view, int resId, String url, int width, int height, int reqWidth, int reqHeight) {
        BitmapDrawable bitmapDraw = (BitmapDrawable) view.getResources().getDrawable(resId);
        Bitmap bitmap = bitmapDraw != null ? bitmapDraw.getBitmap() : null;
        setImage(view, bitmap, url, width, height, reqWidth, reqHeight, false, null);
    }

    /**
     * The view's own Context becomes the pool and callback key.
     */
    public void setImage(View view, ImageSetter setter, int resId, String url) {
        BitmapDrawable bitmapDraw = (BitmapDrawable) view.getResources().getDrawable(resId);
        Bitmap bitmap = bitmapDraw != null ? bitmapDraw.getBitmap() : null;
        setImage(view.getContext(), view, setter, bitmap, url, 0, 0, 0, 0, false, null);
    }

    public void setImage(View view, ImageSetter setter, int resId, String url, LoadCallback callback) {
        BitmapDrawable bitmapDraw = (BitmapDrawable) view.getResources().getDrawable(resId);
        Bitmap bitmap = bitmapDraw != null ? bitmapDraw.getBitmap() : null;
        setImage(view.getContext(), view, setter, bitmap, url, 0, 0, 0, 0, false, callback);
    }


    /**
     * When images are hidden, only the placeholder is set and the tag is left alone. Otherwise the
     * view is tagged first, so results for earlier URLs are ignored, and an empty URL shows the
     * placeholder and stops. The URL is recorded as pending and the memory cache is tried unless
     * holdCache is set. On a miss the placeholder is shown and a worker chosen: a disk task for a
     * cached http(s) URL, a network task if the network is up, otherwise an immediate failed done.
     * Non-http URLs go to a disk task as file paths.
     */
    public void setImage(Context context, View imageView, ImageSetter setter, Bitmap bitmap, String url, int w, int h, int reqWidth, int reqHeight, boolean holdCache, LoadCallback callback) {
        if (!shouldShowImage()) {
            // 二级开关不显示图片
            setImageBitmap(imageView, setter, bitmap);
        } else {
            imageView.setTag(url);
            if (!checkNullUrl(imageView, setter, bitmap, url, callback)) {
                setActivityUrl(context, url);
                // holdCache bypasses the memory and disk caches, so an http(s) URL is always
                // downloaded again; a non-http URL is still decoded from its path.
                if (holdCache || !setImageCache(imageView, setter, url, w, h, reqWidth, reqHeight, callback)) {
                    if (bitmap != null) {
                        // 加载默认图片
                        setImageBitmap(imageView, setter, bitmap);
                    }
                    if (url.startsWith(HTTP_PFX) || url.startsWith(HTTPS_PFX)) {
                        // 命中磁盘缓存
                        if (!holdCache && diskImageCacheHit(url, reqWidth, reqHeight)) {
                            // On WIFI, or off WIFI with images switched on, the cached file is
                            // decoded in the background.
                            if (mNetType == NET_TYPE.WIFI) {
                                // wifi状态交给缓存加载线程处理
                                DiskLoadTask task = new DiskLoadTask(imageView, setter, url, w, h, reqWidth, reqHeight, callback);
                                submitTask(context, task, callback);
                            } else {
                                // 非WIFI模式下开启了二级开关
                                if (mImageShowStatus) {
                                    DiskLoadTask task = new DiskLoadTask(imageView, setter, url, w, h, reqWidth, reqHeight, callback);
                                    submitTask(context, task, callback);
                                }
                            }
                        } else {
                            // 如果当前网络可用
                            if (mNetStatus) {
                                if (mNetType == NET_TYPE.WIFI) {
                                    // 从网络下载
                                    NetLoadTask task = new NetLoadTask(imageView, setter, url, w, h, reqWidth, reqHeight, callback);
                                    submitTask(context, task, callback);
                                } else {
                                    if (mImageShowStatus) {
                                        NetLoadTask task = new NetLoadTask(imageView, setter, url, w, h, reqWidth, reqHeight, callback);
                                        submitTask(context, task, callback);
                                    }
                                }
                            } else {
                                // No download is attempted; the callback gets false at once when
                                // this runs on the main thread.
                                done(callback, false, new WeakReference<View>(imageView), url);
                            }
                        }
                    } else {
                        if (!TextUtils.isEmpty(url)) {
                            DiskLoadTask task = new DiskLoadTask(imageView, setter, url, w, h, reqWidth, reqHeight, callback);
                            submitTask(context, task, callback);
                        }
                    }
                }
            }
        }
    }

    public void setImage(View view, ImageSetter setter, Bitmap bitmap, String url) {
        setImage(view.getContext(), view, setter, bitmap, url, 0, 0, 0, 0, false, null);
    }

    public void setImage(View view, ImageSetter setter, Bitmap bitmap, String url, LoadCallback callback) {
        setImage(view.getContext(), view, setter, bitmap, url, 0, 0, 0, 0, false, callback);
    }

    public void setImage(ImageView imageView, Bitmap bitmap, String url) {
        setImage(imageView, bitmap, url, 0, 0, 0, 0, false, null);
    }

    public void setImage(ImageView imageView, Bitmap bitmap, String url, LoadCallback callback) {
        setImage(imageView.getContext(), imageView, null, bitmap, url, 0, 0, 0, 0, false, callback);
    }

    public void setImage(ImageView imageView, Bitmap bitmap, String url, int w, int h, int reqWidth, int reqHeight, boolean holdCache, LoadCallback callback) {
        setImage(imageView.getContext(), imageView, null, bitmap, url, w, h, reqWidth, reqHeight, holdCache, callback);
    }

    public void setImage(ImageView imageView, String url, int w, int h, int reqWidth, int reqHeight) {
        setImage(imageView, (Bitmap) null, url, w, h, reqWidth, reqHeight, false, null);
    }

    public void setImagePerformance(View view, ImageSetter setter, int resId, String url, boolean holdCache) {
        BitmapDrawable bitmapDraw = (BitmapDrawable) view.getContext().getResources().getDrawable(resId);
        Bitmap bitmap = bitmapDraw != null ? bitmapDraw.getBitmap() : null;
        setImagePerformance(view, setter, bitmap, url, 0, 0, 0, 0, false, null, holdCache);
    }

    /**
     * With memoryCacheOnly true this only serves from the memory cache and starts no load. When
     * url differs from the view's tag, or holdCache is set, it falls through to the asynchronous
     * setImage. When the view already carries this url, it decodes the disk file on the calling
     * thread. The tag is written here only on the empty-URL and memory-hit branches; otherwise
     * setImage writes it.
     */
    public void setImagePerformance(View imageView, ImageSetter setter, Bitmap bitmap, String url, int w, int h, int reqWidth, int reqHeight, boolean holdCache, LoadCallback callback, boolean memoryCacheOnly) {
        if (!shouldShowImage()) {
            // 二级开关不显示图片
            setImageBitmap(imageView, setter, bitmap);
        } else {
            // 如果没有地址,则设置默认图
            if (checkNullUrl(imageView, setter, bitmap, url, callback)) {
                imageView.setTag(url);
            } else if (!holdCache && setImageCache(imageView, setter, url, w, h, reqWidth, reqHeight, callback)) {
                imageView.setTag(url);
            } else {
                // The placeholder replaces whatever was shown, even when the same URL is then
                // decoded synchronously below.
                setImageBitmap(imageView, setter, bitmap);
                String curUrl = (String) imageView.getTag();
                if (!memoryCacheOnly) {
                    if (!TextUtils.isEmpty(url)) {
                        // A tag equal to url means a request for this view was already made, so
                        // the cached file is decoded directly instead of queuing another task. On
                        // a disk miss, nothing loads and no callback is called.
                        if (holdCache || !TextUtils.equals(url, curUrl)) {
                            // 走异步加载
                            setImage(imageView.getContext(), imageView, setter, bitmap, url, w, h, reqWidth, reqHeight, holdCache, callback);
                        } else {
                            // 直接在当前线程从磁盘缓存解码
                            if (diskImageCacheHit(url, reqWidth, reqHeight)) {
                                String path = getDiskImageCacheFilePath(url, reqWidth, reqHeight);
                                BitmapFactory.Options option = null;
                                if (reqWidth > 0 && reqHeight > 0) {
                                    option = getBitmapOption(path, reqWidth, reqHeight);
                                } else {
                                    option = getBitmapOption(path, W, H);
                                }
                                // Decoding here blocks the caller, normally the main thread, and
                                // does not take mDecodeImageLock.
                                Bitmap decodedBitmap = BitmapFactory.decodeFile(path, option);
                                if (decodedBitmap != null) {
                                    setImageBitmap(imageView, setter, decodedBitmap);
                                    CACHE.put(getDiskCacheImageName(url, reqWidth, reqHeight), decodedBitmap);
                                }
                                done(callback, decodedBitmap != null, new WeakReference<View>(imageView), url);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Passes false as holdCache, and the trailing holdCache argument becomes memoryCacheOnly, the
     * memory-only switch.
     */
    public void setImagePerformance(View view, ImageSetter setter, Bitmap bitmap, String url, LoadCallback callback, boolean holdCache) {
        setImagePerformance(view, setter, bitmap, url, 0, 0, 0, 0, false, callback, holdCache);
    }

    public void setImagePerformance(View view, ImageSetter setter, Bitmap bitmap, String url, boolean holdCache) {
        setImagePerformance(view, setter, bitmap, url, 0, 0, 0, 0, false, null, holdCache);
    }

    /**
     * Here too the holdCache parameter is the memory-only switch, not the cache bypass.
     */
    public void setImagePerformance(ImageView imageView, int resId, String url, int reqWidth, int reqHeight, boolean holdCache) {
        BitmapDrawable bitmapDraw = (BitmapDrawable) imageView.getResources().getDrawable(resId);
        Bitmap bitmap = bitmapDraw != null ? bitmapDraw.getBitmap() : null;
        setImagePerformance(imageView, bitmap, url, 0, 0, reqWidth, reqHeight, false, null, holdCache);
    }

    public void setImagePerformance(ImageView imageView, int resId, String url, boolean holdCache) {
        BitmapDrawable bitmapDraw = (BitmapDrawable) imageView.getContext().getResources().getDrawable(resId);
        Bitmap bitmap = bitmapDraw != null ? bitmapDraw.getBitmap() : null;
        setImagePerformance(imageView, bitmap, url, 0, 0, 0, 0, false, null, holdCache);
    }

    public void setImagePerformance(ImageView imageView, Bitmap bitmap, String url, int w, int h, int reqWidth, int reqHeight, boolean holdCache, LoadCallback callback, boolean memoryCacheOnly) {
        setImagePerformance(imageView, null, bitmap, url, w, h, reqWidth, reqHeight, holdCache, callback, memoryCacheOnly);
    }

    /**
     * As in the other short forms, holdCache here is passed on as memoryCacheOnly.
     */
    public void setImagePerformance(ImageView imageView, Bitmap bitmap, String url, LoadCallback callback, boolean holdCache) {
        setImagePerformance(imageView, bitmap, url, 0, 0, 0, 0, false, callback, holdCache);
    }

    public void setImagePerformance(ImageView imageView, Bitmap bitmap, String url, boolean holdCache) {
        setImagePerformance(imageView, bitmap, url, 0, 0, 0, 0, false, null, holdCache);
    }

    /**
     * 异步获取Bitmap，结果在主线程回调
     *
     * @param context
     * @param url
     * @param reqWidth
     * @param reqHeight
     * @param callback
     */
    public void getBitmap(Context context, String url, int reqWidth, int reqHeight, BitmapCallback callback) {
        // Submitted without a callback entry, so clean can shut the task down but has no callback
        // to drop.
        Runnable runnable = new SyncLoadTask(context, url, reqWidth, reqHeight, callback);
        submitTask(context, runnable, null);
    }

    /**
     * Loads one bitmap off the main thread: the disk file if one is cached, otherwise a fresh
     * download. The memory cache is neither read nor filled, and neither the pause gate nor
     * mLeftUrl is checked.
     */
    public class SyncLoadTask implements Runnable {
        private Context context;
        private String url;
        private int reqWidth;
        private int reqHeight;
        private BitmapCallback callback;
        private Bitmap bitmap;

        public SyncLoadTask(Context context, String url, int reqWidth, int reqHeight, BitmapCallback callback) {
            this.context = context;
            this.url = url;
            this.reqWidth = reqWidth;
            this.reqHeight = reqHeight;
            this.callback = callback;
        }

        @Override
        public void run() {
            if (diskImageCacheHit(url, reqWidth, reqHeight)) {
                String path = getDiskImageCacheFilePath(url, reqWidth, reqHeight);
                BitmapFactory.Options option = null;
                if (reqWidth > 0 && reqHeight > 0) {
                    option = getBitmapOption(path, reqWidth, reqHeight);
                } else {
                    option = getBitmapOption(path, W, H);
                }
                bitmap = BitmapFactory.decodeFile(path, option);
            } else {
                // downloadImage also writes the result to disk, so a later call with the same
                // sizes takes the disk branch.
                bitmap = downloadImage(url, reqWidth, reqHeight);
            }
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread of the context, which must be an Activity for the cast
                    // above; bitmap is null when loading failed.
                    callback.onLoaded(bitmap);
                }
            });
        }
    }

}

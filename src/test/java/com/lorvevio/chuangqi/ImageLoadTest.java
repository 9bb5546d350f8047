/*
 * Tests ImageLoaderUtilV2 against a throwaway image server on a free local port that counts its
 * requests. A URL load is fetched once and then served from cache, a failed load is logged, and a
 * view rebound to null ignores a load that finishes late. Each test must call images() first,
 * because it resets the loader, points its search path at a fresh cache directory and sets the
 * placeholder. Each test stops the server in its finally block.
 */
package com.lorvevio.chuangqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.lanverix.utils.ImageLoaderUtilV2;
import com.lanverix.utils.ResourceUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class ImageLoadTest extends GameTestBase {
    /**
     * Counts every request the image server receives, which lets the tests tell network fetches
     * apart from cache hits.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private int placeholder;

    private static int width(ImageView view) {
        // Returns the bitmap width of the view's drawable, or -1 when the drawable is not a
        // BitmapDrawable.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : -1;
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    /** An image host with a 30x20 PNG at /a.png and 404 elsewhere; the loader set to a fresh cache. */
    private HttpServer images() throws Exception {
        byte[] png = png();
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", exchange -> {
            hits.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().equals("/a.png");
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            // A length of -1 sends no body with the 404, which matches the empty write that
            // follows.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(found ? png : new byte[0]);
            }
        });
        images.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ImageLoaderUtilV2.instance.reset();
        File cache = new File(app.getCacheDir(), "images");
        cache.mkdirs();
        ImageLoaderUtilV2.instance.setSearchPath(new String[]{cache.getPath() + File.separator});
        placeholder = ResourceUtil.getResId(app.getPackageName(), "drawable", "icon_loading");
        return images;
    }

    private static String url(HttpServer images, String path) {
        return "http://127.0.0.1:" + images.getAddress().getPort() + path;
    }

    @Test
    public void loadsFromAUrlThenFromTheCacheAndHandsBitmaps() throws Exception {
        HttpServer images = images();
        try {
            String url = url(images, "/a.png");
            ImageView first = new ImageView(game);
            ImageLoaderUtilV2.instance.setImage(first, placeholder, url);
            waitFor(() -> width(first) == 30);
            assertEquals(1, hits.get());

            ImageView second = new ImageView(game);
            ImageLoaderUtilV2.instance.setImage(second, placeholder, url);
            // The second view gets the bitmap at once, with no wait and no new request, so it came
            // from a cache.
            assertEquals(30, width(second));
            assertEquals(1, hits.get());

            Bitmap[] got = new Bitmap[1];
            // A 0,0 size is passed and the answer comes through the callback. The hit count stays
            // at 1, and the disk cache reports the URL.
            ImageLoaderUtilV2.instance.getBitmap(game, url, 0, 0, bitmap -> got[0] = bitmap);
            waitFor(() -> got[0] != null);
            assertEquals(20, got[0].getHeight());
            assertEquals(1, hits.get());
            assertTrue(ImageLoaderUtilV2.instance.diskImageCacheHit(url, 0, 0));
        } finally {
            images.stop(0);
        }
    }

    @Test
    public void aFailedRequestIsWrittenToTheErrorLog() throws Exception {
        HttpServer images = images();
        try {
            String url = url(images, "/missing.png");
            File log = new File(ImageLoaderUtilV2.IMAGE_LOAD_ERROR_LOG);
            ImageView view = new ImageView(game);
            ImageLoaderUtilV2.instance.setImage(view, placeholder, url);
            // The error log must gain a line that holds the URL between tabs, and the loop polls
            // the file until that line appears.
            waitFor(() -> new String(Files.readAllBytes(log.toPath())).contains("\t" + url + "\t"));
        } finally {
            images.stop(0);
        }
    }

    @Test
    public void aViewReusedWithoutAUrlIgnoresALateImage() throws Exception {
        HttpServer images = images();
        try {
            ImageView fromNet = new ImageView(game);
            ImageLoaderUtilV2.instance.setImage(fromNet, placeholder, url(images, "/a.png"));
            // Rebinding the view to null right after the request is the case under test, since the
            // network load still finishes later.
            ImageLoaderUtilV2.instance.setImage(fromNet, placeholder, null);

            File local = new File(app.getFilesDir(), "b.png");
            Files.write(local.toPath(), png());
            ImageView fromDisk = new ImageView(game);
            ImageLoaderUtilV2.instance.setImage(fromDisk, placeholder, local.getPath());
            ImageLoaderUtilV2.instance.setImage(fromDisk, placeholder, null);

            // Only one network hit is expected, from the URL view, because the local file load
            // makes no request.
            waitFor(() -> hits.get() == 1);
            // A further 500 ms of real time gives late results a chance to land before the check
            // that neither view shows the 30 px image.
            settle(500);
            assertTrue(width(fromNet) != 30 && width(fromDisk) != 30);
        } finally {
            images.stop(0);
        }
    }
}

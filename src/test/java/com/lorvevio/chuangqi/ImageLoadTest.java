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
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class ImageLoadTest extends GameTestBase {

    private static int width(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : -1;
    }

    @Test
    public void loadsFromAUrlThenFromTheCacheAndHandsBitmaps() throws Exception {
        BufferedImage picture = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        AtomicInteger hits = new AtomicInteger();
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/a.png", exchange -> {
            hits.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        images.start();
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            ImageLoaderUtilV2.instance.reset();
            File cache = new File(app.getCacheDir(), "images");
            cache.mkdirs();
            ImageLoaderUtilV2.instance.setSearchPath(new String[]{cache.getPath() + File.separator});
            String url = "http://127.0.0.1:" + images.getAddress().getPort() + "/a.png";
            int placeholder = ResourceUtil.getResId(app.getPackageName(), "drawable", "icon_loading");

            ImageView first = new ImageView(game);
            ImageLoaderUtilV2.instance.setImage(first, placeholder, url);
            waitFor(() -> width(first) == 30);
            assertEquals(1, hits.get());

            ImageView second = new ImageView(game);
            ImageLoaderUtilV2.instance.setImage(second, placeholder, url);
            assertEquals(30, width(second));
            assertEquals(1, hits.get());

            Bitmap[] got = new Bitmap[1];
            ImageLoaderUtilV2.instance.getBitmap(game, url, 0, 0, bitmap -> got[0] = bitmap);
            waitFor(() -> got[0] != null);
            assertEquals(20, got[0].getHeight());
            assertEquals(1, hits.get());
            assertTrue(ImageLoaderUtilV2.instance.diskImageCacheHit(url, 0, 0));
        } finally {
            images.stop(0);
        }
    }
}

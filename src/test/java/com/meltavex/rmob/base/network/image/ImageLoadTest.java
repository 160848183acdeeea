/*
 * Loads images through RmobServiceProvider, either into an ImageLoadListener or into an ImageView,
 * with the SyncImageLoader singleton reset before each test. The listener records each Bitmap or
 * failure message in arrival order. The first test loads one image twice, checks the disk cache,
 * fills a view and sees a missing file fail. The second test blocks the cache folder and expects a
 * failure.
 */
package com.meltavex.rmob.base.network.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.meltavex.rmob.base.network.RmobServiceProvider;
import com.meltavex.rmob.base.utils.FileHolderUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.AdServer;
import standin.Renderer;

@RunWith(RobolectricTestRunner.class)
public class ImageLoadTest {

    private AdServer server;

    /**
     * Bitmaps and failure messages share one list in arrival order, and the tests read it by
     * index.
     */
    private final List<Object> results = new ArrayList<Object>();
    private final ImageLoadListener listener = new ImageLoadListener() {
        public void loadSuccess(Bitmap bm) {
            results.add(bm);
        }

        public void loadFailed(String errorMsg) {
            results.add(errorMsg);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
        // A new process of the app starts without the loader and its cache.
        ReflectionHelpers.setStaticField(SyncImageLoader.class, "sInstance", null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theSameImageLoadsTwiceAndAFailureIsReported() {
        Application app = RuntimeEnvironment.getApplication();
        String url = AdServer.HOST + "/img/b101.png";
        RmobServiceProvider.loadImage(app, url, listener);
        assertTrue(Renderer.runUntil(() -> results.size() == 1));
        // The second load of the same URL also reaches the listener, and its bitmap is 8 pixels
        // wide.
        RmobServiceProvider.loadImage(app, url, listener);
        assertTrue(Renderer.runUntil(() -> results.size() == 2));
        assertEquals(8, ((Bitmap) results.get(1)).getWidth());
        // The disk cache holds the image too, for a loader that starts after this one.
        assertEquals(8, new ImageCache(app, "image").read(url).getWidth());

        ImageView view = new ImageView(app);
        // The view overload sets a drawable on the view instead of calling a listener.
        RmobServiceProvider.loadImage(app, url, view);
        assertTrue(Renderer.runUntil(() -> view.getDrawable() != null));
        assertEquals(8, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());

        RmobServiceProvider.loadImage(app, AdServer.HOST + "/img/missing.gif", listener);
        assertTrue(Renderer.runUntil(() -> results.size() == 3));
        // A missing image yields the loader's fixed failure message.
        assertEquals("图片获取失败", results.get(2));
    }

    @Test
    public void aCacheThatCannotBeOpenedReportsAFailure() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File cacheDir = FileHolderUtils.getDiskCacheDir(app, "image");
        // The parent is made first so that createNewFile can put a plain file at the cache path.
        cacheDir.getParentFile().mkdirs();
        // A file where the cache's folder should be: no cache can be opened there.
        cacheDir.createNewFile();
        // The image exists on the server, yet the unopenable cache still turns the load into a
        // failure.
        RmobServiceProvider.loadImage(app, AdServer.HOST + "/img/b101.png", listener);
        assertTrue(Renderer.runUntil(() -> results.size() == 1));
        assertEquals("图片获取失败", results.get(0));
    }
}

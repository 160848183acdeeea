package com.meltavex.rmob.base.network.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.meltavex.rmob.base.network.RmobServiceProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.AdServer;
import standin.Renderer;

@RunWith(RobolectricTestRunner.class)
public class ImageLoadTest {

    private AdServer server;

    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theSameImageLoadsTwiceAndAFailureIsReported() {
        Application app = RuntimeEnvironment.getApplication();
        final List<Object> results = new ArrayList<Object>();
        ImageLoadListener listener = new ImageLoadListener() {
            public void loadSuccess(Bitmap bm) {
                results.add(bm);
            }

            public void loadFailed(String errorMsg) {
                results.add(errorMsg);
            }
        };
        String url = AdServer.HOST + "/img/b101.png";
        RmobServiceProvider.loadImage(app, url, listener);
        assertTrue(Renderer.runUntil(() -> results.size() == 1));
        RmobServiceProvider.loadImage(app, url, listener);
        assertTrue(Renderer.runUntil(() -> results.size() == 2));
        assertEquals(8, ((Bitmap) results.get(1)).getWidth());

        ImageView view = new ImageView(app);
        RmobServiceProvider.loadImage(app, url, view);
        assertTrue(Renderer.runUntil(() -> view.getDrawable() != null));
        assertEquals(8, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());

        RmobServiceProvider.loadImage(app, AdServer.HOST + "/img/missing.gif", listener);
        assertTrue(Renderer.runUntil(() -> results.size() == 3));
        assertEquals("图片获取失败", results.get(2));
    }
}

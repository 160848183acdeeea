/*
 * Checks that the attributes store and the download store work side by side from one application
 * context, each reached through its getInstance singleton. Attributes go in as a map from key to
 * JsonObject and come back as keys. A download record is inserted, updated and deleted by its
 * download URL.
 */
package com.meltavex.rmob.base.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.meltavex.rmob.base.data.JsonObject;
import com.meltavex.rmob.base.database.controls.AttributesDao;
import com.meltavex.rmob.base.database.download.DownloadDao;
import com.meltavex.rmob.base.network.download.model.AppDownloadInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

    @Test
    public void bothStoresWorkInOneApp() {
        Context context = RuntimeEnvironment.getApplication();
        AttributesDao attributes = AttributesDao.getInstance(context);
        attributes.insert(Collections.singletonMap("banner-1", new JsonObject()));
        // select() lists only the keys, so the single entry prints as its key in brackets.
        assertEquals("[banner-1]", attributes.select().toString());

        DownloadDao downloads = DownloadDao.getInstance(context);
        AppDownloadInfo info = new AppDownloadInfo();
        info.downloadUrl = "http://ads.example/app/b101.apk";
        info.appTotalSize = 2048;
        info.completedSize = 512;
        downloads.insert(info);
        assertEquals(512, downloads.query(info.downloadUrl).completedSize);
        info.completedSize = 2048;
        downloads.update(info);
        assertEquals(2048, downloads.query(info.downloadUrl).completedSize);
        downloads.delete(info.downloadUrl);
        // A deleted URL still gets an object back from query, with appTotalSize 0 in place of the
        // earlier 2048.
        assertEquals(0, downloads.query(info.downloadUrl).appTotalSize);

        attributes.clear();
        assertEquals(0, attributes.select().size());
    }
}

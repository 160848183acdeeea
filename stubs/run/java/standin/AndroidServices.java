/*
 * Stand-in for Android's part of a running app that Robolectric leaves out: it creates
 * RmobAdService and registers its onBind binder, so that bindService hands it to the SDK's
 * ServiceManager; it gives the device an ANDROID_ID; and it shows an activity's window, which
 * Robolectric's window session leaves hidden (its views would never see a visible window). Since
 * Robolectric runs the tests of a class in one JVM, it first clears the SDK's singletons, as a new
 * process of the app would start without them.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import com.meltavex.rmob.base.manager.AdManager;
import com.meltavex.rmob.base.monitor.report.AppStatusReport;
import com.meltavex.rmob.base.network.RmobHttpManager;
import com.meltavex.rmob.base.network.RmobServiceProvider;
import com.meltavex.rmob.base.network.download.DownloadManager;
import com.meltavex.rmob.base.service.RmobAdService;
import com.meltavex.rmob.base.service.ServiceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public final class AndroidServices {

    private AndroidServices() {
    }

    public static RmobAdService bindAdService() {
        ReflectionHelpers.setStaticField(AdManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(ServiceManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(ServiceManager.class, "mRmobBinder", null);
        ReflectionHelpers.setStaticField(DownloadManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AppStatusReport.class, "instance", null);
        ReflectionHelpers.setStaticField(RmobHttpManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(RmobServiceProvider.class, "mHttpManager", null);
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        RmobAdService service = Robolectric.buildService(RmobAdService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RmobAdService.class),
                service.onBind(new Intent(app, RmobAdService.class)));
        return service;
    }

    /** Starts the activity and shows its window, as the window manager does. */
    public static <T extends Activity> T startVisible(Class<T> activityClass) {
        T activity = Robolectric.buildActivity(activityClass).setup().get();
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(),
                "handleAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        return activity;
    }
}

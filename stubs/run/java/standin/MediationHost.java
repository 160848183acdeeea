/*
 * Stand-in for the mediation host program's side of an adapter (the host SDK can't be had here):
 * it hands an adapter the activity, the ad type and size, and its ration, and lays out in the
 * activity each view that an adapter adds.
 */
package standin;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Ration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MediationHost implements AdsMogoConfigInterface {

    /** The ad size that the adapters lay out with WRAP_CONTENT. */
    private static final int AD_SIZE = 3;

    private final Activity activity;
    private final AdsMogoConfigCenter configCenter;
    public final List<ViewGroup> addedViews = new ArrayList<ViewGroup>();

    public MediationHost(Activity activity, int adType) {
        this.activity = activity;
        this.configCenter = new AdsMogoConfigCenter(adType, AD_SIZE);
    }

    /** A ration of this network whose key is the given JSON. */
    public static Ration ration(String key) {
        Ration ration = new Ration();
        ration.key = key;
        ration.type = 50;
        ration.testmodel = true;
        return ration;
    }

    public WeakReference<Activity> getActivityReference() {
        return new WeakReference<Activity>(activity);
    }

    public AdsMogoConfigCenter getAdsMogoConfigCenter() {
        return configCenter;
    }

    public boolean getIsOtherSizes() {
        return false;
    }

    public void addMogoView(ViewGroup adView, RelativeLayout.LayoutParams layoutParams) {
        addedViews.add(adView);
        activity.addContentView(adView, layoutParams);
    }
}

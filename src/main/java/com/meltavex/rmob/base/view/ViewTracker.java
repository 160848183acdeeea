/*
 * Decides whether a view is fully on screen by comparing the area of its clipped global visible
 * rectangle with its own laid-out area, using one lazily created shared instance whose rectangle
 * buffer every call overwrites.
 */
package com.meltavex.rmob.base.view;

import android.graphics.Rect;
import android.view.View;

public class ViewTracker {

    private static ViewTracker sInstance;
    private final Rect mViewRect = new Rect();

    private ViewTracker() {

    }

    /**
     * Creates the instance on first call, rechecking under the class lock so two threads that both
     * see null build only one.
     */
    public static ViewTracker getInstance() {
        if (sInstance == null) {
            synchronized (ViewTracker.class) {
                if (sInstance == null) {
                    sInstance = new ViewTracker();
                }
            }

        }
        return sInstance;
    }


    /**
     * @param view 需要测量是否完全可见的view
     * @return view是否完全可见
     */
    public boolean isVisible(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE || view.getParent() == null) {
            return false;
        }
        if (!view.getGlobalVisibleRect(mViewRect)) {
            return false;
        }
        // Areas are computed as long so large sizes cannot overflow int; a 100x200 view clipped to
        // 100x150 gives 15000 < 20000, so it is not fully visible.
        long visibleViewArea = (long)mViewRect.height() * mViewRect.width();
        long actualViewArea = (long)view.getHeight() * view.getWidth();
        if (actualViewArea <= 0) {
            return false;
        }
        if (visibleViewArea < actualViewArea) {
            return false;
        }
        return true;
    }




}

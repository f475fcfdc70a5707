/*
 * Converts between dp, sp and pixels and reads screen, decor-view, status-bar and navigation-bar
 * sizes. Every lookup except the decor view goes through the application's resources via
 * App.getContext(), so results follow app-wide display metrics rather than one window.
 */
package kj.fiction.bq.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import kj.fiction.bq.App;

public class ScreenUtils {

    public static int dpToPx(int dp) {
        // applyDimension scales by density and the cast truncates: 3dp at density 1.5 is 4.5,
        // returned as 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getDisplayMetrics());
    }

    public static int pxToDp(int px) {
        // Division then truncation: 45px at density 2.0 is 22.5, returned as 22.
        return (int) (px / getDisplayMetrics().density);
    }

    public static int spToPx(int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                getDisplayMetrics());
    }

    public static int pxToSp(int px) {
        // scaledDensity includes the user's font scale, so this differs from pxToDp when text is
        // enlarged.
        return (int) (px / getDisplayMetrics().scaledDensity);
    }

    public static int[] getScreenSize() {
        DisplayMetrics metrics = getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static int[] getDecorViewSize(Activity activity) {
        View view = activity.getWindow().getDecorView();
        // Both sizes are 0 until the decor view has been laid out.
        return new int[]{view.getWidth(), view.getHeight()};
    }

    /**
     * @return the status bar height on the current device
     */
    public static int getStatusBarHeight() {
        Resources resources = App.getContext().getResources();
        int resourceId =  resources.getIdentifier("status_bar_height","dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    /**
     * @return height of navigation bar, 0 if it doesn't exist
     */
    public static int getNavigationBarHeight() {
        Resources resources = App.getContext().getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        //Check for the existence of navbar
        if (resourceId > 0 && hasNavigationBar()) {
            return resources.getDimensionPixelSize(resourceId);
        } else{
            return 0;
        }
    }

    private static boolean hasNavigationBar() {
        Resources resources = App.getContext().getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean hasNavBar;
        if (id > 0) {
            // The framework's own default for showing the bar; false when that resource is absent.
            hasNavBar = resources.getBoolean(id);
        } else {
            hasNavBar = false;
        }
        // qemu.hw.mainkeys overrides the resource value when it is "1" or "0"
        try {
            // SystemProperties is not public API, so it is reached by reflection; any failure is
            // ignored and the resource answer stands. A value other than "1" or "0", including an
            // unset property, also leaves it unchanged.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            String mainKeys = (String) systemProperties.getMethod("get", String.class)
                    .invoke(systemProperties, "qemu.hw.mainkeys");
            if ("1".equals(mainKeys)) {
                hasNavBar = false;
            } else if ("0".equals(mainKeys)) {
                hasNavBar = true;
            }
        } catch (Exception e) {
        }
        return hasNavBar;
    }

    public static DisplayMetrics getDisplayMetrics() {
        return App.getContext().getResources().getDisplayMetrics();
    }

}

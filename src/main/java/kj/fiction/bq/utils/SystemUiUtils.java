/*
 * Hides or shows the status and navigation bars, enters or leaves immersive modes, and lays
 * content out behind transparent bars by changing system-UI flags on an activity's decor view. All
 * the add/remove helpers and the toggle funnel into addSystemUiFlags and removeSystemUiFlags.
 * These OR bits into, or mask them out of, the current visibility, so calls stack: adding a group
 * keeps earlier bits. Removing a group clears every one of its bits, even those another call set.
 * Below KitKat the two funnels change nothing.
 */
package kj.fiction.bq.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

public class SystemUiUtils {

    public static void hideStatusBar(Activity activity){
        // SYSTEM_UI_FLAG_FULLSCREEN hides the status bar.
        addSystemUiFlags(activity, FLAG_FULLSCREEN);
    }

    public static void showStatusBar(Activity activity){
        removeSystemUiFlags(activity, FLAG_FULLSCREEN);
    }

    public static void hideNavigationBar(Activity activity){
        addSystemUiFlags(activity, FLAG_HIDE_NAVIGATION);
    }

    public static void showNavigationBar(Activity activity){
        removeSystemUiFlags(activity, FLAG_HIDE_NAVIGATION);
    }

    public static void setImmersiveFullscreen(Activity activity) {
        addSystemUiFlags(activity, IMMERSIVE_FULLSCREEN_FLAGS);
    }

    /**
     * LAYOUT_STABLE belongs to all four composite groups, so clearing this group also drops it
     * from one set by setLayoutHideNavigation.
     */
    public static void clearImmersiveFullscreen(Activity activity) {
        removeSystemUiFlags(activity, IMMERSIVE_FULLSCREEN_FLAGS);
    }

    public static void setImmersiveSticky(Activity activity) {
        addSystemUiFlags(activity, IMMERSIVE_STICKY_HIDE_FLAGS);
    }

    public static void clearImmersiveSticky(Activity activity) {
        removeSystemUiFlags(activity, IMMERSIVE_STICKY_HIDE_FLAGS);
    }

    public static void setLayoutFullscreen(Activity activity) {
        addSystemUiFlags(activity, LAYOUT_FULLSCREEN_FLAGS);
    }

    public static void setLayoutHideNavigation(Activity activity) {
        addSystemUiFlags(activity, LAYOUT_HIDE_NAVIGATION_FLAGS);
    }

    public static void setTranslucentStatusBar(Activity activity) {
        // Lollipop and later lay content under the status bar and make the bar transparent; KitKat
        // uses the translucent window flag instead; older versions get nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SystemUiUtils.setLayoutFullscreen(activity);
            activity.getWindow().setStatusBarColor(activity.getResources().
                    getColor(android.R.color.transparent));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //noinspection deprecation
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            // OR keeps the existing window flags, and setAttributes is needed for the window to
            // apply the changed params.
            params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            activity.getWindow().setAttributes(params);
        }
    }

    public static void setTranslucentNavigationBar(Activity activity) {
        // Only Lollipop and later; on older versions the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SystemUiUtils.setLayoutHideNavigation(activity);
            activity.getWindow().setNavigationBarColor(activity.getResources().
                    getColor(android.R.color.transparent));
        }
    }

    public static void addSystemUiFlags(Activity activity, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = activity.getWindow().getDecorView();
            // Read-modify-write keeps bits set by earlier calls.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | flags);
        }
    }

    public static void removeSystemUiFlags(Activity activity, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = activity.getWindow().getDecorView();
            // Clears only the given bits: visibility 0b0110 with flags 0b0010 becomes 0b0100.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & (~flags));
        }
    }

    public static void toggleSystemUiFlags(Activity activity, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Acts on the group as a whole: all bits present removes them all, while a partial set
            // adds the missing ones instead of clearing.
            if(hasSystemUiFlags(activity, flags)){
                removeSystemUiFlags(activity, flags);
            }else{
                addSystemUiFlags(activity, flags);
            }
        }
    }

    /**
     * Unlike the other helpers this has no version check.
     */
    public static boolean hasSystemUiFlags(Activity activity, int flags){
        View decorView = activity.getWindow().getDecorView();
        int visibility = decorView.getSystemUiVisibility();
        // Every requested bit must be present: FULLSCREEN alone does not satisfy
        // IMMERSIVE_FULLSCREEN_FLAGS.
        return (visibility & flags) == flags;
    }

    private static final int FLAG_FULLSCREEN = View.SYSTEM_UI_FLAG_FULLSCREEN;
    private static final int FLAG_HIDE_NAVIGATION = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    /**
     * IMMERSIVE_STICKY lets a swipe show the bars briefly, then hides them again without clearing
     * the flags.
     */
    private static final int IMMERSIVE_FULLSCREEN_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * The navigation-bar counterpart of the fullscreen group: layout extends under the navigation
     * bar, which is hidden in sticky mode.
     */
    private static final int IMMERSIVE_STICKY_HIDE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Layout-only: content extends behind the status bar while the bar stays visible.
     */
    private static final int LAYOUT_FULLSCREEN_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    private static final int LAYOUT_HIDE_NAVIGATION_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

}

package kj.fiction.bq;

import android.content.Context;

import com.torsaza.framework.os.android.model.ApplicationInfo;

/**
 * The Application; hands its context to the utils (ScreenUtils, StringUtils, ToastUtils,
 * PreferenceHelper).
 */
public class App extends ApplicationInfo {

    private static Context sContext;

    @Override
    public void onCreate() {
        // Set before the framework start-up, which may already reach the utils.
        sContext = getApplicationContext();
        super.onCreate();
    }

    /**
     * The application context; null until onCreate has run.
     */
    public static Context getContext() {
        return sContext;
    }
}

/*
 * A stand-in for Umeng's MobclickAgent (com.umeng.analytics, the Umeng analytics SDK, 6.x API, a
 * vendor SDK that is not rebuilt here). Nothing is sent to Umeng: the events are recorded in this
 * process, in order, and page resumes and pauses are counted into sessions the way the SDK counts
 * them, so the program's calls have an effect that can be seen.
 */
package com.umeng.analytics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    public enum EScenarioType {
        E_UM_NORMAL
    }

    /**
     * The app key, channel and scenario the counting starts with.
     */
    public static class UMAnalyticsConfig {
        public final String appKey;
        public final String channelId;
        public final EScenarioType scenarioType;

        public UMAnalyticsConfig(Context context, String appKey, String channelId, EScenarioType scenarioType) {
            this.appKey = appKey;
            this.channelId = channelId;
            this.scenarioType = scenarioType;
        }
    }

    private static final List<String> events = new ArrayList<String>();
    private static UMAnalyticsConfig config;
    private static boolean debugMode;
    // The SDK's default: a return within 30 s of leaving continues the same session.
    private static long sessionContinueMillis = 30000L;
    private static long lastPauseTime = -1;
    private static int sessionCount;

    public static synchronized void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static synchronized void setSessionContinueMillis(long millis) {
        sessionContinueMillis = millis;
    }

    public static synchronized void startWithConfigure(UMAnalyticsConfig umConfig) {
        config = umConfig;
        if (debugMode) {
            Log.d(TAG, "start: appKey " + umConfig.appKey + ", channel " + umConfig.channelId);
        }
    }

    /**
     * A resume after a pause longer than the session interval (or the first one) starts a new session.
     */
    public static synchronized void onResume(Context context) {
        long now = SystemClock.elapsedRealtime();
        if (lastPauseTime < 0 || now - lastPauseTime > sessionContinueMillis) {
            sessionCount++;
        }
    }

    public static synchronized void onPause(Context context) {
        lastPauseTime = SystemClock.elapsedRealtime();
    }

    public static synchronized void onEvent(Context context, String eventId) {
        events.add(eventId);
        if (debugMode) {
            Log.d(TAG, "event " + eventId + (config != null ? " (channel " + config.channelId + ")" : ""));
        }
    }
}

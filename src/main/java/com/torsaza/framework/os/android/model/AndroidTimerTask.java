/*
 * Timer task that forwards each tick to the main thread. The timer thread calls run, which posts a
 * Runnable to a main-looper Handler, and that Runnable calls the callback with the viewer. The
 * cancelled flag is checked at both steps, so ticks still queued are dropped after cancel.
 */
package com.torsaza.framework.os.android.model;

import android.os.Handler;
import android.os.Looper;

import com.torsaza.framework.model.viewer.IKJViewerTimerTaskCallback;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 阅读器的定时任务：按周期在界面线程调用回调。取消任务时同时停止它的定时器。
 */
public class AndroidTimerTask extends TimerTask {
    private final AndroidKJViewer viewer;
    private final IKJViewerTimerTaskCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Timer timer;
    private volatile boolean cancelled = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!cancelled && callback != null) {
                callback.onTimer(viewer);
            }
        }
    };

    public AndroidTimerTask(AndroidKJViewer viewer, IKJViewerTimerTaskCallback callback) {
        this.viewer = viewer;
        this.callback = callback;
    }

    /**
     * 延迟 delay 毫秒后开始，每 period 毫秒执行一次。
     */
    public synchronized void start(long delay, long period) {
        // A TimerTask can be scheduled only once, so a second start, or a start after cancel, is
        // ignored.
        if (cancelled || timer != null) {
            return;
        }
        timer = new Timer("AndroidTimerTask", true);
        // The clamps keep Timer from rejecting the values: a delay of -5 becomes 0 and a period of
        // 0 becomes 1 millisecond. The timer thread is a daemon thread.
        timer.schedule(this, Math.max(0, delay), Math.max(1, period));
    }

    @Override
    public void run() {
        if (!cancelled) {
            handler.post(tick);
        }
    }

    @Override
    public synchronized boolean cancel() {
        cancelled = true;
        // Removes a tick that was posted but has not run yet.
        handler.removeCallbacks(tick);
        boolean ret = super.cancel();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        return ret;
    }
}

/*
 * Any broadcast delivered to this receiver starts a cloud-message check that may post a system
 * notification. NotificationUtil throttles checks through lastCheckTime, shared under the
 * NotificationUtil class lock. It asks nbsApi for the banner of the cloud-message column and
 * stores only unseen, unexpired messages in StorageService. When something new was saved, it hands
 * the whole stored list to the static listener and can post one notification.
 */
package com.torsaza.framework.os.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfo;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfoSet;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.StringUtil;

import org.json.JSONObject;

/**
 * 云消息：收到广播时检查书城的新消息，存入本地并通知监听者（书架的消息按钮）。
 */
public class NotificationReceiver extends BroadcastReceiver {

    /**
     * Static, so one listener is shared by every receiver instance and outlives them. Holders must
     * pass null to stop receiving callbacks.
     */
    private static ReceiveCloudMsgListener receiveListener;

    /**
     * 新云消息的回调
     */
    public interface ReceiveCloudMsgListener {
        /**
         * @param cloudMsgs 本地保存的全部云消息（已含新消息）
         */
        void OnReceivedNewMsg(NBSAdInfoSet cloudMsgs);
    }

    /**
     * 设置新云消息的监听者，null 取消
     */
    public static void setReceiveListener(ReceiveCloudMsgListener listener) {
        receiveListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast never forces a check, so it is still subject to the 30-minute interval, and
        // it always asks for a notification.
        NotificationUtil.checkCloudMsg(context, true, false);
    }

    /**
     * 云消息的获取和提示
     */
    public static class NotificationUtil {

        /** 书城中云消息栏目的 id */
        public static final String CLOUD_MSG_PSID = "cloudmsg";
        /** 两次检查的最短间隔 */
        public static final long CHECK_INTERVAL = 30 * 60 * 1000L;

        private static final String CHANNEL_ID = "cloud_msg";
        /**
         * A fixed id, so each new notification replaces the last one instead of stacking up.
         */
        private static final int NOTIFY_ID = 0x636d;

        /**
         * The start time of the last check, or 0 when no check has run or the last one failed.
         */
        private static long lastCheckTime;

        /**
         * 向书城取云消息，把本地没有的存入本地；有新消息时通知监听者，showNotification 为 true 时还发系统通知。
         * 未登录时不检查；force 为 false 时距上次检查不足 CHECK_INTERVAL 不检查。
         */
        public static void checkCloudMsg(final Context context, final boolean showNotification, boolean force) {
            if (context == null || ApplicationInfo.nbsApi == null || !ApplicationInfo.nbsApi.isLogin()) {
                return;
            }
            long now = System.currentTimeMillis();
            synchronized (NotificationUtil.class) {
                // A check is skipped only inside the interval, for example when the last check ran
                // at 10:00 and it is now 10:20 (20 < 30 minutes). The now >= lastCheckTime test
                // means a clock set backwards does not block checks.
                if (!force && lastCheckTime > 0 && now >= lastCheckTime && now - lastCheckTime < CHECK_INTERVAL) {
                    return;
                }
                // The time is set before the request goes out, so calls made while a request is
                // still running are throttled as well.
                lastCheckTime = now;
            }
            // The callback may arrive after the caller is gone, so only the application context is
            // kept.
            final Context appCtx = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            ApplicationInfo.nbsApi.getAdBanner(appCtx, CLOUD_MSG_PSID, new NBSApiCallback() {
                @Override
                public void onFinished(Object result) {
                    if (result instanceof NBSAdInfoSet) {
                        onMessages(appCtx, (NBSAdInfoSet) result, showNotification);
                    }
                }

                @Override
                public void onFailed(NBSError err) {
                    // 失败时允许马上再检查
                    synchronized (NotificationUtil.class) {
                        // A success leaves the time set, so the interval only counts from
                        // successful or still-running checks.
                        lastCheckTime = 0;
                    }
                }
            });
        }

        static void onMessages(Context context, NBSAdInfoSet msgs, boolean showNotification) {
            StorageService storage = StorageService.instance();
            if (storage == null || msgs == null) {
                return;
            }
            NBSAdInfo newest = null;
            long now = System.currentTimeMillis();
            for (NBSAdInfo info : msgs) {
                String id = String.valueOf(info.id);
                // 已过期的不要
                long end = StringUtil.calculateTime(info.endTime);
                // An end time that computes to 0 or less is treated as having no end, so the
                // message is kept.
                if (end > 0 && end <= now) {
                    continue;
                }
                // Messages already stored are skipped, so the same message does not trigger a
                // second callback or notification.
                if (storage.existCloudMsg(id, "")) {
                    continue;
                }
                if (storage.saveCloudMsg(id, toJSON(info), 0, "")) {
                    // newest ends up as the last message saved in the set's iteration order. It is
                    // not compared by time.
                    newest = info;
                }
            }
            if (newest == null) {
                return;
            }
            // The listener is read once into a local, so a setReceiveListener(null) from another
            // thread cannot cause a null call here.
            ReceiveCloudMsgListener lis = receiveListener;
            if (lis != null) {
                lis.OnReceivedNewMsg(storage.getAllCloudMsg(""));
            }
            if (showNotification) {
                notify(context, newest);
            }
        }

        // 与 StorageService 读云消息时的字段一致
        static String toJSON(NBSAdInfo info) {
            JSONObject jo = new JSONObject();
            try {
                // Null fields are written as empty strings, so every key is always present in the
                // stored JSON.
                jo.put("ctx", nz(info.extra));
                jo.put("pt", nz(info.type));
                jo.put("ccu", nz(info.goUrl));
                jo.put("ce", nz(info.coverUrl));
                jo.put("cn", nz(info.categoryName));
                jo.put("id", String.valueOf(info.id));
                jo.put("sdtm", nz(info.startTime));
                jo.put("edtm", nz(info.endTime));
                jo.put("uptm", nz(info.updateTime));
            } catch (Exception e) {
                // put 只在键为 null 时出错
            }
            return jo.toString();
        }

        private static String nz(String s) {
            return (s == null) ? "" : s;
        }

        private static void notify(Context context, NBSAdInfo info) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) {
                return;
            }
            Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (open == null) {
                return;
            }
            // With request code 0 and FLAG_UPDATE_CURRENT the same PendingIntent is reused each
            // time. It only opens the app's launch activity.
            PendingIntent pi = PendingIntent.getActivity(context, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b;
            // From Android O a notification needs a channel. Creating a channel that already
            // exists does not make a second one, so doing it on every call is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "云消息",
                        NotificationManager.IMPORTANCE_DEFAULT));
                b = new Notification.Builder(context, CHANNEL_ID);
            } else {
                b = new Notification.Builder(context);
            }
            int icon = context.getApplicationInfo().icon;
            // Falls back to a system chat icon when the app has no icon, since a notification
            // needs a small icon.
            b.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                    .setContentTitle(StringUtil.isEmpty(info.categoryName) ? "新消息" : info.categoryName)
                    .setContentText(info.extra)
                    .setContentIntent(pi)
                    .setAutoCancel(true);
            nm.notify(NOTIFY_ID, b.build());
        }
    }
}

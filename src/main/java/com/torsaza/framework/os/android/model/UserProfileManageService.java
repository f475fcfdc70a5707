/*
 * Keeps the logged-in user's profile in memory, backed by StorageService. getCurrentProfile
 * returns the cached profile if it belongs to the current user name; otherwise it loads the
 * profile from storage. updateProfile asks nbsApi for fresh data, either always or only when
 * checkStatus allows. A result with a name is cached, saved and then reported to the listener on
 * the main thread. startService and stopService create and drop the single static instance; the
 * static calls do nothing while it is absent.
 */
package com.torsaza.framework.os.android.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.StringUtil;

/**
 * 当前用户资料的服务：从本地数据库读出资料，需要时向服务器更新并保存，资料变化时通知监听者。
 */
public class UserProfileManageService {
    public interface ProfileChangedListener {
        /**
         * Called on the main thread through the service's handler.
         */
        void onChaged(NBSUserInfo profile);
    }

    private static UserProfileManageService instance;

    private NBSUserInfo currentProfile;
    private ProfileChangedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized void startService() {
        if (instance == null) {
            instance = new UserProfileManageService();
        }
    }

    public static synchronized void stopService() {
        if (instance != null) {
            // Clearing the listener also stops a change that was already posted to the handler but
            // has not run yet.
            instance.listener = null;
            instance = null;
        }
    }

    /**
     * @return 服务，未启动时为 null
     */
    public static UserProfileManageService currentUserProfile() {
        return instance;
    }

    /**
     * 向服务器取当前用户的资料。force 为 false 时只在 checkStatus 通过时才取。
     */
    public static void updateProfile(Context context, boolean force) {
        // Reads the static field once, so a concurrent stopService cannot null it between the
        // check and the call.
        UserProfileManageService service = instance;
        if (service != null) {
            service.update(context, force);
        }
    }

    public void setProfileChangedListener(ProfileChangedListener listener) {
        this.listener = listener;
    }

    /**
     * @return 当前用户的资料，先取内存中的，没有时从数据库读出；都没有时为 null
     */
    public NBSUserInfo getCurrentProfile() {
        if (ApplicationInfo.nbsApi == null) {
            return null;
        }
        String userName = ApplicationInfo.nbsApi.getUserName();
        if (StringUtil.isEmpty(userName)) {
            return null;
        }
        NBSUserInfo profile = currentProfile;
        // The cache is keyed by user name, so after an account switch the old profile is not
        // returned and storage is read instead.
        if (profile != null && userName.equals(profile.name)) {
            return profile;
        }
        StorageService storage = StorageService.instance();
        if (storage != null) {
            NBSUserInfo info = new NBSUserInfo();
            info.name = userName;
            // loadUserProfile gets a profile that holds only the name; the profile is cached and
            // returned only when the call returns true.
            if (storage.loadUserProfile(info)) {
                currentProfile = info;
                return info;
            }
        }
        return null;
    }

    /**
     * 已登录(账号或设备)、网络可用且资料需要更新时为 true。
     */
    public boolean checkStatus(Context context) {
        if (ApplicationInfo.nbsApi == null || !ApplicationInfo.nbsApi.isLogin()) {
            return false;
        }
        if (context == null || !AndroidHardware.networkIsAvailable(context)) {
            return false;
        }
        // The profile passed here is null when nothing is cached or stored.
        return ApplicationInfo.nbsApi.isUserInfoNeedToUpdate(getCurrentProfile());
    }

    private void update(Context context, boolean force) {
        if (ApplicationInfo.nbsApi == null || context == null) {
            return;
        }
        // With force set to true, the login, network and freshness checks are all skipped.
        if (!force && !checkStatus(context)) {
            return;
        }
        ApplicationInfo.nbsApi.getUserInfo(context, new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                if (result instanceof NBSUserInfo) {
                    NBSUserInfo info = (NBSUserInfo) result;
                    // A result with an empty name is dropped and leaves the cache unchanged.
                    if (!StringUtil.isEmpty(info.name)) {
                        setProfile(info);
                    }
                }
            }
        }, null);
    }

    private void setProfile(final NBSUserInfo info) {
        currentProfile = info;
        StorageService storage = StorageService.instance();
        if (storage != null) {
            storage.saveUserProfile(info);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the Runnable runs, not when it is posted.
                ProfileChangedListener l = listener;
                if (l != null) {
                    l.onChaged(info);
                }
            }
        });
    }
}

/*
 * Holds a bookstore user's login state: token, identity, credentials and whether the session is
 * device-based or account-based. A non-empty token means logged in, and isDeviceLoginMode then
 * chooses between device login and account login. logout clears the identity fields and returns
 * the object to device mode.
 */
package com.torsaza.framework.os.android.model.nbs;

/**
 * 找书城用户登录信息
 */
public final class NBSLoginInfo {
    public String signStatus;
    public String bookStoreVersion;
    public String token;
    public String userID;
    public String sdkUserId;
    public String userName;
    public String password;
    public String regesterTime;
    public String userRegestTime;
    public boolean isDeviceLoginMode;

    // 上次用户状态资料修改的时间。
    private String userInfoModifiedTime;

    public NBSLoginInfo() {
        // Starts logged out in device mode.
        this(null, null, null, null, true);
    }

    public NBSLoginInfo(String token, String username, String password, String userId, boolean isDeviceLogin) {
        this.userName = username;
        this.password = password;
        this.token = token;
        this.userID = userId;
        this.isDeviceLoginMode = isDeviceLogin;
    }

    /**
     * Copies only userName, password, token, userID and the mode flag; status, version, sdkUserId,
     * registration times and the modified time keep their current values. info must be non-null.
     */
    public void init(NBSLoginInfo info) {
        this.userName = info.userName;
        this.password = info.password;
        this.token = info.token;
        this.userID = info.userID;
        this.isDeviceLoginMode = info.isDeviceLoginMode;
    }

    /**
     * 是否可进行正常登陆模式（即完全登陆模式）。
     *
     * @return true：可进行正常登录
     */
    public boolean canAccountLogin() {
        return isLogin() && !isDeviceLoginMode;
    }

    /**
     * 是否可以设备登陆。
     *
     * @return true：可进行设备登录。
     */
    public boolean canDeviceLogin() {
        return isLogin() && isDeviceLoginMode;
    }

    /**
     * 进行登出操作。
     */
    public void logout() {
        userID = null;
        token = null;
        password = null;
        userName = null;
        // Returns to the same mode the no-argument constructor starts in.
        isDeviceLoginMode = true;
    }

    /**
     * 是否已经登陆。
     *
     * @return true: 已登录，false：未登录。
     */
    public boolean isLogin() {
        // An empty token counts as logged out here, whereas isDeviceLogin and isAccountLogin only
        // check for null. With token "" in device mode, isLogin is false but isDeviceLogin is
        // true.
        return (token != null) && (token.length() > 0);
    }

    /**
     * 是否设备登陆。
     *
     * @return true： 是，false：不是。
     */
    public boolean isDeviceLogin() {
        return (token != null) && isDeviceLoginMode;
    }

    /**
     * 是否验证登录。
     *
     * @return true： 是，false：不是。
     */
    public boolean isAccountLogin() {
        return (token != null) && !isDeviceLoginMode;
    }

    public String getUserInfoMotdifiedTime() {
        return userInfoModifiedTime;
    }

    public void setUserInfoMotdifiedTime(String time) {
        userInfoModifiedTime = time;
    }
}

/*
 * Serializable bean holding a user id, two channel ids, a channel string and two flags: whether
 * quitting returns to the splash screen, and whether the user is an old user. Every field is
 * private and is read or written only through its own getter and setter, with no checks or derived
 * values.
 */
package com.torsaza.framework.os.android.model;

import java.io.Serializable;

public class KingModel implements Serializable {
    /**
     * The fixed serialVersionUID lets stored or sent instances still deserialize after compatible
     * changes to the class.
     */
    private static final long serialVersionUID = 3003;
    private String mUserID;
    private String mTorsaZaChannelID;
    private String mUmengChannelID;
    private String mUmengChannel;

    private boolean mQuitToSplash; //退出时是否回到闪屏页
    private boolean mOldUser; // 老用户

    /**
     * All strings start as null and both flags as false until a setter is called.
     */
    public KingModel() {}

    public KingModel(String userID) {
        mUserID = userID;
    }

    public void setUserID(String userId) {
        mUserID = userId;
    }

    public String getUserID() {
        return mUserID;
    }

    public void setTorsazaChannelID(String channelID) {
        mTorsaZaChannelID = channelID;
    }

    public String getTorsazaChannelID() {
        return mTorsaZaChannelID;
    }

    public void setUmengChannel(String channel) {
        mUmengChannel = channel;
    }

    public String getUmengChannel() {
        return mUmengChannel;
    }

    public void setUmengChannelID(String channelID) {
        mUmengChannelID = channelID;
    }

    public String getUmengChannelID() {
        return mUmengChannelID;
    }

    public void setQuitToSplash(boolean quitToSplash) { mQuitToSplash = quitToSplash; }

    public boolean getQuitToSplash() { return mQuitToSplash ; }

    public boolean isOldUser() { return mOldUser; }

    public void setOldUser(boolean isOldUser) { mOldUser = isOldUser; }
}

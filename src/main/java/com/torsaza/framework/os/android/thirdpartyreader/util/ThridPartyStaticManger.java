/*
 * Holds process-wide static state for third-party reader channels: flags, a token, a shared cookie
 * store, config info and cached book volume lists, plus a lazily created shared Gson and
 * HttpUtils. The volume-list getters return the cached set when its first volume matches the
 * requested id, and otherwise reload from StorageService and replace the cache. setTimer checks an
 * SMS login 10 seconds later; on success it copies the in-memory cookie store into preferences,
 * which getPreferenceCookies can later read back. chooseChannel picks a channel from a book's ids
 * and the SMS flag that getSmsFlag(Context) sets. firstItemSave writes one item to a per-chapter
 * cache file whose path getKocPath builds.
 */
package com.torsaza.framework.os.android.thirdpartyreader.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.util.PreferencesCookieStore;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.format.online.KOCResourceSerializer;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.HeReaderConfigInfo;
import com.torsaza.framework.os.android.model.data.ThridPartyBookVolumeSet;
import com.torsaza.framework.os.android.model.data.WoReaderDBModel;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class ThridPartyStaticManger {
    private static int _readerFlag = 0;
    private static String _woChild = "YOUR_WO_CHANNEL_ID";
    public static boolean isGoback = false;
    private static boolean _woFailFlag = false;
    private static HttpUtils http = null;
    private static Gson gson = null;
    private static WoReaderDBModel _woReaderDBModel;

    private static ThridPartyBookVolumeSet _woBookVolumLists;
    private static ThridPartyBookVolumeSet _heBookVolumLists;
    /**
     * -1 means no flag has been set; getSmsFlag(Context) only ever replaces it with 9, 10 or 11,
     * and chooseChannel treats -1 as the case for offering a choice.
     */
    private static int _smsFlag = -1;
    private static String _cmCode = "YOUR_CM_CODE";
    private static String _woTokenAcess;
    private static final String DELIVERED_ACTION = "delivered";
    private static final String SEND_ACTION = "send";

    private static boolean _backDismiss = false;
    private static boolean _woWebWapBack = false;
    public static boolean is_WoWebWapBack() {
        return _woWebWapBack;
    }

    public static void set_WoWebWapBack(boolean _woWebWapBack) {
        ThridPartyStaticManger._woWebWapBack = _woWebWapBack;
    }

    public static boolean is_backDismiss() {
        return _backDismiss;
    }

    public static void set_backDismiss(boolean _backDismiss) {
        ThridPartyStaticManger._backDismiss = _backDismiss;
    }

    public static String getWo_Token_Acess() {

        return _woTokenAcess;
    }

    public static void setWo_Token_Acess(String _Token_Acess) {

        ThridPartyStaticManger._woTokenAcess = _Token_Acess;
    }

    public static WoReaderDBModel getWoReaderDBModel() {
        return  _woReaderDBModel;
    }

    public static void setWoReaderDBModel(WoReaderDBModel woReaderDBModel) {
        _woReaderDBModel = woReaderDBModel;
    }

    public static String getWoChild() {
        return _woChild;
    }
    public static void setWoChild(String _child) {
        _woChild = _child;
    }

    public static String getCMCode() {
        return _cmCode;
    }

    public static void setCMCode(String _child) {
        _cmCode = _child;
    }
    public static int getSmsFlag() {
        return _smsFlag;
    }

    public static void setSmsFlag(int _flag) {
        _smsFlag = _flag;
    }



    public static int getReaderFlag() {
        return _readerFlag;
    }

    public static void setReaderFlag(int _readerFlag) {
        ThridPartyStaticManger._readerFlag = _readerFlag;
    }

    public static boolean isWoFailFlag() {
        return _woFailFlag;
    }

    public static void setWoFailFlag(boolean _woFailFlag) {
        ThridPartyStaticManger._woFailFlag = _woFailFlag;
    }

    /**
     * Null until setCookieStore or getPreferenceCookies fills it; savePreferencesCookies reads
     * from it.
     */
    private static CookieStore _cookieStore = null;


    public static CookieStore getCookieStore(){
        return _cookieStore;
    }

    public static void setCookieStore(CookieStore cookieStore){
        _cookieStore = cookieStore;
    }


    private static HeReaderConfigInfo _configInfo;

    public static HeReaderConfigInfo getHeReaerConfigInfo() {
        return _configInfo;
    }
    public static void setHeReaerConfigInfo(HeReaderConfigInfo _configInfo) {
        ThridPartyStaticManger._configInfo = _configInfo;
    }

    /**
     * Returns at once; the config field changes only later, when the request finishes with
     * non-null data, so errors and null results keep the previous config.
     */
    public static void getHeReaderConfigInfoByNet(){
        ChareCenterHeReaderManger.getInstance().getHeReaderConfig(new IHttpCallback() {
            @Override
            public void onFinished(Object returnData) {
                if (returnData != null) {
                   setHeReaerConfigInfo((HeReaderConfigInfo)returnData);
                }
            }

            @Override
            public void onError(Object returnData) {
            }
        });
    }

    /**
     * Creates one instance on the first call and returns that same object afterwards.
     */
    public static Gson getGson(){
        if(gson == null){
            gson = new Gson();
        }
        return gson;
    }

    public static HttpUtils getHttpUtils(){
        if(http == null){
            // Sets the 30000 timeout and a cache expiry of 0 once, when the shared instance is
            // first created.
            http = new HttpUtils(30000);
            http.configCurrentHttpCacheExpiry(0L);
        }
        return http;
    }

    @SuppressLint("NewApi")
    public static ThridPartyBookVolumeSet GetWoBookVolums(String id){
        // Cache hit needs the first volume's cntindex to be non-empty and equal to id: with cached
        // cntindex "42", id "42" returns the cache, while id "43" loads from StorageService and
        // replaces it. get(0) expects at least one volume; a cached set with no volume list gives
        // null without reloading.
        ThridPartyBookVolumeSet woBookVolumLists = _woBookVolumLists;
        if(woBookVolumLists != null){
            NBSBookVolumeSet bookVolumList = woBookVolumLists.getBookVolumList();
            if(bookVolumList != null) {
                NBSBookVolume nbsBookVolume = (NBSBookVolume) bookVolumList.get(0);
                String cntid = nbsBookVolume.cntindex;
                if(!StringUtil.isEmpty(cntid) && id.equals(cntid)){
                    return _woBookVolumLists;
                }else{
                    _woBookVolumLists = StorageService.instance().GetBooklistJson(id);
                    return _woBookVolumLists;
                }
            }
        }else {
            _woBookVolumLists = StorageService.instance().GetBooklistJson(id);
            return _woBookVolumLists;
        }
        return  null;
    }


    /**
     * Passing null makes the next GetWoBookVolums call load from StorageService.
     */
    public static void SetWoBookVolums(ThridPartyBookVolumeSet volums){
        _woBookVolumLists = volums;
    }

    @SuppressLint("NewApi")
    public static  boolean getWoreaderInfo(String id){
        // True only when a model is stored and its cntindex is non-empty and equals id; with no
        // model the result is false.
        WoReaderDBModel woReaderDBModel = _woReaderDBModel;
        if(woReaderDBModel != null){
            String cntindex = woReaderDBModel.cntindex;

            if(!cntindex.isEmpty() && id.equals(cntindex)){
                return true;
            }else {
                return false;
            }
        }
        return false;
    }

    @SuppressLint("NewApi")
    public static ThridPartyBookVolumeSet getHeBookVolumLists(String id){
        // Same matching as GetWoBookVolums, but it compares bid and loads with GetHeBooklistJson;
        // a cached set with no volume list is returned as it is instead of null.
        ThridPartyBookVolumeSet heBookVolumLists = _heBookVolumLists;
        if(heBookVolumLists != null){
            NBSBookVolumeSet bookVolumList = heBookVolumLists.getBookVolumList();
            if(bookVolumList != null) {
                NBSBookVolume nbsBookVolume = (NBSBookVolume) bookVolumList.get(0);
                String cntid = nbsBookVolume.bid;
                if(!StringUtil.isEmpty(cntid) && id.equals(cntid)){
                    return _heBookVolumLists;
                }else{
                    _heBookVolumLists =  StorageService.instance().GetHeBooklistJson(id);
                    return _heBookVolumLists;
                }
            }
        }else {
            _heBookVolumLists =  StorageService.instance().GetHeBooklistJson(id);
            return _heBookVolumLists;
        }
        return _heBookVolumLists;
    }

    public static void SetHeBookVolums(ThridPartyBookVolumeSet volums){
        _heBookVolumLists = volums;
    }

    public static void getSmsFlag(Context context){
        // Stores the value only when it is 9, 10 or 11; any other value leaves _smsFlag unchanged,
        // so an earlier value or -1 remains.
        int mnc = SMSUtil.getMNC(context);
        if(9 == mnc || 10 == mnc||11 == mnc){
            _smsFlag = mnc;
        }
    }


    //10秒后验证短信登录结果
    public static void setTimer(final Context context,final INBSApiCallback loginComplete){
        // The task runs once after 10000 ms on the timer's own thread; cancelling inside run ends
        // the timer once it has fired.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                ChareCenterHeReaderManger.getInstance().validateSmsLogin(new IHttpCallback() {
                    @Override
                    public void onFinished(Object _Obj) {
                        if (_Obj != null) {
                            // Cookies are persisted before loginComplete and the broadcast run, so
                            // code reacting to success can already restore them through
                            // getPreferenceCookies.
                            savePreferencesCookies(context);
                            if(loginComplete != null){
                                loginComplete.onFinished(null);
                            }
                            // Status 100 is sent on success and 101 on failure; onError also
                            // reports a failure to loginComplete and sends 101.
                            VerifySuccessBroadcast.setVerifyStatus(100);
                            VerifySuccessBroadcast.completeNotify(context);
                        } else {
                            // A null result counts as failure, the same as onError: the callback
                            // gets "error" and the status is 101.
                            if(loginComplete != null){
                                loginComplete.onFinished("error");
                            }
                            VerifySuccessBroadcast.setVerifyStatus(101);
                            VerifySuccessBroadcast.completeNotify(context);

                        }
                    }

                    @Override
                    public void onError(Object _Obj) {
                        if(loginComplete != null){
                            loginComplete.onFinished("error");
                        }
                        VerifySuccessBroadcast.setVerifyStatus(101);
                        VerifySuccessBroadcast.completeNotify(context);
                    }
                });

            }
        }, 10000);



    }

    private static void savePreferencesCookies(Context context){
        // Clearing first makes the persisted cookies mirror _cookieStore exactly instead of
        // merging with older entries; _cookieStore must already be set.
        PreferencesCookieStore cookieStore = new PreferencesCookieStore(context);
        cookieStore.clear();
        List<org.apache.http.cookie.Cookie> cookies = _cookieStore.getCookies();
        for(int i = 0;i < cookies.size();i++){
            cookieStore.addCookie(cookies.get(i));
        }
    }


    public static boolean getPreferenceCookies(Context context){
        // An in-memory store always wins; otherwise the persisted store is adopted only if it
        // holds at least one cookie, and an empty one leaves _cookieStore null and returns false.
        if(_cookieStore == null){
            PreferencesCookieStore cookieStore = new PreferencesCookieStore(context);
            List<Cookie> cookies = cookieStore.getCookies();
            if(cookies.size() > 0){
                _cookieStore = cookieStore;
                return true;
            }else{
                return false;
            }
        }else{
            return true;
        }
    }
    @SuppressLint("NewApi")
    public static PhoneFlag chooseChannel(NBSBookInfo bookInfo){
        // These booleans are true when the id is empty. Checks run in order: flag 10 with both ids
        // gives WOREADER; flag 9 with only woid falls through to WOREADER; flag 11 with both ids
        // gives WOREADER; -1 with only heid gives HEREADER; both ids empty returns null.
        boolean heid = StringUtil.isEmpty(bookInfo.heid);
        boolean woid = StringUtil.isEmpty(bookInfo.woid);
        PhoneFlag flag = null;
        if(_smsFlag == -1 && !heid && !woid){
            flag = PhoneFlag.CHOOSE;
        }else if(_smsFlag == 10 && !woid){
            flag = PhoneFlag.WOREADER;
        }else if(_smsFlag == 9 && !heid){
            flag = PhoneFlag.HEREADER;
        }else if(!woid){
            flag = PhoneFlag.WOREADER;
        }else if(!heid){
            flag = PhoneFlag.HEREADER;
        }

        return flag;
    }

    public static void firstItemSave(OnlineResourceItem item,String createId, String bookId){

        KOCResourceSerializer koc = null;
        String mEncryptedUserName = ApplicationInfo.nbsApi.getUserName();
        // The file number is item.index + 1 while the header records item.index, and createId
        // serves as the book id in the path: index 0 with createId "c5" writes c5_1.koc, and the
        // header carries bookId and "0".
        String kocPath = getKocPath(item.index + 1, mEncryptedUserName, createId);
        OutputStream os = null;
        if(kocPath!=null) {
            File kocFile = new File(kocPath);
            // Only a missing or zero-length file is written, so an existing non-empty cache file
            // is never overwritten.
            boolean currentFileNeedDownload = !kocFile.exists() || kocFile.length() == 0;
            if (currentFileNeedDownload) {
                try {
                    kocFile.createNewFile();
                    // false opens the file in overwrite mode; the header must be written before
                    // the item.
                    os = new FileOutputStream(kocFile, false);
                    if (koc == null) {
                        koc = new KOCResourceSerializer();
                    }
                    koc.writeHeader(os,mEncryptedUserName,bookId,"" + item.index);
                    koc.writeItem(os,item);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closing in finally releases the stream on both the success and the failure
                    // paths.
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

    }
    //获得章节缓存文件路径
    private static String getKocPath(int item, String usrname, String bookId){
        // The directory is created when absent and then checked again; null is returned if it
        // still doesn't exist, which makes firstItemSave skip writing. Otherwise the path is
        // <dir>/<bookId>_<item>.koc, e.g. bookId "b7" and item 3 give <dir>/b7_3.koc.
        String kocPath= StorageService.getOnlineSingleChapterCacheDir(ApplicationInfo.appContext, usrname, bookId);
        if(FileSystem.dirIsExist(kocPath))  //目录已存在
            return StorageService.getOnlineSingleChapterCacheDir(ApplicationInfo.appContext, usrname, bookId)+ "/" + bookId + "_" + item + ".koc";
        else {
            FileSystem.createDir(kocPath);
            if (FileSystem.dirIsExist(kocPath)) {  //再建立目录

                return StorageService.getOnlineSingleChapterCacheDir(ApplicationInfo.appContext, usrname, bookId)+ "/" + bookId + "_" + item + ".koc";
            }
            else
                return null;
        }
    }
}

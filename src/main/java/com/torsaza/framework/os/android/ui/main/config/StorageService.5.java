package com.torsaza.framework.os.android.ui.main.config;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.torsaza.framework.model.viewer.Annotation;
import com.torsaza.framework.model.viewer.Annotations;
import com.torsaza.framework.model.viewer.config.IViewerSettingDao;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfo;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfoSet;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.util.Base64;
import com.torsaza.framework.os.android.util.StringUtil;

import org.json.JSONObject;

/**
 * 存储服务
 */
public final class StorageService implements IViewerSettingDao {
    private SQLiteDatabase db;

    // 推送信息
    // 表字段名
    private final static String[] TABLE_CM_FLDS = {"ID", "DATA",
            "READED", "LASTTIME", "NOUSE1", "NOUSE2", "NOUSE3", "NOUSE4"};

    /**
     * 创建数据表
     */
    private boolean createCloundMsgTable() {
        final String crCloud = "CREATE TABLE IF NOT EXISTS " + "CLOUNDMSG("
                + TABLE_CM_FLDS[0] + " TEXT, "
                + TABLE_CM_FLDS[1] + " TEXT, "
                + TABLE_CM_FLDS[2] + " INTEGER, " // 是否已读
                + TABLE_CM_FLDS[3] + " TEXT, "
                + TABLE_CM_FLDS[4] + " TEXT, " // ADID
                + TABLE_CM_FLDS[5] + " TEXT, "
                + TABLE_CM_FLDS[6] + " TEXT, "
                + TABLE_CM_FLDS[7] + " TEXT"
                + ");";
        boolean ret = false;
        try {
            db.execSQL(crCloud);
            ret = true;
        } catch (Exception ex) {
        }
        return ret;
    }

    public boolean existCloudMsg(String id, String adid) {
        boolean ret = false;
        try {
            if (null != adid) {
                if (db != null && db.isOpen()) {
                    String whereClause = String.format("ID=? and %s=?", TABLE_CM_FLDS[4], adid);
                    Cursor cursor = db.query("CLOUNDMSG", TABLE_CM_FLDS,
                            whereClause, new String[]{id, adid}, null, null, null);
                    cursor.moveToFirst();
                    ret = !cursor.isAfterLast();
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return ret;
    }

    /**
     * 插入一条推送信息
     */
    public boolean saveCloudMsg(String id, String data, int readed, String adid) {
        if (null != adid) {
            boolean ret = false;
            try {
                ContentValues initValues = new ContentValues();
                if (!StringUtil.isEmpty(id))
                    initValues.put(TABLE_CM_FLDS[0], id);
                if (!StringUtil.isEmpty(data))
                    initValues.put(TABLE_CM_FLDS[1], data);
                if (!StringUtil.isEmpty(data))
                    initValues.put(TABLE_CM_FLDS[4], adid);
                initValues.put(TABLE_CM_FLDS[2], readed);
                initValues.put(TABLE_CM_FLDS[3], String.valueOf(System
                        .currentTimeMillis()));
                db.insert("CLOUNDMSG", null, initValues);
                ret = true;
            } catch (Exception ex) {
            }
            return ret;
        } else {
            return false;
        }
    }

    /**
     * 获取第一条记录id (更新的时候会判断)
     */
    public String getFirstCloudId(String adid) {
        if (null != adid) {
            String id = null;
            try {
                if (db != null && db.isOpen()) {
                    Cursor cursor = db.query("CLOUNDMSG", TABLE_CM_FLDS,
                            TABLE_CM_FLDS[4] + "=?", new String[]{adid}, null, null, null);
                    if (cursor.moveToFirst())
                        id = cursor.getString(cursor
                                .getColumnIndex(TABLE_CM_FLDS[0]));
                    cursor.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (Error err) {
                err.printStackTrace();
            }
            return id;
        } else {
            return null;
        }
    }

    public NBSAdInfo getFirstCloudMsg(String adid) {
        if (null != adid) {
            NBSAdInfo ret = null;
            try {
                if (db != null && db.isOpen()) {
                    Cursor cursor = db.query("CLOUNDMSG", TABLE_CM_FLDS,
                            TABLE_CM_FLDS[4] + "=?", new String[]{adid}, null, null, null);
                    if (cursor.moveToFirst()) {
                        String s = cursor.getString(cursor.getColumnIndex(TABLE_CM_FLDS[1]));
                        JSONObject json = new JSONObject(s);
                        ret = new NBSAdInfo(json.getString("ctx"),
                                json.getString("pt"),
                                json.getString("ccu"),
                                json.getString("ce"),
                                json.getString("cn"),
                                Long.parseLong(json.getString("id")),
                                json.getString("sdtm"),
                                json.getString("edtm"),
                                json.getString("uptm"));
                    }
                    cursor.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (Error err) {
                err.printStackTrace();
            }
            return ret;
        } else {
            return null;
        }
    }

    public int deleteAllCloudMsg(String adid) {
        int ret = 0;
        try {
            if (db != null && db.isOpen()) {
                ret = db.delete("CLOUNDMSG", TABLE_CM_FLDS[4] + "=?", new String[]{adid});
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return ret;
    }

    public NBSAdInfoSet getAllCloudMsg(String adid) {
        if (null == adid)
            return null;
        else {
            NBSAdInfoSet ret = new NBSAdInfoSet();
            try {
                if (db != null && db.isOpen()) {
                    Cursor cursor = db.query("CLOUNDMSG", TABLE_CM_FLDS, "NOUSE1=?", new String[]{adid}, null, null, null);
                    cursor.moveToFirst();
                    int count = 0;
                    while (!cursor.isAfterLast()) {
                        String s = cursor.getString(cursor.getColumnIndex(TABLE_CM_FLDS[1]));
                        JSONObject json = new JSONObject(s);
                        ret.add(new NBSAdInfo(json.getString("ctx"),
                                json.getString("pt"),
                                json.getString("ccu"),
                                json.getString("ce"),
                                json.getString("cn"),
                                Long.parseLong(json.getString("id")),
                                json.getString("sdtm"),
                                json.getString("edtm"),
                                json.getString("uptm")));

                        cursor.moveToNext();
                        count++;
                    }
                    cursor.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (Error err) {
                err.printStackTrace();
            }
            return ret;
        }
    }

    /**
     * 插入新数据 （最新id修改）
     */
    public boolean insertCloudMsg(String id, String data, int readed, String adid) {
        if (null != adid) {
            String idEx = getFirstCloudId(adid);
            boolean ret = false;
            if (idEx != null && idEx.equals(id)) {
                try {
                    ContentValues initValues = new ContentValues();
                    if (!StringUtil.isEmpty(id))
                        initValues.put(TABLE_CM_FLDS[0], id);
                    if (!StringUtil.isEmpty(data))
                        initValues.put(TABLE_CM_FLDS[1], data);
                    if (!StringUtil.isEmpty(adid))
                        initValues.put(TABLE_CM_FLDS[4], adid);
                    initValues.put(TABLE_CM_FLDS[2], readed);
                    initValues.put(TABLE_CM_FLDS[3], String.valueOf(System
                            .currentTimeMillis()));
                    db.update("CLOUNDMSG", initValues, "ID=?",
                            new String[]{String.valueOf(idEx)});
                    ret = true;
                } catch (Exception ex) {
                }
            } else {
                ret = saveCloudMsg(id, data, readed, adid);
            }
            return ret;
        } else {
            return false;
        }
    }

    /**
     * 更新状态
     */
    public boolean updateCloudMsg(String id, int readed, String adid) {
        if (null != adid) {
            boolean ret = false;
            try {
                ContentValues initValues = new ContentValues();
                if (!StringUtil.isEmpty(id))
                    initValues.put(TABLE_CM_FLDS[0], id);
                if (!StringUtil.isEmpty(adid))
                    initValues.put(TABLE_CM_FLDS[4], adid);
                initValues.put(TABLE_CM_FLDS[2], readed);
                initValues
                        .put(TABLE_CM_FLDS[3], String.valueOf(System.currentTimeMillis()));
                db.update("CLOUNDMSG", initValues, "ID=? and NOUSE1=?", new String[]{String.valueOf(id), adid});
                ret = true;
            } catch (Exception ex) {
            }
            return ret;
        } else {
            return false;
        }
    }

    public boolean isCloudMsgReaded(String id) {
        boolean ret = true;
        try {
            if (id != null) {
                if (db != null && db.isOpen()) {
                    Cursor cursor = db.query("CLOUNDMSG", TABLE_CM_FLDS,
                            null, null, null, null, null);
                    if (cursor.moveToFirst()) {
                        ret = cursor.getInt(cursor.getColumnIndex(TABLE_CM_FLDS[2])) == 1;
                    }
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return ret;
    }

    // NBS4
    private final static String[] TABLE_NBS_FLDS = {"DID", "UNAME",
            "UPWD", "UIC", "UTK", "LMODE", "NOUSE1", "NOUSE2", "NOUSE3"};

    /**
     * 创建数据表
     */
    private boolean createNBSTable() {
        final String crCloud = "CREATE TABLE IF NOT EXISTS " + "NBS4("
                + TABLE_NBS_FLDS[0] + " TEXT, " // DID
                + TABLE_NBS_FLDS[1] + " TEXT, " // USERNAME
                + TABLE_NBS_FLDS[2] + " TEXT, " // PWD
                + TABLE_NBS_FLDS[3] + " BLOB, " // UIC
                + TABLE_NBS_FLDS[4] + " TEXT, " // TOKEN
                + TABLE_NBS_FLDS[5] + " INTEGER, " // LOGIN_MODE
                + TABLE_NBS_FLDS[6] + " TEXT, "
                + TABLE_NBS_FLDS[7] + " TEXT, "
                + TABLE_NBS_FLDS[8] + " TEXT);";
        boolean ret = false;
        try {
            db.execSQL(crCloud);
            ret = true;
        } catch (Exception ex) {
        }
        return ret;
    }

    public boolean saveNBSLoginInfo(NBSLoginInfo nbsLoginInfo, String recodid) {
        boolean ret = true;
        saveUserName(nbsLoginInfo);
        try {
            ContentValues initValues = new ContentValues();
            if (nbsLoginInfo.token != null)
                initValues.put(TABLE_NBS_FLDS[4],
                        new String(Base64.encode(nbsLoginInfo.token.getBytes())));
            int loginType = nbsLoginInfo.isDeviceLoginMode ? 1 : 0;
            initValues.put(TABLE_NBS_FLDS[5], loginType);
            if (nbsLoginInfo.userName != null)
                initValues.put(TABLE_NBS_FLDS[1],
                        new String(Base64.encode(nbsLoginInfo.userName.getBytes())));
            if (nbsLoginInfo.password != null)
                initValues.put(TABLE_NBS_FLDS[2],
                        new String(Base64.encode(nbsLoginInfo.password.getBytes())));
            if (nbsLoginInfo.userID != null) {
                initValues.put(TABLE_NBS_FLDS[6],
                        new String(Base64.encode(nbsLoginInfo.userID.getBytes())));
                initValues.put(TABLE_NBS_FLDS[7],
                        new String(nbsLoginInfo.userID + "_" + recodid));
            }
            db.delete("NBS4", null, null);
            db.insert("NBS4", TABLE_NBS_FLDS[0], initValues);
        } catch (Exception ex) {
            ret = false;
        }
        return ret;
    }

    public boolean deleteNBSLoginInfo() {
        boolean ret = false;
        try {
            db.delete("NBS4", null, null);
            ret = true;
        } catch (Exception ex) {
        }
        return ret;
    }

    public NBSLoginInfo loadNBSLoginInfo() {
        NBSLoginInfo ret = null;
        try {
            if (db != null && db.isOpen()) {
                Cursor cursor = db.query("NBS4", TABLE_NBS_FLDS,
                        null, null, null, null, null);
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    ret = new NBSLoginInfo();
                    ret.userName = cursor.getString(1);
                    ret.password = cursor.getString(2);
                    ret.token = cursor.getString(4);
                    int loginType = cursor.getInt(5);
                    ret.isDeviceLoginMode = (loginType == 1);
                    ret.userID = cursor.getString(6);

                    if (ret.token != null)
                        ret.token = new String(Base64.decode(ret.token));
                    if (ret.userName != null)
                        ret.userName = new String(Base64.decode(ret.userName));
                    if (ret.password != null)
                        ret.password = new String(Base64.decode(ret.password));
                    if (ret.userID != null)
                        ret.userID = new String(Base64.decode(ret.userID));
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return ret;
    }

    // USERS
    /**
     * 创建表
     */
    private boolean createNAMESTable() {
        final String crCloud = "CREATE TABLE IF NOT EXISTS " + "USERS("
                + "_ID INTEGER PRIMARY KEY autoincrement, "
                + "NAME TEXT, " // USERNAME
                + "PASWD TEXT, " // PWD
                + "REM_PASWD TEXT);";
        boolean ret = false;
        try {
            db.execSQL(crCloud);
            ret = true;
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * 保存用户名及用户信息修改时间
     */
    public void saveUserName(NBSLoginInfo nbsLoginInfo) {

        if (nbsLoginInfo == null || StringUtil.isEmpty(nbsLoginInfo.userName))
            return;

        final String key = "NAME";
        final String rem_key = "REM_PASWD";
        final String pwdkey = "PASWD";
        final String _id = "_ID";
        final String V = nbsLoginInfo.userName;
        if (db != null && db.isOpen()) {
            String selection = key + "=?";
            int cnt = 0;
            try {
                Cursor cursor = db.query("USERS", new String[]{pwdkey, rem_key},
                        selection, new String[]{V}, null, null, null);
                cnt = cursor.getCount();
                cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                ContentValues initValues = new ContentValues();
                initValues.put(key, V);
                if (!StringUtil.isEmpty(nbsLoginInfo.getUserInfoMotdifiedTime())) {
                    initValues.put(rem_key, nbsLoginInfo.getUserInfoMotdifiedTime());
                }
                if (cnt > 0)
                    db.update("USERS", initValues, key + "=?",
                            new String[]{V});
                else
                    db.insert("USERS", _id, initValues);
            } catch (Exception ex) {

            }
        }
    }

    public boolean loadUserInfo(NBSLoginInfo nbsLoginInfo) {
        boolean ret = false;
        if (nbsLoginInfo == null
                || StringUtil.isEmpty(nbsLoginInfo.userName))
            return ret;

        final String key = "NAME";
        final String rem_key = "REM_PASWD";
        final String pwdkey = "PASWD";
        final String V = nbsLoginInfo.userName;
        if (db != null && db.isOpen()) {
            String selection = key + "=?";

            try {
                Cursor cursor = db.query("USERS", new String[]{pwdkey, rem_key},
                        selection, new String[]{V}, null, null, null);
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        nbsLoginInfo.setUserInfoMotdifiedTime(cursor.getString(1));
                        ret = true;
                    }
                }
                cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return ret;
    }

    public String[] loadUserNames() {
        String[] ret = null;
        try {
            if (db != null && db.isOpen()) {
                String[] columns = new String[]{"_ID", "NAME", "PASWD"};
                Cursor cursor = db.query("USERS", columns,
                        null, null, null, null, "_ID desc"); // 逆序
                int cnt = cursor.getCount();
                if (cnt > 0) {
                    ret = new String[cnt];
                    cursor.moveToFirst();
                    int i = 0;
                    while (!cursor.isAfterLast()) {
                        ret[i] = cursor.getString(1);
                        i++;
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            ret = null;
        }
        return ret;
    }

    // USER PROFILE
    private final static String[] TABLE_USER_PROFILE_FLDS = {"USER_NAME", "AVATAR", "JSON_DATA", "NOUSE1", "NOUSE2",
            "NOUSE3", "NOUSE4", "NOUSE5", "ULVR", "ULVE"};

    /**
     * 创建表
     */
    private boolean createUserProfileTable() {
        final String CREATE_TABLE_USER_PROFILE = "CREATE TABLE IF NOT EXISTS " + "USER_PROFILE("
                + TABLE_USER_PROFILE_FLDS[0] + " TEXT, " // USER_NAME
                + TABLE_USER_PROFILE_FLDS[1] + " TEXT, " // AVATAR
                + TABLE_USER_PROFILE_FLDS[2] + " TEXT, " // JSON_DATA
                + TABLE_USER_PROFILE_FLDS[3] + " TEXT, "
                + TABLE_USER_PROFILE_FLDS[4] + " TEXT, "
                + TABLE_USER_PROFILE_FLDS[5] + " TEXT, "
                + TABLE_USER_PROFILE_FLDS[6] + " TEXT, "
                + TABLE_USER_PROFILE_FLDS[7] + " TEXT);";
        // upgrade
        try {
            final String alterTableAddColumn1 = "ALTER TABLE " + "USER_PROFILE" + " ADD COLUMN " + "ULVR LONG";
            final String alterTableAddColumn2 = "ALTER TABLE " + "USER_PROFILE" + " ADD COLUMN " + "ULVE TEXT";
            db.execSQL(alterTableAddColumn1);
            db.execSQL(alterTableAddColumn2);
        } catch (Exception ex) {
        }

        boolean ret = false;
        try {
            db.execSQL(CREATE_TABLE_USER_PROFILE);
            ret = true;
        } catch (Exception ex) {
        }
        return ret;
    }

    public void saveUserProfile(NBSUserInfo userInfo) {
        if (userInfo == null || StringUtil.isEmpty(userInfo.name)) {
            return;
        }
        final String name = userInfo.name;
        if (db != null && db.isOpen()) {
            String selection = TABLE_USER_PROFILE_FLDS[0] + "=?";
            int db_count = 0;
            try {
                Cursor cursor = db.query("USER_PROFILE", TABLE_USER_PROFILE_FLDS, selection,
                        new String[]{name}, null, null, null);
                db_count = cursor.getCount();
                cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                ContentValues ContentValues = new ContentValues();
                ContentValues.put(TABLE_USER_PROFILE_FLDS[0], name);
                if (userInfo.avatar != null) {
                    ContentValues.put(TABLE_USER_PROFILE_FLDS[1], userInfo.avatar);
                }
                if (userInfo.jsonData != null) {
                    ContentValues.put(TABLE_USER_PROFILE_FLDS[2], userInfo.jsonData);
                }
                if (userInfo.userInfoModifiedTime != null) {
                    ContentValues.put(TABLE_USER_PROFILE_FLDS[3], userInfo.userInfoModifiedTime);
                }
                if (userInfo.memberUnuselessTime != null) {
                    ContentValues.put(TABLE_USER_PROFILE_FLDS[9], userInfo.memberUnuselessTime);
                }
                ContentValues.put(TABLE_USER_PROFILE_FLDS[8], userInfo.vipday);

                if (db_count > 0) {
                    db.update("USER_PROFILE", ContentValues, TABLE_USER_PROFILE_FLDS[0] + "=?", new String[]{name});
                } else
                    db.insert("USER_PROFILE", null, ContentValues);
            } catch (Exception ex) {

            }
        }
    }

    public boolean loadUserProfile(NBSUserInfo userInfo) {
        boolean ret = false;
        if (userInfo == null || StringUtil.isEmpty(userInfo.name))
            return ret;
        final String name = userInfo.name;
        if (db != null && db.isOpen()) {
            String selection = TABLE_USER_PROFILE_FLDS[0] + "=?";
            try {
                Cursor cursor = db.query("USER_PROFILE", TABLE_USER_PROFILE_FLDS, selection,
                        new String[]{name}, null, null, null);
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        userInfo.name = cursor.getString(cursor.getColumnIndex(TABLE_USER_PROFILE_FLDS[0]));
                        userInfo.avatar = cursor.getString(cursor.getColumnIndex(TABLE_USER_PROFILE_FLDS[1]));
                        userInfo.jsonData = cursor.getString(cursor.getColumnIndex(TABLE_USER_PROFILE_FLDS[2]));
                        userInfo.userInfoModifiedTime = cursor.getString(cursor.getColumnIndex(TABLE_USER_PROFILE_FLDS[3]));
                        userInfo.memberUnuselessTime = cursor.getString(cursor.getColumnIndex(TABLE_USER_PROFILE_FLDS[9]));
                        userInfo.vipday = cursor.getInt(cursor.getColumnIndex(TABLE_USER_PROFILE_FLDS[8]));
                        ret = true;
                    }
                }
                cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * 批注
     */
    private final static String[] TABLE_ANNOTATION_FLDS = {"BOOKID", "URLID",
            "BEGINPOS", "ENDPOS", "BKC", "TC", "CONTENT", "CREATEDATE",};

    private boolean createAnnotationTable() {
        final String crSql = "CREATE TABLE IF NOT EXISTS " + "ANNOTATION("
                + "_ID INTEGER PRIMARY KEY autoincrement, "
                + TABLE_ANNOTATION_FLDS[0] + " LONG, "
                + TABLE_ANNOTATION_FLDS[1] + " LONG, "
                + TABLE_ANNOTATION_FLDS[2] + " LONG, "
                + TABLE_ANNOTATION_FLDS[3] + " LONG, "
                + TABLE_ANNOTATION_FLDS[4] + " INTEGER, "
                + TABLE_ANNOTATION_FLDS[5] + " INTEGER, "
                + TABLE_ANNOTATION_FLDS[6] + " TEXT, "
                + TABLE_ANNOTATION_FLDS[7] + " TEXT"
                + ");";

        final String crIdxSql = "CREATE INDEX IF NOT EXISTS IX_ANNO_URLID ON ANNOTATION("
                + TABLE_ANNOTATION_FLDS[1]
                + ");";

        boolean ret = false;
        try {
            db.execSQL(crSql);
            db.execSQL(crIdxSql);
            ret = true;
        } catch (Exception ex) {
        }
        return ret;
    }

    public boolean clearAnnotationByBook(long bookID) {
        if (bookID <= 0 || !db.isOpen())
            return false;
        final String wh = "_ID=" + bookID;
        db.delete("ANNOTATION", wh, null);
        return true;
    }

    public boolean clearAnnotationByUrl(long fileID) {
        if (fileID <= 0 || !db.isOpen())
            return false;
        final String wh = "URLID=" + fileID;
        db.delete("ANNOTATION", wh, null);
        return true;
    }

    private Annotations findAnnotationByBook(long bookId) {
        return bookId <= 0 || !db.isOpen() ? null : findAnnotationImpl("_ID=" + bookId);
    }

    private Annotations findAnnotationByUrl(long fileID) {
        return fileID <= 0 || !db.isOpen() ? null : findAnnotationImpl("URLID=" + fileID);
    }

    private Annotations findAnnotationImpl(String wh) {
        Annotations ret = null;
        try {
            if (db.isOpen() && wh != null) {
                ret = new Annotations();
                Cursor cursor = db.query("ANNOTATION", TABLE_ANNOTATION_FLDS,
                        wh, null, null, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Annotation d = new Annotation();
                    d.range.begin = cursor.getLong(2);
                    d.range.end = cursor.getLong(3);
                    d.color = cursor.getInt(4);
                    d.desc = cursor.getString(6);
                    ret.add(d);

                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return ret;
    }

    public boolean insertAnnotation(long bookID, long fileID, Annotations bks) {
        if (bookID <= 0 || fileID <= 0 || !db.isOpen())
            return false;
        if (bks != null) {
            ContentValues initValues = new ContentValues();
            for (Annotation d : bks) {
                initValues.clear();
                initValues.put(TABLE_ANNOTATION_FLDS[0], bookID);
                initValues.put(TABLE_ANNOTATION_FLDS[1], fileID);
                initValues.put(TABLE_ANNOTATION_FLDS[2], d.range.begin);
                initValues.put(TABLE_ANNOTATION_FLDS[3], d.range.end);
                initValues.put(TABLE_ANNOTATION_FLDS[4], d.color);
                initValues.put(TABLE_ANNOTATION_FLDS[6], d.desc == null ? "" : d.desc);
                db.insert("ANNOTATION", "_ID", initValues);
            }
        }
        return true;
    }
}

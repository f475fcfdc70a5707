package com.torsaza.framework.os.android.net.nbs;

import android.content.Context;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfo;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfoSet;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfoSet;
import com.torsaza.framework.os.android.model.nbs.NBSCategoryInfo;
import com.torsaza.framework.os.android.model.nbs.NBSCategoryInfoSet;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.model.nbs.NBSRecommendInfo;
import com.torsaza.framework.os.android.model.nbs.NBSRecommendInfoSet;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the login state and the cached category and rank lists. Each call builds connection and
 * query params and sends them through a new NBSApiExecuter. Every method except getAdBanner
 * dereferences loginInfo first, so it must be set before use. When a precondition fails, the
 * methods return without invoking f at all.
 */
public final class NBSApi {
    private NBSCategoryInfoSet categories;
    private NBSLoginInfo loginInfo;
    private NBSCategoryInfoSet rank;
    private NBSUserInfo userInfo;

    public void getUserInfo(Context ctx, final INBSApiCallback f, IFeedbackUI ui) {
        if (!this.loginInfo.isAccountLogin()) {
            return;
        }
        final String path = StorageService.getOnlineCacheDir();
        HashMap<String, String> conn = createConnParams(ctx);
        HashMap<String, String> paraHttp = createQueryParams(true);
        paraHttp.put("ak", "tkr_android");
        paraHttp.put("op", "getuserinfo");
        final Context context = ctx;
        new NBSApiExecuter(ctx).execute("user", paraHttp, conn, new NBSApiCallbackProxy(f) {
            public void onFinished(Object object) {
                try {
                    NBSUserInfo info = new NBSUserInfo();
                    JSONArray arr = (JSONArray) object;
                    if (arr.length() > 0) {
                        JSONObject jbo = arr.getJSONObject(0);
                        // Without "un" the callback still gets success, with an empty NBSUserInfo,
                        // and loginInfo is left untouched.
                        if (!(jbo == null || !jbo.has("un"))) {
                            // These eight keys are read with getString/getInt, so a missing one
                            // throws. All of them are read before loginInfo is changed, so such a
                            // response leaves loginInfo as it was and ends in onFailed with code
                            // 0.
                            info.name = jbo.getString("un");
                            info.avatar = jbo.getString("ic");
                            info.vip = jbo.getString("ulv");
                            info.isSign = jbo.getInt("issn");
                            info.userInfoModifiedTime = jbo.getString("ufut");
                            info.nickName = jbo.getString("on");
                            info.email = jbo.getString("eml");
                            info.sex = jbo.getString("sex");
                            if (jbo.has("mob")) {
                                info.mobile = jbo.getString("mob");
                            }
                            if (jbo.has("bindmob")) {
                                info.bindmod = jbo.getInt("bindmob");
                            }
                            if (jbo.has("uva")) {
                                info.unValue = jbo.getString("uva");
                            }
                            if (jbo.has("ulvr")) {
                                info.vipday = jbo.getInt("ulvr");
                            }
                            if (jbo.has("ctm")) {
                                info.userRegesterTime = jbo.getString("ctm");
                                NBSApi.this.loginInfo.userRegestTime = info.userRegesterTime;
                            }
                            if (jbo.has("mob")) {
                                StorageService.writeUserPhone(context, jbo.getString("mob"));
                            }
                            if (jbo.has("ulve")) {
                                info.memberUnuselessTime = jbo.getString("ulve");
                            }
                            if (jbo.has("uid")) {
                                NBSApi.this.loginInfo.userID = jbo.getString("uid");
                            }
                            info.jsonData = jbo.toString();
                            // userName must be set before the bookshelf dir is created from it and
                            // before saveLoginInfo persists it. Reordering these would use or
                            // store the previous name.
                            NBSApi.this.loginInfo.userName = info.name;
                            NBSApi.this.loginInfo.setUserInfoMotdifiedTime(info.userInfoModifiedTime);
                            NBSApi.this.onCreatUserCloudBookShelfDir(path, NBSApi.this.loginInfo.userName);
                            NBSApi.this.saveLoginInfo();
                        }
                    }
                    super.onFinished(info);
                } catch (Exception e) {
                    e.printStackTrace();
                    // This calls the proxy's onFailed through super, not the override below, so
                    // parse errors never reach loginAgainByCode.
                    super.onFailed(NBSError.fromErrCode(0));
                }
            }

            // Executor errors are not passed to super here. Only a non-empty error is acted on, by
            // handing its code to loginAgainByCode.
            public void onFailed(NBSError data) {
                if (!ValueUtil.isEmpty(data)) {
                    NBSApi.this.loginAgainByCode(context, data.errCode);
                }
            }
        }, ui);
    }

    public void updateUserInfo(Context ctx, final NBSUserInfo newInfo, INBSApiCallback f) {
        if (!this.loginInfo.isAccountLogin() || newInfo == null) {
            return;
        }
        HashMap<String, String> conn = createConnParams(ctx);
        HashMap<String, String> paraHttp = createQueryParams(true);
        paraHttp.put("ak", "tkr_android");
        paraHttp.put("op", "updateuserinfo");
        // Only non-empty fields are sent, so the server receives just the values the caller filled
        // in.
        if (!(newInfo.email == null || newInfo.email.length() <= 0)) {
            paraHttp.put("eml", newInfo.email);
        }
        if (!StringUtil.isEmpty(newInfo.nickName)) {
            paraHttp.put("on", newInfo.nickName);
        }
        if (!StringUtil.isEmpty(newInfo.avatar)) {
            paraHttp.put("ic", newInfo.avatar);
        }
        if (!StringUtil.isEmpty(newInfo.sex)) {
            paraHttp.put("sex", newInfo.sex);
        }
        final Context context = ctx;
        new NBSApiExecuter(ctx).execute("user", paraHttp, conn, new NBSApiCallbackProxy(f) {
            public void onFinished(Object object) {
                try {
                    // The callback gets the raw response before the local copy is updated.
                    super.onFinished(object);
                    // email, nickName and avatar are copied as given, even when they were empty
                    // and so were not sent. sex is sent but not copied.
                    NBSApi.this.userInfo.email = newInfo.email;
                    NBSApi.this.userInfo.nickName = newInfo.nickName;
                    NBSApi.this.userInfo.avatar = newInfo.avatar;
                } catch (Exception e) {
                    e.printStackTrace();
                    super.onFailed(NBSError.fromErrCode(0));
                }
            }

            public void onFailed(NBSError data) {
                if (!ValueUtil.isEmpty(data)) {
                    NBSApi.this.loginAgainByCode(context, data.errCode);
                }
            }
        });
    }

    public void changeUserName(Context ctx, final String newName, INBSApiCallback f) {
        if (!this.loginInfo.isAccountLogin()) {
            return;
        }
        if (newName != null && newName.length() > 0) {
            HashMap<String, String> conn = createConnParams(ctx);
            HashMap<String, String> paraHttp = createQueryParams(true);
            paraHttp.put("ak", "tkr_android");
            paraHttp.put("op", "changeusername");
            // The current name and stored password go along with the new name, so loginInfo must
            // still hold the old name here.
            paraHttp.put("un", this.loginInfo.userName);
            paraHttp.put("nun", newName);
            paraHttp.put("pw", this.loginInfo.password);
            final Context context = ctx;
            new NBSApiExecuter(ctx).execute("user", paraHttp, conn, new NBSApiCallbackProxy(f) {
                public void onFinished(Object object) {
                    try {
                        // The callback receives newName, not the server response.
                        super.onFinished(newName);
                        if (NBSApi.this.userInfo != null) {
                            NBSApi.this.userInfo.name = newName;
                        }
                        // The new name is kept in memory only; saveLoginInfo is not called here.
                        NBSApi.this.loginInfo.userName = newName;
                    } catch (Exception e) {
                        e.printStackTrace();
                        super.onFailed(NBSError.fromErrCode(0));
                    }
                }

                public void onFailed(NBSError data) {
                    if (!ValueUtil.isEmpty(data)) {
                        NBSApi.this.loginAgainByCode(context, data.errCode);
                    }
                }
            });
        }
    }

    public void changePassword(Context ctx, String oldPassword, final String newPassword, INBSApiCallback f, IFeedbackUI ui) {
        if (!this.loginInfo.isAccountLogin()) {
            return;
        }
        // Nothing is sent unless StringUtil.greaterThan(newPassword, 5) holds. Otherwise the call
        // returns without invoking f.
        if (StringUtil.greaterThan(newPassword, 5)) {
            HashMap<String, String> conn = createConnParams(ctx);
            // Unlike the other calls, this passes false and adds the token as "tk" itself.
            HashMap<String, String> paraHttp = createQueryParams(false);
            paraHttp.put("ak", "tkr_android");
            paraHttp.put("op", "changepassword");
            paraHttp.put("tk", this.loginInfo.token);
            paraHttp.put("un", this.loginInfo.userName);
            paraHttp.put("opw", oldPassword);
            paraHttp.put("npw", newPassword);
            new NBSApiExecuter(ctx).execute("user", paraHttp, conn, new NBSApiCallbackProxy(f) {
                public void onFinished(Object object) {
                    // The callback always receives "1" instead of the response object.
                    super.onFinished("1");
                    if (NBSApi.this.userInfo != null) {
                        NBSApi.this.userInfo.password = newPassword;
                    }
                    // The new password is stored and persisted only after the server accepts it.
                    NBSApi.this.loginInfo.password = newPassword;
                    NBSApi.this.saveLoginInfo();
                }

                // Unlike the other calls, errors here go to f instead of loginAgainByCode, and
                // only when non-empty.
                public void onFailed(NBSError data) {
                    if (!ValueUtil.isEmpty(data)) {
                        super.onFailed(data);
                    }
                }
            }, ui);
        }
    }

    public void getUserAccountInfo(Context ctx, INBSApiCallback f, IFeedbackUI ui) {
        if (!this.loginInfo.isAccountLogin()) {
            return;
        }
        HashMap<String, String> conn = createConnParams(ctx);
        HashMap<String, String> paraHttp = createQueryParams(true);
        // This request carries no "ak" entry, unlike the others in this class.
        paraHttp.put("op", "getuseraccountinfo");
        new NBSApiExecuter(ctx).execute("user", paraHttp, conn, new NBSApiCallbackProxy(f) {
            public void onFinished(Object object) {
                try {
                    NBSUserInfo info = new NBSUserInfo();
                    JSONArray arr = (JSONArray) object;
                    if (arr.length() > 0) {
                        JSONObject jbo = arr.getJSONObject(0);
                        if (jbo != null) {
                            // Missing balance keys leave the NBSUserInfo defaults in place rather
                            // than failing.
                            if (jbo.has("ramt")) {
                                info.cashBalance = jbo.getInt("ramt");
                            }
                            if (jbo.has("rpot")) {
                                info.couponBalance = jbo.getInt("rpot");
                            }
                        }
                    }
                    super.onFinished(info);
                } catch (Exception e) {
                    e.printStackTrace();
                    super.onFailed(NBSError.fromErrCode(0));
                }
            }

            // Executor errors end here: neither f nor loginAgainByCode is notified.
            public void onFailed(NBSError data) {
            }
        }, ui);
    }

    public void getBookCategories(Context ctx, INBSApiCallback f) {
        if (!this.loginInfo.isLogin()) {
            return;
        }
        // Only fetches when nothing is cached. A cached set is handed to f directly, without a
        // request.
        if (this.categories == null || this.categories.isEmpty()) {
            HashMap<String, String> conn = createConnParams(ctx);
            HashMap<String, String> paraHttp = createQueryParams(true);
            paraHttp.put("ak", "tkr_android");
            paraHttp.put("op", "getbooktypelist");
            // Only page 1 with a page size of 20 is requested, so the cache holds at most what
            // that page returns.
            paraHttp.put("pi", "1");
            paraHttp.put("ps", "20");
            final Context context = ctx;
            new NBSApiExecuter(ctx).execute("category", paraHttp, conn, new NBSApiCallbackProxy(f) {
                public void onFinished(Object object) {
                    try {
                        NBSApi.this.categories = new NBSCategoryInfoSet();
                        JSONArray arr = (JSONArray) object;
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject jbo = arr.getJSONObject(i);
                            // Objects with no keys are skipped. Any other object lacking cn, fbn,
                            // cv or ic throws and fails the whole list.
                            if (jbo.length() > 0) {
                                int bc = NBSApi.this.getInteger(jbo, "bc", 0);
                                NBSApi.this.categories.add(new NBSCategoryInfo(jbo.getString("cn"), jbo.getString("fbn"), jbo.getString("cv"), jbo.getString("ic"), bc));
                            }
                        }
                        if (NBSApi.this.categories.isEmpty()) {
                            // The cache is reset to null on an empty result or an error, so the
                            // next call fetches again instead of serving an empty set.
                            NBSApi.this.categories = null;
                            super.onFailed(NBSError.fromErrCode(0));
                            return;
                        }
                        super.onFinished(NBSApi.this.categories);
                    } catch (Exception e) {
                        NBSApi.this.categories = null;
                        super.onFailed(NBSError.fromErrCode(0));
                    }
                }

                public void onFailed(NBSError data) {
                    if (!ValueUtil.isEmpty(data)) {
                        NBSApi.this.loginAgainByCode(context, data.errCode);
                    }
                }
            });
        } else if (f != null) {
            f.onFinished(this.categories);
        }
    }

    public void getBookRank(Context ctx, INBSApiCallback f) {
        if (!this.loginInfo.isLogin()) {
            return;
        }
        // Cached like categories: it is only fetched when rank is null or empty, and reset to null
        // on failure.
        if (this.rank == null || this.rank.isEmpty()) {
            HashMap<String, String> conn = createConnParams(ctx);
            HashMap<String, String> paraHttp = createQueryParams(true);
            paraHttp.put("ak", "tkr_android");
            paraHttp.put("op", "getbtoplist");
            paraHttp.put("pi", "1");
            paraHttp.put("ps", "20");
            final Context context = ctx;
            new NBSApiExecuter(ctx).execute("category", paraHttp, conn, new NBSApiCallbackProxy(f) {
                public void onFinished(Object object) {
                    try {
                        NBSApi.this.rank = new NBSCategoryInfoSet();
                        JSONArray arr = (JSONArray) object;
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject jbo = arr.getJSONObject(i);
                            if (jbo.length() > 0) {
                                int bc = NBSApi.this.getInteger(jbo, "bc", 0);
                                // The description is built from the count, e.g. bc = 12 gives
                                // "12本书籍". A missing bc gives "0本书籍".
                                NBSApi.this.rank.add(new NBSCategoryInfo(jbo.getString("cn"), bc + "本书籍", jbo.getString("cv"), jbo.getString("ic"), bc));
                            }
                        }
                        if (NBSApi.this.rank.isEmpty()) {
                            NBSApi.this.rank = null;
                            super.onFailed(NBSError.fromErrCode(0));
                            return;
                        }
                        super.onFinished(NBSApi.this.rank);
                    } catch (Exception e) {
                        NBSApi.this.rank = null;
                        super.onFailed(NBSError.fromErrCode(0));
                    }
                }

                public void onFailed(NBSError data) {
                    if (!ValueUtil.isEmpty(data)) {
                        NBSApi.this.loginAgainByCode(context, data.errCode);
                    }
                }
            });
        } else if (f != null) {
            f.onFinished(this.rank);
        }
    }

    public void getBookSpecSub(Context ctx, int pageIndex, INBSApiCallback f) {
        if (!this.loginInfo.isLogin()) {
            return;
        }
        // A pageIndex below 1 returns silently, with no request and no callback.
        if (pageIndex >= 1) {
            HashMap<String, String> conn = createConnParams(ctx);
            HashMap<String, String> paraHttp = createQueryParams(true);
            paraHttp.put("ak", "tkr_android");
            paraHttp.put("op", "getbcrmlist");
            paraHttp.put("pi", Integer.toString(pageIndex));
            paraHttp.put("ps", "6");
            final Context context = ctx;
            new NBSApiExecuter(ctx).execute("category", paraHttp, conn, new NBSApiCallbackProxy(f) {
                public void onFinished(Object object) {
                    int i = 0;
                    NBSRecommendInfoSet infos = new NBSRecommendInfoSet();
                    JSONArray arr = (JSONArray) object;
                    while (i < arr.length()) {
                        // The try sits inside the loop, so a malformed entry is skipped and the
                        // rest are kept. An empty set is still reported as success.
                        try {
                            JSONObject jbo = arr.getJSONObject(i);
                            if (jbo.length() > 0) {
                                // Missing oid or sg fall back to 1.0 and 0.0. The int cast
                                // truncates, so 2.9 becomes 2.
                                infos.add(new NBSRecommendInfo(jbo.getString("cv"), jbo.getString("cn"), jbo.getString("sm"), jbo.getString("ptm"), jbo.getString("src"), jbo.getString("ic"), (int) NBSApi.this.getFloat(jbo, "oid", Float.valueOf(1.0f)), (int) NBSApi.this.getFloat(jbo, "sg", Float.valueOf(0.0f))));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        i++;
                    }
                    super.onFinished(infos);
                }

                public void onFailed(NBSError data) {
                    if (!ValueUtil.isEmpty(data)) {
                        NBSApi.this.loginAgainByCode(context, data.errCode);
                    }
                }
            });
        }
    }

    public void getBookSpecSub(Context ctx, final String specSub, INBSApiCallback f) {
        if (!this.loginInfo.isLogin()) {
            return;
        }
        // A null or empty specSub returns without a request or callback.
        if (specSub != null && specSub.length() >= 1) {
            HashMap<String, String> conn = createConnParams(ctx);
            HashMap<String, String> paraHttp = createQueryParams(true);
            paraHttp.put("ak", "tkr_android");
            paraHttp.put("op", "getcategoryrecord");
            paraHttp.put("cv", specSub);
            final Context context = ctx;
            new NBSApiExecuter(ctx).execute("category", paraHttp, conn, new NBSApiCallbackProxy(f) {
                public void onFinished(Object object) {
                    JSONArray arr = (JSONArray) object;
                    // Only the first element is used. The result carries the caller's specSub as
                    // cv rather than a value from the response.
                    if (arr.length() > 0) {
                        try {
                            JSONObject jbo = arr.getJSONObject(0);
                            if (jbo.length() > 0) {
                                super.onFinished(new NBSRecommendInfo(specSub, jbo.getString("cn"), jbo.getString("sm"), jbo.getString("ptm"), jbo.getString("src"), jbo.getString("ic"), (int) NBSApi.this.getFloat(jbo, "oid", Float.valueOf(1.0f)), (int) NBSApi.this.getFloat(jbo, "sg", Float.valueOf(0.0f))));
                                // The return keeps the fallthrough onFailed from also firing after
                                // success.
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // This is reached for an empty array, an empty first object, or any parse
                    // error.
                    super.onFailed(NBSError.fromErrCode(0));
                }

                public void onFailed(NBSError data) {
                    if (!ValueUtil.isEmpty(data)) {
                        NBSApi.this.loginAgainByCode(context, data.errCode);
                    }
                }
            });
        }
    }

    public void getAdBanner(Context ctx, String psId, INBSApiCallback f) {
        // No login check here. A null or empty psId returns without a request or callback.
        if (psId != null) {
            if (psId.length() != 0) {
                HashMap<String, String> conn = createConnParams(ctx);
                HashMap<String, String> paraHttp = createQueryParams(true);
                paraHttp.put("ak", "tkr_android");
                paraHttp.put("op", "getcustomcontent");
                paraHttp.put("psid", psId);
                final Context context = ctx;
                new NBSApiExecuter(ctx).execute("category", paraHttp, conn, new NBSApiCallbackProxy(f) {
                    public void onFinished(Object object) {
                        int i = 0;
                        NBSAdInfoSet infos = new NBSAdInfoSet();
                        JSONArray arr = (JSONArray) object;
                        while (i < arr.length()) {
                            try {
                                JSONObject jbo = arr.getJSONObject(i);
                                if (jbo.length() > 0) {
                                    // Every field is required. An entry missing any of them, or
                                    // with a non-numeric id, is skipped, not the whole list.
                                    infos.add(new NBSAdInfo(jbo.getString("ctx"), jbo.getString("pt"), jbo.getString("ccu"), jbo.getString("ce"), jbo.getString("cn"), jbo.getLong("id"), jbo.getString("sdtm"), jbo.getString("edtm"), jbo.getString("uptm")));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            i++;
                        }
                        super.onFinished(infos);
                    }

                    public void onFailed(NBSError data) {
                        if (!ValueUtil.isEmpty(data)) {
                            NBSApi.this.loginAgainByCode(context, data.errCode);
                        }
                    }
                });
            }
        }
    }

    public void searchBook(Context ctx, String keyword, int pageIndex, INBSApiCallback f) {
        if (!this.loginInfo.isLogin()) {
            return;
        }
        // A missing keyword or a pageIndex below 1 returns without a request or callback.
        if (keyword == null || keyword.length() < 1 || pageIndex < 1) {
            return;
        }
        HashMap<String, String> conn = createConnParams(ctx);
        HashMap<String, String> paraHttp = createQueryParams(true);
        paraHttp.put("ak", "tkr_android");
        paraHttp.put("op", "searchbooklist");
        paraHttp.put("pi", Integer.toString(pageIndex));
        paraHttp.put("ps", "6");
        paraHttp.put("sck", keyword);
        paraHttp.put("opvn", "2");
        final Context context = ctx;
        new NBSApiExecuter(ctx).execute("book", paraHttp, conn, new NBSApiCallbackProxy(f) {
            public void onFinished(Object object) {
                int i = 0;
                try {
                    NBSBookInfoSet data = new NBSBookInfoSet(1);
                    JSONArray arr = (JSONArray) object;
                    // Unlike getBookSpecSub, one malformed entry throws out of the loop and fails
                    // the whole page.
                    while (i < arr.length()) {
                        JSONObject jbo = arr.getJSONObject(i);
                        if (jbo.length() > 0) {
                            NBSBookInfo info = new NBSBookInfo(jbo.getString("bn"), jbo.getString("au"), jbo.getString("bt"), 0, null, null, 0, jbo.getString("fm"), jbo.getString("bdu"));
                            // The id is not a constructor argument, so it is set after
                            // construction.
                            info.id = jbo.getString("bid");
                            data.add(info);
                        }
                        i++;
                    }
                    super.onFinished(data);
                } catch (Exception e) {
                    e.printStackTrace();
                    super.onFailed(NBSError.fromErrCode(0));
                }
            }

            public void onFailed(NBSError data) {
                if (!ValueUtil.isEmpty(data)) {
                    NBSApi.this.loginAgainByCode(context, data.errCode);
                }
            }
        });
    }

    public void getHotWordList(Context ctx, int pageIndex, INBSApiCallback f) {
        if (!this.loginInfo.isLogin()) {
            return;
        }
        if (pageIndex >= 1) {
            HashMap<String, String> conn = createConnParams(ctx);
            HashMap<String, String> paraHttp = createQueryParams(true);
            paraHttp.put("ak", "tkr_android");
            paraHttp.put("op", "getremkeyword");
            paraHttp.put("pi", Integer.toString(pageIndex));
            paraHttp.put("ps", "10");
            final Context context = ctx;
            new NBSApiExecuter(ctx).execute("book", paraHttp, conn, new NBSApiCallbackProxy(f) {
                public void onFinished(Object object) {
                    int i = 0;
                    try {
                        JSONArray arr = (JSONArray) object;
                        // An empty keyword list is reported as a failure, not as an empty array.
                        if (arr.length() > 0) {
                            CharSequence[] data = new CharSequence[arr.length()];
                            while (i < arr.length()) {
                                // An entry without "kw" fails the whole list.
                                data[i] = arr.getJSONObject(i).getString("kw");
                                i++;
                            }
                            super.onFinished(data);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    super.onFailed(NBSError.fromErrCode(0));
                }

                public void onFailed(NBSError data) {
                    if (!ValueUtil.isEmpty(data)) {
                        NBSApi.this.loginAgainByCode(context, data.errCode);
                    }
                }
            });
        }
    }

    public void getUserHotWordList(Context ctx, int pageIndex, INBSApiCallback f) {
        if (!this.loginInfo.isLogin()) {
            return;
        }
        if (pageIndex >= 1) {
            HashMap<String, String> conn = createConnParams(ctx);
            HashMap<String, String> paraHttp = createQueryParams(true);
            paraHttp.put("ak", "tkr_android");
            paraHttp.put("op", "getsearchkeyword");
            paraHttp.put("pi", Integer.toString(pageIndex));
            paraHttp.put("ps", "10");
            final Context context = ctx;
            new NBSApiExecuter(ctx).execute("book", paraHttp, conn, new NBSApiCallbackProxy(f) {
                public void onFinished(Object object) {
                    int i = 0;
                    try {
                        JSONArray arr = (JSONArray) object;
                        // Same rules as getHotWordList: an empty list fails, and a missing "kw"
                        // fails everything.
                        if (arr.length() > 0) {
                            CharSequence[] data = new CharSequence[arr.length()];
                            while (i < arr.length()) {
                                data[i] = arr.getJSONObject(i).getString("kw");
                                i++;
                            }
                            super.onFinished(data);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    super.onFailed(NBSError.fromErrCode(0));
                }

                public void onFailed(NBSError data) {
                    if (!ValueUtil.isEmpty(data)) {
                        NBSApi.this.loginAgainByCode(context, data.errCode);
                    }
                }
            });
        }
    }

    public void clearUserHotWord(Context ctx, INBSApiCallback f) {
        if (!this.loginInfo.isLogin()) {
            return;
        }
        HashMap<String, String> conn = createConnParams(ctx);
        HashMap<String, String> paraHttp = createQueryParams(true);
        paraHttp.put("ak", "tkr_android");
        paraHttp.put("op", "clearsearchkeyword");
        // f is passed directly with no proxy, so failures here never go through loginAgainByCode.
        new NBSApiExecuter(ctx).execute("book", paraHttp, conn, f);
    }
}

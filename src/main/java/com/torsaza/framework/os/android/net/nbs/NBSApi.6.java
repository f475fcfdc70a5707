package com.torsaza.framework.os.android.net.nbs;

import android.content.Context;
import android.os.Build;

import com.b.a.c.a_2;
import com.b.a.f;
import com.torsaza.framework.os.android.channel.ChannelID;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.OneShareInfo;
import com.torsaza.framework.os.android.model.data.OneShareUtil;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchListInfo;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchPayInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.recharge.RechargeInfo;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NBSApi {
    private String pcsid;
    private String pmid;

    /**
     * Sends a private-key request whose op depends on autoLogin. With getPrivateKey set, the
     * caller's callback is wrapped so it receives only the extracted "tcttr" string; otherwise it
     * gets the raw result.
     */
    public boolean Sign(Context context, boolean autoLogin, String token, String token1, String token2, boolean getPrivateKey, INBSApiCallback callback, IFeedbackUI feedback) {
        INBSApiCallback tmp = callback;
        if (getPrivateKey) {
            tmp = new NBSApiCallbackProxy(callback) {
				@Override
                public void onFinished(Object result) {
                    // Stays null when the array is empty, the first element lacks "tcttr", or the
                    // result is not a JSONArray; all of these are swallowed below.
                    String ret = null;
                    try {
                        JSONArray tmp = (JSONArray) result;
                        if (tmp.length() > 0) {
                            ret = tmp.getJSONObject(0).getString("tcttr");
                        }
                    } catch (Exception e) {
                    }
                    super.onFinished(ret);
                }

				@Override
                public void onFailed(NBSError err) {
                    if (ValueUtil.isNotEmpty(err)) {
                        loginAgainByCode(context, err.errCode);
                    }
                }
            };
        }
        HashMap<String, String> conn = createConnParams(context);
        HashMap<String, String> query = createQueryParams(true);
        if (autoLogin) {
            query.put("op", "getprivatekeydecode");
        } else {
            query.put("op", "getprivatekey");
        }
        query.put("ak", "tkr_android");
        query.put("ctx", token);
        query.put("pks", token1);
        query.put("pkt", token2);
        return new NBSApiExecuter(context).execute("system", query, conn, tmp, feedback);
    }

    /**
     * Registers a pay channel for the user ("drt" is always "add"). pscid and tpcid are left out
     * of the query when their values are empty.
     */
    public boolean SubmitFastPayInfo(final Context context, boolean autoLogin, String payConfigMain, String userName, String payWay, String payCardNum, INBSApiCallback callback, IFeedbackUI feedback) {
        HashMap<String, String> conn = createConnParams(context);
        HashMap<String, String> query = createQueryParams(true);
        query.put("op", "submituserpaychannel");
        query.put("ak", "tkr_android");
        query.put("drt", "add");
        query.put("pcid", payConfigMain);
        query.put("tid", userName);
        if (!StringUtil.isEmpty(payWay)) {
            query.put("pscid", payWay);
        }
        if (!StringUtil.isEmpty(payCardNum)) {
            query.put("tpcid", payCardNum);
        }
        return new NBSApiExecuter(context).execute("trade", query, conn, new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                super.onFinished(result);
            }

            // As in the other requests here, a failure is handled by loginAgainByCode and not
            // forwarded to the caller.
            public void onFailed(NBSError err) {
                if (ValueUtil.isNotEmpty(err)) {
                    loginAgainByCode(context, err.errCode);
                }
            }
        }, feedback);
    }

    public boolean getDefaultPayConfig(final Context context, INBSApiCallback callback, IFeedbackUI feedback) {
        HashMap<String, String> conn = createConnParams(context);
        HashMap<String, String> query = createQueryParams(true);
        query.put("op", "getpayconfig");
        query.put("ak", "tkr_android");
        // Requests the default configuration: iscq is fixed to "true" and pcsid is sent empty.
        query.put("iscq", "true");
        query.put("pcsid", "");
        return new NBSApiExecuter(context).execute("trade", query, conn, new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                // Starts as an empty RechargeInfo, so the callback never receives null here, even
                // for an empty array or a parse failure.
                RechargeInfo info = new RechargeInfo();
                try {
                    JSONArray arr = (JSONArray) result;
                    if (arr.length() > 0) {
                        info = RechargeInfo.fromJSON(arr.getJSONObject(0));
                    }
                } catch (Exception e) {
                }
                super.onFinished(info);
            }

            @Override
            public void onFailed(NBSError err) {
                if (ValueUtil.isNotEmpty(err)) {
                    loginAgainByCode(context, err.errCode);
                }
            }
        }, feedback);
    }

    /**
     * The pmid given here is stored on this instance, so every later call of the six-argument
     * overload on the same NBSApi also sends it.
     */
    public boolean getSMSTorsazaTid(Context context, int type, String phone_num, String price, INBSApiCallback callback, WaitDialog feedback, String pmid) {
        this.pmid = pmid;
        return getSMSTorsazaTid(context, type, phone_num, price, callback, feedback);
    }

    /**
     * The pcsid is stored on this instance, but the shared overload sends it only when type is 19.
     */
    public boolean getSMSTorsazaTid(Context context, int type, String phone_num, String price, String pcsid, INBSApiCallback callback, WaitDialog feedback) {
        this.pcsid = pcsid;
        return getSMSTorsazaTid(context, type, phone_num, price, callback, feedback);
    }

    public boolean getSMSTorsazaTid(Context context, int type, String phone_num, String price, INBSApiCallback callback, WaitDialog feedback) {
        String op;
        String paytype;
        String[] payTypes = {"移动短信", "联通短信", "电信短信", "微派支付", "微信支付", "优易付支付", "RDO支付", "开阅支付"};
        String mobilePay = null;
        // Maps the numeric type to an op and an entry of payTypes. For example, 18 gives op
        // "submittradezssq" and payTypes[6]. Any other type leaves op and paytype null, and the
        // request is still sent with those keys.
        switch (type) {
            case 15:
                op = "submittrade";
                paytype = payTypes[3];
                break;
            case 17:
                op = "submittrade";
                paytype = payTypes[5];
                break;
            case 18:
                op = "submittradezssq";
                paytype = payTypes[6];
                break;
            case 19:
                op = "submittradekj";
                paytype = payTypes[7];
                break;
            case 14:
                op = "hdwxpay";
                paytype = payTypes[4];
                break;
            default:
                op = null;
                paytype = null;
                break;
        }
        HashMap<String, String> connParams = createConnParams(context);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", op);
        queryParams.put("vw", "nml");
        queryParams.put("amt", price);
        queryParams.put("my", phone_num);
        queryParams.put("pwy", paytype);
        // The type itself goes out as pcid in decimal, e.g. 19 becomes "19".
        queryParams.put("pcid", Integer.toString(type));
        if (!StringUtil.isEmpty(mobilePay)) {
            queryParams.put("ydm", mobilePay);
        }
        if (this.pmid != null) {
            queryParams.put("pmid", this.pmid);
        }
        if (19 == type) {
            queryParams.put("pcsid", this.pcsid);
        }
        return new NBSApiExecuter(context).execute("trade", queryParams, connParams, callback, feedback);
    }

    /**
     * Posts to the adv endpoint and converts the returned array into a List of OneShareUtil. A
     * null array or any conversion error yields null.
     */
    public boolean getOneShareDetails(final Context context, String bid, INBSApiCallback callback, IFeedbackUI feedback) {
        HashMap<String, String> conn = createConnParams(context);
        HashMap<String, String> query = createQueryParams(true);
        query.put("op", "wxconfigV2");
        query.put("ak", "tkr_android");
        query.put("bid", bid);
        return new NBSApiExecuter(context).excuteURL(NBSConstant.URL_WEBSITE + "adv/Default.ashx", query, conn, new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray arr = (JSONArray) result;
                    super.onFinished(arr != null ? (List) new f().a(arr.toString(), new a_2<List<OneShareUtil>>() {
                    }.getType()) : null);
                } catch (Exception err) {
                    super.onFinished(null);
                }
            }

            // The error is not passed on; the caller's onFailed receives null.
            public void onFailed(NBSError err) {
                super.onFailed(null);
            }
        }, feedback);
    }

    public boolean getShareSignInfo(final Context context, INBSApiCallback callback) {
        HashMap<String, String> conn = createConnParams(context);
        HashMap<String, String> query = createQueryParams(true);
        query.put("op", "getShareSignInfo");
        query.put("ak", "tkr_android");
        return new NBSApiExecuter(context).excuteURL(NBSConstant.URL_WEBSITE_V3 + "share/Default.ashx", query, conn, new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray arr = (JSONArray) result;
                    // An empty array makes getJSONObject(0) throw JSONException, which is caught
                    // just below, so info stays null and is still delivered.
                    OneShareInfo info = null;
                    try {
                        JSONObject jsonObject = arr.getJSONObject(0);
                        if (jsonObject != null) {
                            info = (OneShareInfo) new f().a(jsonObject.toString(), OneShareInfo.class);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    super.onFinished(info);
                } catch (Exception e2) {
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError err) {
                super.onFailed(err);
            }
        }, null);
    }

    /**
     * The outcome is ignored: both callbacks discard the result, and the return value only
     * reflects whether the request was handed to the executer.
     */
    public boolean submitShareSign(Context context) {
        HashMap<String, String> conn = createConnParams(context);
        HashMap<String, String> query = createQueryParams(true);
        query.put("op", "summitShareSign");
        query.put("ak", "tkr_android");
        return new NBSApiExecuter(context).excuteURL(NBSConstant.URL_WEBSITE_V3 + "share/Default.ashx", query, conn, new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray jsonArray = (JSONArray) result;
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    if (jsonObject != null) {
                        jsonObject.getInt("rs");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception err) {
                }
            }

            @Override
            public void onFailed(NBSError err) {
            }
        }, null);
    }

    /**
     * A clickCount of zero or less returns false without any request.
     */
    public boolean upLoadOnClickCount(final Context context, String cp, String bids, int clickCount, INBSApiCallback callback) {
        if (clickCount <= 0) {
            return false;
        }
        HashMap<String, String> conn = createConnParams(context);
        HashMap<String, String> query = createQueryParams(true);
        query.put("op", "submittotaldt");
        query.put("ak", "tkr_android");
        if (!StringUtil.isEmpty(cp)) {
            query.put("cp", cp);
        }
        if (!StringUtil.isEmpty(bids)) {
            query.put("aid", bids);
        }
        query.put("ct", Integer.toString(clickCount));
        // A fresh random value per call, so two otherwise identical queries still differ.
        query.put("rnd", Integer.toString(new Random().nextInt()));
        return new NBSApiExecuter(context).excuteURL("http://total.reader.example/v1/system/", query, conn, new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                super.onFinished(null);
            }
        }, null);
    }

    public boolean downBatchChapter(Context context, String bid, String svid, int soid, int rgc, boolean isonline, String pwdat, boolean isneedvip, String pmd, String pwdpmid, String upmid, String rgbvip, String rdocp, String vipuuid, String payway, int isfc, INBSApiCallback callback, IFeedbackUI feedback) {
        // Same request with isrm defaulting to false.
        return downBatchChapter(context, bid, svid, soid, rgc, isonline, pwdat, isneedvip, pmd, pwdpmid, upmid, rgbvip, rdocp, vipuuid, payway, false, isfc, callback, feedback);
    }

    /**
     * Requests a batch of chapters. The parsed type delivered to the callback depends on the first
     * element of the reply.
     */
    public boolean downBatchChapter(final Context context, String bid, String svid, int soid, int rgc, boolean isonline, String pwdat, boolean isneedvip, String pmd, String pwdpmid, String upmid, String rgbvip, String rdocp, String vipuuid, String payway, boolean isrm, int isfc, INBSApiCallback callback, IFeedbackUI feedback) {
        HashMap<String, String> conn = createConnParams(context);
        HashMap<String, String> query = createQueryParams(true);
        query.put("op", "downloadbatchcachekey");
        query.put("ak", "tkr_android");
        query.put("bid", bid);
        query.put("svid", svid);
        // The server receives soid one higher than passed, e.g. 0 goes out as "1".
        query.put("soid", Integer.toString(soid + 1));
        query.put("rgc", Integer.toString(rgc));
        query.put("isc", Boolean.toString(isonline));
        query.put("pmd", pmd);
        // isrm is sent only when pwdat equals "confirmed", ignoring case; for any other pwdat the
        // key is absent.
        if (!StringUtil.isEmpty(pwdat) && "confirmed".equalsIgnoreCase(pwdat)) {
            if (isrm) {
                query.put("isrm", "1");
            } else {
                query.put("isrm", "0");
            }
        }
        query.put("isfc", Integer.toString(isfc));
        if (isneedvip) {
            query.put("isvip", "true");
        }
        if (!StringUtil.isEmpty(pwdat)) {
            query.put("pst", pwdat);
        }
        // Both pmid and upmid are gated on pmd, not on their own values.
        if (!StringUtil.isEmpty(pmd)) {
            query.put("pmid", pwdpmid);
        }
        if (!StringUtil.isEmpty(pmd)) {
            query.put("upmid", upmid);
        }
        if (!StringUtil.isEmpty(rgbvip)) {
            query.put("pwy", rgbvip);
        }
        if (!StringUtil.isEmpty(rdocp)) {
            query.put("cv", rdocp);
        }
        if (!StringUtil.isEmpty(vipuuid)) {
            query.put("coid", vipuuid);
        }
        if (!StringUtil.isEmpty(payway)) {
            query.put("rwy", payway);
        }
        query.put("rnd", Integer.toString(new Random().nextInt()));
        return new NBSApiExecuter(context).execute("book", query, conn, new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray array = (JSONArray) result;
                    // Both a null reply and an empty reply are reported as null.
                    if (array == null || array.length() <= 0) {
                        super.onFinished(null);
                    } else {
                        JSONObject obj = array.getJSONObject(0);
                        // A first element carrying "st" is treated as pay information. Otherwise
                        // the list parse is chosen by isneedvip: the whole array without VIP, only
                        // the first object with VIP.
                        if (obj.has("st")) {
                            super.onFinished(NBSChapterBatchPayInfo.fromJSON(obj));
                        } else if (!isneedvip) {
                            super.onFinished(NBSChapterBatchListInfo.parseJson(array));
                        } else {
                            super.onFinished(NBSChapterBatchListInfo.formJson(obj));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError err) {
                if (ValueUtil.isNotEmpty(err)) {
                    loginAgainByCode(context, err.errCode);
                }
            }
        }, feedback);
    }

    /**
     * An empty atid returns false without a request.
     */
    public boolean obtainFreeVip(final Context context, String atid, INBSApiCallback callback, IFeedbackUI feedback) {
        if (StringUtil.isEmpty(atid)) {
            return false;
        }
        HashMap<String, String> conn = createConnParams(context);
        HashMap<String, String> query = createQueryParams(true);
        query.put("op", "submitlotteryactivity");
        query.put("atid", atid);
        query.put("ak", "tkr_android");
        return new NBSApiExecuter(context).execute("promotion", query, conn, new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                // Delivered as an Integer, and 0 when "pmid" is empty. An "ms" key means no pmid
                // and delivers null. An empty array forwards nothing to the caller.
                int pmid = 0;
                try {
                    JSONArray array = (JSONArray) result;
                    if (array.length() > 0) {
                        JSONObject obj = array.getJSONObject(0);
                        if (obj.has("ms")) {
                            super.onFinished(null);
                        } else {
                            // A non-numeric pmid makes parseInt throw, which is caught below and
                            // delivers null.
                            String tmp = obj.getString("pmid");
                            if (!StringUtil.isEmpty(tmp)) {
                                pmid = Integer.parseInt(tmp);
                            }
                            super.onFinished(pmid);
                        }
                    }
                } catch (Exception e) {
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError err) {
                if (ValueUtil.isNotEmpty(err)) {
                    loginAgainByCode(context, err.errCode);
                }
            }
        }, feedback);
    }

    /**
     * An empty atid returns false without a request. pmid is fixed to "1" and isrs to "true".
     */
    public boolean userSignTag(final Context context, String atid, String code, String num, INBSApiCallback callback, IFeedbackUI feedback) {
        if (StringUtil.isEmpty(atid)) {
            return false;
        }
        HashMap<String, String> conn = createConnParams(context);
        HashMap<String, String> query = createQueryParams(true);
        query.put("op", "submitusersignactivity");
        query.put("ak", "tkr_android");
        query.put("atid", atid);
        query.put("dpd", code);
        query.put("dtm", num);
        query.put("pmid", "1");
        query.put("isrs", "true");
        return new NBSApiExecuter(context).execute("promotion", query, conn, new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray tmp = (JSONArray) result;
                    if (tmp.length() > 0) {
                        JSONObject json = tmp.getJSONObject(0);
                        // Delivers the "ms" value when present and null otherwise. As with
                        // obtainFreeVip, an empty array forwards nothing.
                        if (json.has("ms")) {
                            super.onFinished(json.get("ms"));
                        } else {
                            super.onFinished(null);
                        }
                    }
                } catch (Exception e) {
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError err) {
                if (ValueUtil.isNotEmpty(err)) {
                    loginAgainByCode(context, err.errCode);
                }
            }
        }, feedback);
    }

    public boolean obtainSignIn(final Context context, INBSApiCallback callback, IFeedbackUI feedback) {
        HashMap<String, String> conn = createConnParams(context);
        HashMap<String, String> query = createQueryParams(true);
        query.put("op", "getusersignactivity");
        query.put("cid", ChannelID.getChannelID(context));
        query.put("ak", "tkr_android");
        return new NBSApiExecuter(context).execute("promotion", query, conn, new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                try {
                    super.onFinished(result);
                } catch (Exception e) {
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError err) {
                if (ValueUtil.isNotEmpty(err)) {
                    loginAgainByCode(context, err.errCode);
                }
            }
        }, feedback);
    }

    /**
     * Fetches book detail JSON from a URL built from bid, with no connection or query parameters.
     * The whole array, not just its first element, is given to NBSBookInfo.fromJSON.
     */
    public final boolean OpenFenTuiBook(final Context context, String bid, INBSApiCallback callback, IFeedbackUI feedBack) {
        String url = getBookDetailJsonUrl(bid);
        return new NBSApiExecuter(context).excuteURL(url, null, null, new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray array = (JSONArray) result;
                    super.onFinished((array == null || array.length() <= 0) ? null : NBSBookInfo.fromJSON(array));
                } catch (Exception e) {
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError err) {
                if (ValueUtil.isNotEmpty(err)) {
                    loginAgainByCode(context, err.errCode);
                }
            }
        }, feedBack, null);
    }

    public final boolean getBookRemDetail(final Context context, String bid, INBSApiCallback callback, IFeedbackUI feedback) {
        HashMap<String, String> conn = createConnParams(context);
        HashMap<String, String> query = createQueryParams(true);
        query.put("op", "getbookremdetail");
        query.put("ak", "tkr_android");
        query.put("bid", bid);
        return new NBSApiExecuter(context).execute("book", query, conn, new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray array = (JSONArray) result;
                    String code = null;
                    // The first element's "decp" string is delivered only when the array is
                    // non-null, non-empty and has that key; every other case delivers null.
                    if (!(array == null || array.length() <= 0 || !array.getJSONObject(0).has("decp"))) {
                        code = array.getJSONObject(0).getString("decp");
                    }
                    super.onFinished(code);
                } catch (Exception e) {
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError err) {
                if (ValueUtil.isNotEmpty(err)) {
                    loginAgainByCode(context, err.errCode);
                }
            }
        }, feedback);
    }

    public final boolean uploadLocalBook(Context context, String bids, INBSApiCallback callback, IFeedbackUI feedback) {
        HashMap<String, String> conn = createConnParams(context);
        HashMap<String, String> query = createQueryParams(true);
        query.put("op", "submituserlocalbookdata");
        query.put("ak", "tkr_android");
        // The book ids are sent in the request body as "ulbd=<bids>". A null bids leaves the body
        // null.
        String sendData = bids != null ? "ulbd=" + bids : bids;
        return new NBSApiExecuter(context).excuteURL("http://total.reader.example/v1/system/", query, conn, callback, feedback, sendData);
    }

    /**
     * Uploads an error log built as "key=value;" pairs. For example,
     * "time=...;version=...;buildCode=12;brand=...;device=...;" followed by the username line when
     * a user name is set.
     */
    public final boolean senLogToServer(Context context, String error) {
        HashMap<String, String> conn = createConnParams(context);
        HashMap<String, String> query = createQueryParams(true);
        query.put("op", "errlog");
        query.put("ak", "tkr_android");
        StringBuffer buf = new StringBuffer();
        buf.append("==========================================\n");
        buf.append("time=").append(StringUtil.timeForamt(System.currentTimeMillis())).append(";");
        buf.append("version=").append(ApplicationInfo.version).append(";");
        int buildCode = AndroidHardware.getVersionCode(context);
        buf.append("buildCode=").append(buildCode).append(";");
        buf.append("brand=").append(Build.BRAND).append(";");
        buf.append("device=").append(Build.DEVICE).append(";");
        String userName = ApplicationInfo.nbsApi.getUserName();
        // Only this username entry ends with a newline. Without a user name, the error text
        // follows directly after "device=...;" on the same line.
        if (!StringUtil.isEmpty(userName)) {
            buf.append("username=").append(userName).append(";\n");
        }
        buf.append(error).append("\n");
        String message = buf.toString();
        // The result is ignored; the log is sent as the request body.
        return new NBSApiExecuter(context).excuteURL(NBSConstant.URL_WEBSITE + "ErrorLog/", query, conn, new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
            }
        }, null, message);
    }
}

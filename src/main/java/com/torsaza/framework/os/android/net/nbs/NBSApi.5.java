package com.torsaza.framework.os.android.net.nbs;

import android.content.Context;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.os.android.model.nbs.NBSBookPaymentInfo;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchPayInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.charge.ChargeRemember;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 阅读对接／电子书接口
 */
public final class NBSApi {

    /**
     * 系同他人云书架
     *
     * @return true=执行成功
     */
    public boolean SyscOtherUserCloudBookShelf(final Context ctx, INBSApiCallback callback, IFeedbackUI feedbackUI,
            String un) {
        // A null or empty user name is rejected before any request is built.
        if (StringUtil.isEmpty(un))
            return false;
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "loaduseronlinebookshelf");
        queryParams.put("ak", "tkr_android");
        // A fresh random value is added on each call, so repeated queries for the same user
        // usually differ.
        queryParams.put("random", Integer.toString(new Random().nextInt()));
        queryParams.put("un", un);
        INBSApiCallback cloudBookShelfCallback = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                List<BookNetMark> rst = new ArrayList<BookNetMark>();
                try {
                    JSONArray vs = (JSONArray) result;
                    int len = vs.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject v = vs.getJSONObject(i);
                        BookNetMark bm = new BookNetMark();
                        if (v.has("bsid"))
                            bm.recodId = v.getLong("bsid");
                        if (v.has("bkid"))
                            bm.book_identity = v.getLong("bkid");
                        if (v.has("obt"))
                            bm.online_book_type = v.getString("obt");
                        if (v.has("fm"))
                            bm.front_image_url = v.getString("fm");
                        if (v.has("lrbk"))
                            bm.last_read_bookmark = Integer.toString(v.getInt("lrbk") - 1);
                        if (v.has("bn"))
                            bm.book_name = v.getString("bn");
                        if (v.has("lrt"))
                            bm.last_read_time = v.getString("lrt");
                        if (v.has("lrpt"))
                            bm.last_read_percent = Float.parseFloat(v.getString("lrpt"));
                        if (v.has("lrp"))
                            bm.last_read_position = v.getLong("lrp");
                        if (v.has("lrc"))
                            bm.last_read_content = v.getString("lrc");
                        if (v.has("gpn"))
                            bm.group_name = v.getString("gpn");
                        if (v.has("islk"))
                            bm.is_lock = v.getInt("islk");
                        if (v.has("vlut"))
                            bm.volume_update_time = v.getString("vlut");
                        if (v.has("islb"))
                            bm.Url.isUpdated = v.getInt("islb") != 0;
                        if (v.has("now"))
                            bm.timeStamp = v.getString("now");
                        if (v.has("iswr"))
                            bm.iswr = v.getString("iswr");
                        if (v.has("wrvd"))
                            bm.wrvd = v.getString("wrvd");
                        if (v.has("vct"))
                            bm.vct = v.getString("vct");
                        if (v.has("uat"))
                            bm.uat = v.getString("uat");
                        if (v.has("vn"))
                            bm.vn = v.getString("vn");
                        if (v.has("vid"))
                            bm.vid = v.getString("vid");
                        if (v.has("oid"))
                            bm.oid = Integer.toString(v.getInt("oid") - 1);
                        if (v.has("isc"))
                            bm.isc = Integer.toString(v.getInt("isc") + 1);
                        // This is called only after every field above has been copied.
                        bm.creatBookUrl();
                        rst.add(bm);
                    }
                } catch (Exception e) {
                }
                // This runs on every path, so the caller always receives a List, never null.
                super.onFinished(rst);
            }

            @Override
            public void onFailed(NBSError error) {
                // The failure is not passed to the wrapped callback. Only loginAgainByCode runs,
                // with the error's code.
                if (!ValueUtil.isEmpty(error)) {
                    loginAgainByCode(ctx, error.errCode);
                }
            }
        };

        return new NBSApiExecuter(ctx).execute("user", queryParams, connParams, cloudBookShelfCallback, feedbackUI);
    }

    /**
     * 推荐的书籍列表
     */
    public boolean recommendBook(Context ctx, int nPage, INBSApiCallback callback, IFeedbackUI feedbackUI) {
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "getbooklist");
        queryParams.put("ak", "tkr_android");
        queryParams.put("pi", Integer.toString(nPage));
        // The page size is fixed at 6, and nPage selects the page.
        queryParams.put("ps", "6");
        queryParams.put("cv", "xrtjj");
        return new NBSApiExecuter(ctx).execute("book", queryParams, connParams, callback, feedbackUI);
    }

    /**
     * 获取批量购买剩余数量
     */
    public boolean obtainBookBatchDownloadNum(final Context ctx, String book_id, INBSApiCallback callback,
            IFeedbackUI feedbackUI) {
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "getbookrembatchdowncount");
        queryParams.put("ak", "tkr_android");
        queryParams.put("bid", book_id);

        INBSApiCallback cloudBookShelfCallback = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                ChargeRemember downInfo = new ChargeRemember();
                try {
                    JSONArray vs = (JSONArray) result;
                    // With an empty array, onFinished is not forwarded at all. A parse error
                    // forwards a default ChargeRemember.
                    if (vs.length() > 0) {
                        JSONObject v = vs.getJSONObject(0);
                        // rgc and isrm are read only when both are present. Otherwise the default
                        // ChargeRemember is delivered.
                        if (v.has("rgc") && v.has("isrm")) {
                            downInfo.num = v.getInt("rgc");
                            downInfo.remember = v.getInt("isrm");
                        }
                        super.onFinished(downInfo);
                    }
                } catch (Exception e) {
                    super.onFinished(downInfo);
                }
            }

            @Override
            public void onFailed(NBSError error) {
                if (!ValueUtil.isEmpty(error)) {
                    loginAgainByCode(ctx, error.errCode);
                }
            }
        };

        return new NBSApiExecuter(ctx).execute("book", queryParams, connParams, cloudBookShelfCallback,
                feedbackUI);
    }

    /**
     * 加入云书架
     */
    public boolean addCloudBookShelf(final Context ctx, INBSApiCallback callback, IFeedbackUI feedbackUI,
            BookNetMark book, String channelCode, String cv, String coid, String rwy) {
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "adduseronlinebookshelf");
        queryParams.put("ak", "tkr_android");
        if (!StringUtil.isEmpty(channelCode)) {
            queryParams.put("cp", channelCode);
        }
        if (!StringUtil.isEmpty(cv)) {
            queryParams.put("cv", cv);
        }
        if (!StringUtil.isEmpty(coid)) {
            queryParams.put("coid", coid);
        }
        if (!StringUtil.isEmpty(rwy)) {
            queryParams.put("rwy", rwy);
        }
        queryParams.put("bkid", book.book_identity + "");
        queryParams.put("bn", book.book_name);
        queryParams.put("obt", "line");
        queryParams.put("lrt", book.Url.lastReadDate);
        // 以1为基准
        int localLastReadIdx = 1;
        try {
            localLastReadIdx = Integer.parseInt(book.last_read_bookmark) + 1;
        } catch (Exception e) {
        }
        queryParams.put("lrbk", Integer.toString(localLastReadIdx));
        queryParams.put("lrpt", book.Url.lastReadBmc.percent + "");
        queryParams.put("lrp", book.Url.lastReadBmc.txtPos + "");
        queryParams.put("lvut", book.volume_update_time);
        queryParams.put("lrc", book.Url.lastReadBmc.content.toString());

        if (!StringUtil.isEmpty(book.front_image_url)) {
            queryParams.put("fm", book.front_image_url);
        }
        if (!StringUtil.isEmpty(book.group_name)) {
            queryParams.put("gpn", book.group_name);
        }

        // is_lock is sent only when it is positive, so 0 or a negative value leaves islk out.
        if (book.is_lock > 0) {
            queryParams.put("islk", book.is_lock + "");
        }

        INBSApiCallback cloudBookShelfCallback = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray vs = (JSONArray) result;
                    // An empty array forwards nothing. A first entry without bsid, or an error,
                    // forwards null.
                    if (vs.length() > 0) {
                        JSONObject v = vs.getJSONObject(0);
                        if (v.has("bsid")) {
                            super.onFinished(v.getString("bsid"));
                        } else {
                            super.onFinished(null);
                        }
                    }
                } catch (Exception e) {
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError error) {
                if (!ValueUtil.isEmpty(error)) {
                    loginAgainByCode(ctx, error.errCode);
                }
            }
        };

        return new NBSApiExecuter(ctx).execute("user", queryParams, connParams, cloudBookShelfCallback,
                feedbackUI);
    }

    /**
     * 更新阅读进度
     *
     * @return true=成功
     */
    public boolean updateCloudBookShelf(final Context ctx, INBSApiCallback callback, IFeedbackUI feedbackUI,
            BookNetMark book) {
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "updateuseronlinebookshelf");
        queryParams.put("ak", "tkr_android");
        // bsid is added only for a positive record id. Otherwise the request carries no bsid.
        if (book.recodId > 0) {
            queryParams.put("bsid", book.recodId + "");
        }
        queryParams.put("lrt", book.Url.lastReadDate);
        // 以1为基准
        int localLastReadIdx = 1;
        try {
            localLastReadIdx = Integer.parseInt(book.last_read_bookmark) + 1;
        } catch (Exception e) {
        }
        queryParams.put("lrbk", Integer.toString(localLastReadIdx));
        queryParams.put("lrpt", book.Url.lastReadBmc.percent + "");
        queryParams.put("lrp", book.Url.lastReadBmc.txtPos + "");
        queryParams.put("lvut", book.volume_update_time);
        queryParams.put("lrc", book.Url.lastReadBmc.content.toString());

        if (!StringUtil.isEmpty(book.group_name)) {
            queryParams.put("gpn", book.group_name);
        }

        if (book.is_lock > 0) {
            queryParams.put("islk", book.is_lock + "");
        }

        INBSApiCallback upCloudBookShelfCallback = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                // The server result is discarded, and the caller always receives null on success.
                super.onFinished(null);
            }

            @Override
            public void onFailed(NBSError error) {
                if (!ValueUtil.isEmpty(error)) {
                    loginAgainByCode(ctx, error.errCode);
                }
            }
        };

        return new NBSApiExecuter(ctx).execute("user", queryParams, connParams, upCloudBookShelfCallback,
                feedbackUI);
    }

    public boolean deleteCloudBookShelf(final Context ctx, INBSApiCallback callback, IFeedbackUI feedbackUI,
            String ids) {
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "deleteuseronlinebookshelf");
        queryParams.put("ak", "tkr_android");
        // ids is sent unchanged as bsids. Its format is whatever the caller built.
        queryParams.put("bsids", ids);
        INBSApiCallback deleteCloudBookShelfCallback = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                super.onFinished(null);
            }

            @Override
            public void onFailed(NBSError error) {
                if (!ValueUtil.isEmpty(error)) {
                    loginAgainByCode(ctx, error.errCode);
                }
            }
        };

        return new NBSApiExecuter(ctx).execute("user", queryParams, connParams, deleteCloudBookShelfCallback,
                feedbackUI);
    }

    public boolean upLoadCloudBook(final Context ctx, INBSApiCallback callback, IFeedbackUI feedbackUI,
            List<BookNetMark> books) {
        // An empty list returns false before any JSON is built.
        final int size = books.size();
        if (size == 0) {
            return false;
        }
        String groupForm = null;
        try {
            JSONArray groupData = new JSONArray();
            for (int i = 0; i < size; i++) {
                BookNetMark rep = books.get(i);
                // 需要上传的
                if (rep.Url.isNeedUpload) {
                    JSONObject v = new JSONObject();
                    KJFileUrl url = KJFileUrl.parse(rep.Url.url);
                    // An empty inner path counts as bookmark 0, so the book is sent with lrbk 1.
                    if (StringUtil.isEmpty(url.innerFilePath)) {
                        url.innerFilePath = "0";
                    }
                    if (rep.Url.netRecodId > 0) {
                        v.put("bsid", rep.Url.netRecodId);
                    }
                    v.put("lrt", rep.Url.lastReadDate);

                    // 以1为基准
                    int localLastReadIdx = 1;
                    try {
                        // The inner file path holds the 0-based bookmark index, so "3" is sent as
                        // lrbk "4".
                        localLastReadIdx = Integer.parseInt(url.innerFilePath) + 1;
                    } catch (Exception e) {
                    }
                    v.put("lrbk", Integer.toString(localLastReadIdx));
                    v.put("lrpt", rep.Url.lastReadBmc.percent);
                    v.put("lrp", rep.Url.lastReadBmc.txtPos);
                    v.put("lvut", rep.volume_update_time);
                    groupData.put(v);
                }
            }
            // Only books flagged isNeedUpload are included. If none are flagged, groupForm stays
            // null and the method returns false without a request.
            if (groupData.length() > 0) {
                // The batch goes out as a single form field, uuos, whose value is the JSON array
                // text.
                groupForm = "uuos=" + groupData.toString();
            }
        } catch (Exception e) {
        }
        if (StringUtil.isEmpty(groupForm))
            return false;
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "updatebatchuseronlinebookshelf");
        queryParams.put("ak", "tkr_android");

        INBSApiCallback upCloudBookShelfCallback = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                super.onFinished(null);
            }

            @Override
            public void onFailed(NBSError error) {
                if (!ValueUtil.isEmpty(error)) {
                    loginAgainByCode(ctx, error.errCode);
                }
            }
        };

        // This call takes a full URL instead of a module name, and it passes the form built above
        // as the last argument.
        return new NBSApiExecuter(ctx).excuteURL(NBSConstant.URL_WEBSITE + "user/", queryParams, connParams,
                upCloudBookShelfCallback, feedbackUI, groupForm);
    }

    // /////////////////////////////////////////电子书支付接口/////////////////////////////////////////////

    /**
     * 验证图书是否已收费
     */
    public final boolean checkBookCharge(Context ctx, String volumeID, String orderID, String offerID,
            String payModeId, INBSApiCallback callback, IFeedbackUI feedbackUI) {
        // cv, coid and rwy are passed as null, so the full overload leaves them out of the query.
        return checkBookCharge(ctx, volumeID, orderID, offerID, payModeId, null, null, null, callback, feedbackUI);
    }

    public final boolean checkBookCharge(final Context ctx, String volumeID, String orderID, String offerID,
            String payModeId, String cv, String coid, String rwy, INBSApiCallback callback, IFeedbackUI feedbackUI) {
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "downloadbookvalid");
        queryParams.put("vid", volumeID);
        queryParams.put("ak", "tkr_android");
        // Only null is filtered here, so an empty payModeId is still sent as pmid.
        if (payModeId != null) {
            queryParams.put("pmid", payModeId);
        }
        if (!StringUtil.isEmpty(orderID)) {
            queryParams.put("oid", orderID);
        }
        if (!StringUtil.isEmpty(offerID)) {
            queryParams.put("bid", offerID);
        }
        // svid and soid are always added, even when orderID is empty and oid was skipped above.
        queryParams.put("svid", volumeID);
        queryParams.put("soid", orderID);
        // These fixed values match the ones sent by checkNeedKey.
        queryParams.put("rgc", "200");
        queryParams.put("isc", "true");
        queryParams.put("pmd", "amt");

        if (!StringUtil.isEmpty(cv)) {
            queryParams.put("cv", cv);
        }
        if (!StringUtil.isEmpty(coid)) {
            queryParams.put("coid", coid);
        }
        if (!StringUtil.isEmpty(rwy)) {
            queryParams.put("rwy", rwy);
        }

        INBSApiCallback chargeCallback = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray vs = (JSONArray) result;
                    if (vs.length() > 0) {
                        JSONObject v = vs.getJSONObject(0);
                        // st is checked before ms, so an entry with both yields
                        // NBSChapterBatchPayInfo. The caller receives that object, the string
                        // "ok", or null.
                        if (v.has("st")) // 存在st时为NBSChapterBatchPayInfo对象
                            super.onFinished(NBSChapterBatchPayInfo.fromJSON(v));
                        else if (v.has("ms")) // 存在ms时为正常状态
                            super.onFinished("ok");
                        else
                            super.onFinished(null);
                    } else {
                        super.onFinished(null);
                    }
                } catch (Exception e) {
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError error) {
                if (ValueUtil.isNotEmpty(error)) {
                    loginAgainByCode(ctx, error.errCode);
                }
            }
        };

        return new NBSApiExecuter(ctx).execute("book", queryParams, connParams, chargeCallback, feedbackUI);
    }

    /**
     * 验证图书是否需要密钥
     */
    public boolean checkNeedKey(final Context ctx, String volumeID, String orderID, String offerID,
            String payModeId, final INBSApiCallback callback, final IFeedbackUI feedbackUI) {
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "downloadcachekey");
        queryParams.put("vid", volumeID);
        queryParams.put("ak", "tkr_android");
        if (payModeId != null) {
            queryParams.put("pmid", payModeId);
        }
        if (!StringUtil.isEmpty(orderID)) {
            queryParams.put("oid", orderID);
        }
        if (!StringUtil.isEmpty(offerID)) {
            queryParams.put("bid", offerID);
        }
        queryParams.put("svid", volumeID);
        queryParams.put("soid", orderID);
        queryParams.put("rgc", "200");
        queryParams.put("isc", "true");
        queryParams.put("pmd", "amt");

        INBSApiCallback keyCallback = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray vs = (JSONArray) result;
                    if (vs.length() > 0) {
                        JSONObject v = vs.getJSONObject(0);
                        // st takes precedence over vok. With vok, the caller gets the whole
                        // JSONArray rather than only the first entry.
                        if (v.has("st")) // 包含st属性时返回NBSChapterBatchPayInfo对象
                            super.onFinished(NBSChapterBatchPayInfo.fromJSON(v));
                        else if (v.has("vok")) // 包含vok属性时返回原始结果
                            super.onFinished(result);
                        else
                            super.onFinished(null);
                    } else {
                        super.onFinished(null);
                    }
                } catch (Exception e) {
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError error) {
                if (ValueUtil.isNotEmpty(error)) {
                    loginAgainByCode(ctx, error.errCode);
                }
                // This is the only proxy in this class that also forwards the failure to the
                // wrapped callback.
                super.onFailed(error);
            }
        };
        return new NBSApiExecuter(ctx).execute("book", queryParams, connParams, keyCallback, feedbackUI);
    }

    /**
     * 重新检验图书密钥情况
     */
    public boolean confirmedNeedKey(final Context ctx, String volumeID, String orderID, String offerID,
            String payModeId, String payMode, String upPmId, String payWay, boolean isRemember,
            INBSApiCallback callback, IFeedbackUI feedbackUI) {
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "downloadcachekey");
        queryParams.put("vid", volumeID);
        if (payModeId != null) {
            queryParams.put("pmid", payModeId);
        }
        // pmd is added unconditionally, unlike pmid above, so a null payMode is still put into the
        // map.
        queryParams.put("pmd", payMode);
        queryParams.put("ak", "tkr_android");
        queryParams.put("pst", "confirmed");
        // The boolean is sent as "1" or "0", never left out.
        if (isRemember) {
            queryParams.put("isrm", "1");
        } else {
            queryParams.put("isrm", "0");
        }
        if (!StringUtil.isEmpty(upPmId)) {
            queryParams.put("upmid", upPmId);
        }
        if (!StringUtil.isEmpty(payWay)) {
            queryParams.put("pwy", payWay);
        }
        if (!StringUtil.isEmpty(orderID)) {
            queryParams.put("oid", orderID);
        }
        if (!StringUtil.isEmpty(offerID)) {
            queryParams.put("bid", offerID);
        }

        INBSApiCallback confirmCallback = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray vs = (JSONArray) result;
                    if (vs.length() > 0) {
                        JSONObject v = vs.getJSONObject(0);
                        // vok yields its string value, tid yields an NBSBookPaymentInfo, and
                        // anything else yields null.
                        if (v.has("vok"))
                            super.onFinished(v.getString("vok"));
                        else if (v.has("tid"))
                            super.onFinished(NBSBookPaymentInfo.fromJSON(v));
                        else
                            super.onFinished(null);
                    } else {
                        super.onFinished(null);
                    }
                } catch (Exception e) {
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError error) {
                if (ValueUtil.isNotEmpty(error)) {
                    loginAgainByCode(ctx, error.errCode);
                }
            }
        };

        return new NBSApiExecuter(ctx).execute("book", queryParams, connParams, confirmCallback, feedbackUI);
    }

    /**
     * 找回密码
     *
     * @return true=执行成功
     */
    public final boolean forgetPassword(final Context ctx, String userId, INBSApiCallback callback,
            IFeedbackUI feedbackUI) {
        HashMap<String, String> connParams = createConnParams(ctx);
        // This is the only request in this class that builds its query params with false.
        HashMap<String, String> queryParams = createQueryParams(false);
        queryParams.put("op", "forgetpassword");
        queryParams.put("un", userId);
        queryParams.put("ak", "tkr_android");
        return new NBSApiExecuter(ctx).execute("user", queryParams, connParams, callback, feedbackUI);
    }

    /**
     * 切换支付方式
     *
     * @return true=执行成功
     */
    public final boolean changePayMode(final Context ctx, long bookMarkId) {
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "changebookpaymode");
        queryParams.put("bid", Long.toString(bookMarkId));
        queryParams.put("ak", "tkr_android");

        // This is a plain callback with no caller behind it. Success only shows a toast, and
        // failure shows the error before any re-login.
        NBSApiCallback payCallback = new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                ToastHelper.show(ctx, R.string.charge_tip_txt8);
            }

            @Override
            public void onFailed(NBSError error) {
                showErr(ctx, error);
                if (ValueUtil.isNotEmpty(error)) {
                    loginAgainByCode(ctx, error.errCode);
                }
            }
        };

        // The method creates its own cancelable wait dialog, because callers supply no feedback UI
        // here.
        WaitDialog ui = new WaitDialog(ctx, true);
        ui.setMessage(R.string.please_wait);
        return new NBSApiExecuter(ctx).execute("user", queryParams, connParams, payCallback, ui);
    }

    /**
     * This overload sets forceLogin to false.
     */
    public boolean Sign(Context ctx, String userId, String pwd, String androidId,
            final INBSApiCallback callback, IFeedbackUI feedbackUI) {
        return Sign(ctx, false, userId, pwd, androidId, callback, feedbackUI);
    }

    /**
     * This overload passes true for the extra flag of the full Sign overload.
     */
    public boolean Sign(Context ctx, boolean forceLogin, String userId, String pwd,
            String androidId, final INBSApiCallback callback, IFeedbackUI feedbackUI) {
        return Sign(ctx, forceLogin, userId, pwd, androidId, true, callback, feedbackUI);
    }
}

/*
 * Static helpers that build the app's dialogs and small views in code. The reader option dialogs
 * (zoom mode, web layout, Chinese conversion, charset) write the chosen value into the viewer's
 * setting, and most of them save it and redraw through saveAndRefresh. Every confirm dialog goes
 * through createConfirmDlg. Other dialogs collect input (an amount, a color, a reading position, a
 * command) and pass it to a listener or to the viewer. Sizes are given in dp and turned into
 * pixels by dp, and addToShelf records a book path in the shared read history.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.encoding.TextEncoding;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.listener.UIListener;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.AlertDialog;
import com.torsaza.framework.os.android.ui.uicontrols.ColorPickerDialog;
import com.torsaza.framework.os.android.ui.uicontrols.FloatingTextToolbar;
import com.torsaza.framework.os.android.util.StringUtil;

import java.util.List;

/**
 * 应用共用的对话框和界面帮助方法
 */
public final class UIFactory {

    /** 输入充值金额的回调, 金额单位为分 */
    public interface OnInputMoneyListener {
        /**
         * Called only with a positive amount. Amounts that fail to parse, and zero, are dropped
         * before this is called.
         */
        void OnInput(long amount);
    }

    /**
     * The order of this array is the row order in the charset dialog. The names are compared with
     * the current default without regard to case.
     */
    private static final String[] CHARSET_NAMES = {"GBK", "UTF-8", "UTF-16LE", "UTF-16BE", "Big5"};
    /**
     * Twelve colors, all fully opaque, shown by showColorDlg four to a row in three rows.
     */
    private static final int[] PALETTE = {0xfff6d32d, 0xfff5c211, 0xffff7800, 0xffe01b24, 0xffc061cb,
            0xff3584e4, 0xff33d17a, 0xff2ec27e, 0xff9a9996, 0xff5e5c64, 0xff865e3c, 0xff000000};

    private UIFactory() {
    }

    /**
     * Rounds to the nearest pixel. At density 2.75, 6dp is 16.5, and adding 0.5 then truncating
     * gives 17.
     */
    private static int dp(Context ctx, float v) {
        return (int) (v * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 把书加入书架(阅读历史). 已在书架中的书不重复加入.
     */
    public static void addToShelf(Activity activity, String bookPath) {
        if (StringUtil.isEmpty(bookPath)) {
            return;
        }
        String path = bookPath.startsWith("file://") ? bookPath.substring(7) : bookPath;
        // The shared history is created the first time it is needed.
        if (ApplicationInfo.history == null) {
            ApplicationInfo.history = new ReadHistory();
        }
        ReadHistory his = ApplicationInfo.history;
        // If an entry is found for this path, the method returns early, so nothing is saved and no
        // refresh is requested.
        if (his.find(new BookUrl(path)) != null) {
            return;
        }
        BookUrl bu = new BookUrl(path);
        // The new entry gets its time stamp before it is added.
        bu.initTime();
        his.add(bu);
        StorageService sto = StorageService.instance();
        if (sto != null) {
            // The history in memory is always updated, but it is written to storage only when
            // StorageService is available.
            sto.saveReadHistory(his);
        }
        // 书架下次显示时重新读取
        SyncUtil.getInstance().setIsNeedRefresh(true);
    }

    /**
     * 客服: 在线帮助和意见反馈
     */
    public static Dialog createCustomServiceDlg(final Activity activity) {
        if (activity == null) {
            return null;
        }
        final String[] items = {"在线帮助", "意见反馈"};
        android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(activity);
        b.setTitle(R.string.common_web_tel);
        b.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog closes before the chosen action starts a new screen.
                dialog.dismiss();
                if (which == 0) {
                    // When no help address is available, tapping "在线帮助" only closes the dialog.
                    String url = ApplicationInfo.nbsApi != null ? ApplicationInfo.nbsApi.getHelpUrl(activity) : null;
                    if (url != null) {
                        OnlineBookStoreActivity.open(activity, url, null, null, R.string.recent_page_book_store);
                    }
                } else {
                    activity.startActivity(new Intent(activity, FeedbackActivity.class));
                }
            }
        });
        b.setNegativeButton(R.string.cancel, null);
        return b.create();
    }

    /**
     * 图片的缩放方式
     */
    public static void createPicZoomModeDlg(Activity activity, final AndroidKJViewer viewer) {
        final String[] items = {"原始大小", "适合屏幕", "适合宽度", "适合高度"};
        // The current picOpenMode is used directly as the checked row, so its values 0 to 3 must
        // follow the order of items.
        new android.app.AlertDialog.Builder(activity)
                .setSingleChoiceItems(items, viewer.setting.picSetting.picOpenMode, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The row index is stored as a byte. There are only four rows, so it fits.
                        viewer.setting.picSetting.picOpenMode = (byte) which;
                        saveAndRefresh(viewer);
                    }
                }).show();
    }

    /**
     * 网页排版: 适应屏幕宽度(单列)或原始排版
     */
    public static void showWebViewLayoutAlgorDlg(Activity activity, final AndroidKJViewer viewer) {
        final String[] items = {"适应屏幕宽度", "原始排版"};
        // true maps to row 0 and false to row 1, and the click handler reverses the same mapping.
        int sel = viewer.setting.htmlSetting.autoFitScreenWidth ? 0 : 1;
        new android.app.AlertDialog.Builder(activity)
                .setSingleChoiceItems(items, sel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        viewer.setting.htmlSetting.autoFitScreenWidth = (which == 0);
                        saveAndRefresh(viewer);
                    }
                }).show();
    }

    /**
     * 简繁转换
     */
    public static void showChineseConvertModeDlg(Activity activity, final AndroidKJViewer viewer) {
        final String[] items = {"不转换", "简体转繁体", "繁体转简体"};
        // chineseCovertMode is used directly as the checked row, so its values 0 to 2 must follow
        // the order of items.
        new android.app.AlertDialog.Builder(activity)
                .setSingleChoiceItems(items, viewer.setting.txtTypeset.chineseCovertMode, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        viewer.setting.txtTypeset.chineseCovertMode = which;
                        // The conversion is applied by firing the theme-change event instead of
                        // calling saveAndRefresh. The setting is saved after that.
                        viewer.fireChangeThemeEvent(null);
                        saveSetting(viewer.setting);
                    }
                }).show();
    }

    /**
     * 文本编码: 选中后按此编码重新打开当前文件, 位置不变
     */
    public static void showCharsetListDlg(Activity activity, final AndroidKJViewer viewer) {
        // sel stays -1 when the current default is not in the list, and then no row is checked.
        int sel = -1;
        for (int i = 0; i < CHARSET_NAMES.length; i++) {
            if (CHARSET_NAMES[i].equalsIgnoreCase(TextEncoding.DefaultAnsiCharsetName)) {
                sel = i;
            }
        }
        new android.app.AlertDialog.Builder(activity)
                .setSingleChoiceItems(CHARSET_NAMES, sel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The new charset becomes the global default before the file is reopened,
                        // so the reopen decodes with it. It also applies to files opened later.
                        TextEncoding.DefaultAnsiCharsetName = CHARSET_NAMES[which];
                        if (viewer.isOpen() && viewer.currentFilePath != null) {
                            // The bookmark is read before reopening, so the file reopens at the
                            // same position.
                            BookmarkWithContent bm = viewer.doc.getBookmark();
                            viewer.asyncOpenFile(viewer.currentFilePath, bm, 109);
                        }
                    }
                }).show();
    }

    /**
     * 颜色选择. keepAlpha 为 true 时, 选中的颜色保留 color 的透明度.
     */
    public static void showColorDlg(Context context, final int color, int titleId, final boolean keepAlpha,
                                    final ColorPickerDialog.OnColorChangedListener listener) {
        // The dialog is created first so that every swatch listener can close it.
        final android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(context).setTitle(titleId)
                .setNegativeButton(R.string.cancel, null).create();
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(4);
        int size = dp(context, 48);
        int margin = dp(context, 6);
        for (final int c : PALETTE) {
            View swatch = new View(context);
            swatch.setBackgroundColor(c);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = size;
            lp.height = size;
            lp.setMargins(margin, margin, margin, margin);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                    // With keepAlpha, the alpha comes from color and the RGB from the swatch. For
                    // example, color 0x80112233 and swatch 0xffe01b24 give 0x80e01b24.
                    int chosen = keepAlpha ? ((color & 0xff000000) | (c & 0x00ffffff)) : c;
                    if (listener != null) {
                        listener.onColorChanged(chosen);
                    }
                }
            });
            grid.addView(swatch, lp);
        }
        grid.setPadding(margin, margin, margin, margin);
        dlg.setView(grid);
        dlg.show();
    }

    public static void showConfirmDlg(Activity activity, int titleId, int msgId,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnClickListener cancelListener) {
        // The message resource is resolved here. Every overload ends in createConfirmDlg.
        showConfirmDlg(activity, titleId, activity.getText(msgId), okListener, cancelListener);
    }

    public static void showConfirmDlg(Activity activity, int titleId, CharSequence msg,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnClickListener cancelListener) {
        createConfirmDlg(activity, titleId, msg, R.string.ok, R.string.cancel, okListener, cancelListener).show();
    }

    public static void showConfirmDlg(Activity activity, int titleId, int msgId, int okTextId, int cancelTextId,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnClickListener cancelListener) {
        createConfirmDlg(activity, titleId, activity.getText(msgId), okTextId, cancelTextId, okListener,
                cancelListener).show();
    }

    public static void showConfirmDlg(Activity activity, int titleId, int msgId, int okTextId, int cancelTextId,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnClickListener cancelListener,
                                      DialogInterface.OnDismissListener dismissListener) {
        AlertDialog dlg = createConfirmDlg(activity, titleId, activity.getText(msgId), okTextId, cancelTextId,
                okListener, cancelListener);
        // The dismiss listener is attached before show, so it is in place before the dialog can
        // close.
        dlg.setOnDismissListener(dismissListener);
        dlg.show();
    }

    // titleId 为 0 时不显示标题
    private static AlertDialog createConfirmDlg(Activity activity, int titleId, CharSequence msg, int okTextId,
                                                int cancelTextId, final DialogInterface.OnClickListener okListener,
                                                final DialogInterface.OnClickListener cancelListener) {
        AlertDialog dlg = new AlertDialog(activity);
        if (titleId != 0) {
            dlg.setTitle(titleId);
        }
        dlg.setMessage(msg);
        // When a listener is given, that listener has to close the dialog itself. The wrapper
        // closes it only when no listener was passed, and the cancel button below works the same
        // way.
        dlg.setPositiveButton(okTextId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (okListener != null) {
                    okListener.onClick(dialog, which);
                } else {
                    dialog.dismiss();
                }
            }
        });
        dlg.setNegativeButton(cancelTextId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (cancelListener != null) {
                    cancelListener.onClick(dialog, which);
                } else {
                    dialog.dismiss();
                }
            }
        });
        return dlg;
    }

    /**
     * 选中文字或批注上方(或下方)的浮动工具条. 按钮的 id 为 ids[i], 文字为 texts[i].
     * position 为 1 时显示在 y 的上方, 其他值显示在下方.
     */
    public static void showFloatingTextToolbar(Activity activity, int[] ids, int[] texts, int y, int position,
                                               final Object dataTag, final FloatingTextToolbar.OnClickListener listener) {
        LinearLayout bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(0xee333333);
        // The popup takes focus, and the transparent background set next lets touches outside it
        // close it.
        final PopupWindow pw = new PopupWindow(bar, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pw.setOutsideTouchable(true);
        // ids and texts are read in parallel, so texts must have at least as many entries as ids.
        for (int i = 0; i < ids.length; i++) {
            TextView btn = new TextView(activity);
            btn.setId(ids[i]);
            btn.setText(texts[i]);
            btn.setTextColor(Color.WHITE);
            btn.setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 10));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pw.dismiss();
                    if (listener != null) {
                        listener.onClick(v, dataTag);
                    }
                }
            });
            bar.addView(btn);
        }
        // The bar is measured before it is shown so that its height is known for placing it above
        // y.
        bar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Example at density 2 with a bar 120px high and y = 500: above gives 500 - 120 - 16 =
        // 364, and below gives 500 + 48 = 548. A negative result is clamped to 0 so the bar stays
        // on screen.
        int top = position == 1 ? y - bar.getMeasuredHeight() - dp(activity, 8) : y + dp(activity, 24);
        if (top < 0) {
            top = 0;
        }
        // top is measured from the top of the window, and the bar is centered horizontally.
        pw.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, top);
    }

    /**
     * 输入充值金额(元, 最多两位小数), 以分回调
     */
    public static void showInputMoney(Context context, final OnInputMoneyListener listener) {
        final EditText edit = new EditText(context);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        edit.setHint("充值金额(元)");
        new android.app.AlertDialog.Builder(context).setTitle("输入金额").setView(edit)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        long fen = parseFen(edit.getText().toString());
                        // Input that fails to parse returns -1, and zero or negative amounts are
                        // also dropped. The listener sees only positive amounts in fen.
                        if (fen > 0 && listener != null) {
                            listener.OnInput(fen);
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    // "12.5" -> 1250 分; 不是金额时返回 -1
    static long parseFen(String text) {
        if (StringUtil.isEmpty(text)) {
            return -1;
        }
        try {
            return new java.math.BigDecimal(text.trim()).movePointRight(2)
                    .setScale(0, java.math.RoundingMode.DOWN).longValueExact();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 完美评论: 显示选好的截图(没有截图时显示 msgId 的文字), 两个按钮
     */
    public static void perfectCommentDlg(Activity activity, int msgId, Bitmap bitmap, int okTextId, int cancelTextId,
                                         DialogInterface.OnClickListener okListener,
                                         DialogInterface.OnClickListener cancelListener) {
        android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(activity);
        // The screenshot takes precedence over the message. With neither one, the dialog shows
        // only its two buttons.
        if (bitmap != null) {
            ImageView iv = new ImageView(activity);
            iv.setAdjustViewBounds(true);
            iv.setMaxHeight(dp(activity, 360));
            iv.setImageBitmap(bitmap);
            b.setView(iv);
        } else if (msgId != 0) {
            b.setMessage(msgId);
        }
        b.setPositiveButton(okTextId, okListener);
        b.setNegativeButton(cancelTextId, cancelListener);
        b.show();
    }

    /**
     * 在线书切换购买方式的提示, layout 为提示内容
     */
    public static void showBuyBookTips(Activity activity, View layout, DialogInterface.OnClickListener okListener,
                                       DialogInterface.OnClickListener cancelListener) {
        AlertDialog dlg = new AlertDialog(activity);
        dlg.setView(layout);
        dlg.setPositiveButton(R.string.ok, okListener);
        dlg.setNegativeButton(R.string.cancel, cancelListener);
        dlg.show();
    }

    /**
     * 退出应用的确认
     */
    public static void showQuitDlg(final Activity activity) {
        showConfirmDlg(activity, R.string.quit_confirm, "确定要退出吗？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // finish closes only the activity that was passed in.
                dialog.dismiss();
                activity.finish();
            }
        }, null);
    }

    /**
     * 恢复默认设置的确认. 两个按钮的 id 为 R.id.btn_confirm 和 R.id.btn_cancel, 点击后对话框关闭并回调 listener.
     */
    public static void showResetDlg(Activity activity, final View.OnClickListener listener) {
        final Dialog dlg = new Dialog(activity);
        dlg.setTitle(R.string.TBI_ResetSetting);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(activity, 16);
        root.setPadding(pad, pad, pad, pad);
        TextView msg = new TextView(activity);
        msg.setText(R.string.reset_setting_confirm);
        root.addView(msg);
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // Both buttons share one listener, so the caller tells them apart by v.getId().
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        };
        Button cancel = new Button(activity);
        cancel.setId(R.id.btn_cancel);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(click);
        Button ok = new Button(activity);
        ok.setId(R.id.btn_confirm);
        ok.setText(R.string.ok);
        ok.setOnClickListener(click);
        // Cancel goes on the left and OK on the right, each taking half the width.
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons);
        dlg.setContentView(root);
        dlg.show();
    }

    /**
     * 跳转到指定的阅读进度
     */
    public static Dialog showSeekFilePosDlg(Activity activity, final AndroidKJViewer viewer) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(activity, 16);
        root.setPadding(pad, pad, pad, pad);
        final TextView percentView = new TextView(activity);
        percentView.setGravity(Gravity.CENTER);
        final SeekBar bar = new SeekBar(activity);
        // A maximum of 1000 gives steps of 0.1%, and progress is the percentage times 10. For
        // example, 37.25% becomes 372 and is shown as "37.2%". The value is clamped to 0 through
        // 1000.
        bar.setMax(1000);
        float cur = viewer.isOpen() ? viewer.doc.getPercent() : 0f;
        bar.setProgress(Math.max(0, Math.min(1000, (int) (cur * 10))));
        percentView.setText(String.format("%.1f%%", bar.getProgress() / 10f));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                percentView.setText(String.format("%.1f%%", progress / 10f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        root.addView(percentView);
        root.addView(bar);
        android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(activity).setView(root)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The viewer may have closed while the dialog was open, so it is checked
                        // again before jumping.
                        if (viewer.isOpen()) {
                            viewer.gotoPercent(bar.getProgress() / 10f);
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).create();
        dlg.show();
        return dlg;
    }

    /**
     * 工具箱: 列出 cmdIds 中当前可用的命令, 点击执行
     */
    public static void showToolbox(Activity activity, final AndroidKJViewer viewer, int[] cmdIds) {
        if (cmdIds == null || cmdIds.length == 0) {
            return;
        }
        final android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(activity).create();
        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(4);
        int pad = dp(activity, 8);
        grid.setPadding(pad, pad, pad, pad);
        for (final int cmd : cmdIds) {
            // Commands that are disabled are skipped when the dialog is built. If all of them are
            // disabled, the dialog still shows with an empty grid.
            if (!viewer.viewerCmdIsEnable(cmd)) {
                continue;
            }
            LinearLayout item = new LinearLayout(activity);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            item.setPadding(pad, pad, pad, pad);
            ImageView icon = new ImageView(activity);
            int iconId = ResourceManager.getToolbarIcon(cmd);
            if (iconId != 0) {
                icon.setImageResource(iconId);
            }
            item.addView(icon, new LinearLayout.LayoutParams(dp(activity, 36), dp(activity, 36)));
            TextView text = new TextView(activity);
            text.setText(ResourceManager.getToolbarText(cmd));
            text.setGravity(Gravity.CENTER);
            item.addView(text);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes before the command runs, so a command that opens another
                    // window does not open it behind this one.
                    dlg.dismiss();
                    viewer.onViewerCmd(cmd);
                }
            });
            grid.addView(item);
        }
        dlg.setView(grid);
        dlg.show();
    }

    /**
     * 书架上有更新的网络书: 列出书名, 确定时回调 "OK", 取消时回调 "CANCEL"
     */
    public static void showUpdateBookDlg(Activity activity, List<BookNetMark> books, final UIListener listener) {
        if (books == null || books.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (BookNetMark b : books) {
            // A newline goes between names but not after the last one.
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(b.book_name);
        }
        new android.app.AlertDialog.Builder(activity).setTitle("以下书籍有更新, 是否更新?")
                .setMessage(sb.toString())
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (listener != null) {
                            listener.notifyUI("OK");
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (listener != null) {
                            listener.notifyUI("CANCEL");
                        }
                    }
                }).show();
    }

    /**
     * The setting is saved first, and then the viewer redraws with it.
     */
    private static void saveAndRefresh(AndroidKJViewer viewer) {
        saveSetting(viewer.setting);
        viewer.refresh(true, null);
    }

    private static void saveSetting(ViewerSetting vs) {
        StorageService sto = StorageService.instance();
        // The save is skipped when there is no storage or no setting.
        if (sto != null && vs != null) {
            sto.saveSetting(vs);
        }
    }
}

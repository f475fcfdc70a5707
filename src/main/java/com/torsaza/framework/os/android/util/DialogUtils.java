/*
 * Keeps the single visible shelf dialog in a static field: each show method first dismisses the
 * current one, and show() records the new dialog and clears the field on dismissal. The manage
 * dialog maps list positions back to string resource ids and reports the chosen id through
 * UIListener.
 */
package com.torsaza.framework.os.android.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.listener.UIListener;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.os.android.ui.view.MoreBookDiaolog;

/**
 * 书架用的对话框。同一时间只显示一个，dismiss() 关闭它。
 */
public class DialogUtils {

    /**
     * Static and holding a Dialog, so it also keeps that dialog's Context until dismissed or
     * replaced.
     */
    private static Dialog dialog;

    /**
     * 添加更多书籍（MoreBookDiaolog）。点“书城”时调用 listener，由它决定是否关闭对话框。
     */
    public static void showMoreBookDialog(Context context, final View.OnClickListener listener) {
        dismiss();
        MoreBookDiaolog d = new MoreBookDiaolog(context);
        show(d);
        // The listener is attached after show, once the dialog is already on screen.
        d.setGotoUserCenter(listener);
    }

    /**
     * 管理书架上的一本书，标题为书名。选“删除”时以 R.string.recent_page_delete 调用 listener.notifyUI。
     */
    public static void showManagerBookDialog(Context context, ListItem item, final UIListener listener) {
        dismiss();
        // Position in this array is the list position; names are built in the same order so which
        // maps back to an id.
        final int[] cmds = new int[] { R.string.recent_page_delete };
        String[] names = new String[cmds.length];
        for (int i = 0; i < cmds.length; i++) {
            names[i] = context.getString(cmds[i]);
        }
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        if (item != null && item.title != null) {
            b.setTitle(item.title);
        }
        b.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                dismiss();
                if (listener != null && which >= 0 && which < cmds.length) {
                    listener.notifyUI(cmds[which]);
                }
            }
        });
        b.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                dismiss();
            }
        });
        show(b.create());
    }

    /**
     * 关闭正在显示的对话框
     */
    public static void dismiss() {
        Dialog d = dialog;
        // Cleared before dismissing, so the onDismiss callback finds no match and leaves the field
        // alone.
        dialog = null;
        if (d != null && d.isShowing()) {
            try {
                d.dismiss();
            } catch (Exception e) {
                // 所属窗口已关闭
            }
        }
    }

    private static void show(Dialog d) {
        dialog = d;
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                // The identity check keeps a late dismissal of an older dialog from clearing the
                // newer one.
                if (dialog == di) {
                    dialog = null;
                }
            }
        });
        d.show();
    }
}

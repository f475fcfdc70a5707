/*
 * Builds the reader's top bar as a row of text items, each tagged with its command number, and
 * reports clicks and long presses on them to an OnEventListener. The back item sits on the left,
 * the progress text takes the spare width after it, and the other items sit on the right. The
 * more-menu is built lazily in showMoreMenu from the drop list commands followed by the viewer
 * commands. setDropList and setMoreCmds discard the built menu so that the next showMoreMenu
 * rebuilds it. menuhide and hide close that menu, optionally through an exit animation.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.os.android.ui.uicontrols.widget.PopMenu;

import java.util.Arrays;
import java.util.List;

/**
 * The reader's top bar. Each item carries a command number that goes to the OnEventListener:
 * 1 back, 2 download, 3 listen, 4 chapters, 10 bookmark, 31 go to a position, 5 the more-menu. The more-menu
 * holds the commands of the current drop list (1 online book, 2 text, 3 html/chm/epub,
 * 4 pictures), then the viewer's more list (setMoreCmds), and its items are reported the same way.
 */
public class CaptionBar2 extends LinearLayout implements View.OnClickListener,
        View.OnLongClickListener {

    /**
     * Command numbers and texts are paired by position; the first entry, the back item, is laid
     * out apart from the rest in the constructor.
     */
    private static final int[] BAR_ITEMS = {1, 2, 3, 4, 10, 31, 5};
    private static final String[] BAR_TEXTS = {"返回", "下载", "听书", "目录", "书签", "跳转", "更多"};

    /** 更多菜单：命令及文字，按下拉列表类型 */
    private static final int[][] DROP_CMDS = {
            {6, 7, 8, 9},
            {6, 18, 19, 9},
            {18, 19, 9},
            {18, 19, 22}};
    /**
     * Each row must be as long as the DROP_CMDS row with the same index, since showMoreMenu pairs
     * them by position.
     */
    private static final String[][] DROP_TEXTS = {
            {"搜索", "书籍详情", "书籍评论", "添加到桌面"},
            {"搜索", "打开文件", "旋转屏幕", "添加到桌面"},
            {"打开文件", "旋转屏幕", "添加到桌面"},
            {"打开文件", "旋转屏幕", "漫画模式"}};

    /**
     * Bar items by command number; they are looked up here for setChildVisibility, the menu anchor
     * (5) and the listen check (3).
     */
    private final SparseArray<View> items = new SparseArray<View>();

    private final TextView percentView;

    private OnEventListener listener;

    /**
     * Starts at 2 (text), and setDropList only moves it within 1..4, so dropList - 1 always
     * indexes DROP_CMDS.
     */
    private int dropList = 2;

    /**
     * Null until first shown, and set back to null whenever its commands change.
     */
    private PopMenu moreMenu;

    // 更多菜单中跟在下拉列表后的阅读器命令及其文字
    private int[] moreCmds = new int[0];
    /**
     * Kept the same length as moreCmds; setMoreCmds fills both together.
     */
    private String[] moreTexts = new String[0];

    public CaptionBar2(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xF0202020);
        setMinimumHeight((int) (48 * density));
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The back item is added first, so child 0 is that item, and it is registered under its
        // command number.
        addView(createItem(BAR_ITEMS[0], BAR_TEXTS[0]));
        items.put(BAR_ITEMS[0], getChildAt(0));
        percentView = new TextView(context);
        percentView.setTextColor(0xFFBDBDBD);
        percentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        percentView.setSingleLine(true);
        percentView.setVisibility(View.GONE);
        // Weight 1 makes the progress text take the free width between the back item and the rest.
        addView(percentView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        View spacer = new View(context);
        // The tiny-weight spacer takes the free width when the progress text is gone, so the other
        // items still sit at the right edge.
        addView(spacer, new LayoutParams(0, 1, 0.01f));
        // Starts at 1 because the back item is already added.
        for (int i = 1; i < BAR_ITEMS.length; i++) {
            View item = createItem(BAR_ITEMS[i], BAR_TEXTS[i]);
            items.put(BAR_ITEMS[i], item);
            addView(item);
        }
    }

    private View createItem(int cmd, String text) {
        float density = getResources().getDisplayMetrics().density;
        TextView tv = new TextView(getContext());
        tv.setText(text);
        // The tag carries the command number that onClick and onLongClick report.
        tv.setTag(cmd);
        tv.setTextColor(0xFFFFFFFF);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding((int) (8 * density), (int) (12 * density), (int) (8 * density),
                (int) (12 * density));
        tv.setOnClickListener(this);
        tv.setOnLongClickListener(this);
        return tv;
    }

    public void setOnEventListener(OnEventListener listener) {
        this.listener = listener;
    }

    /**
     * Shows or hides the bar item with command number which; unknown numbers are ignored.
     */
    public void setChildVisibility(int which, int visibility) {
        View v = items.get(which);
        if (v != null) {
            v.setVisibility(visibility);
        }
    }

    /**
     * Shows the reading progress text, or hides it for null or "".
     */
    public void setPrcent(String percent) {
        if (percent == null || percent.length() == 0) {
            percentView.setText("");
            percentView.setVisibility(View.GONE);
        } else {
            percentView.setText(percent);
            percentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses the commands of the more-menu: 1 online book, 2 text, 3 html/chm/epub, 4 pictures.
     */
    public void setDropList(int type) {
        // Out-of-range types and the current type change nothing, so the built menu is kept.
        if (type >= 1 && type <= DROP_CMDS.length && type != dropList) {
            dropList = type;
            moreMenu = null;
        }
    }

    /**
     * Sets the viewer commands (with their text ids) that follow the drop list in the more-menu;
     * they are reported as the drop list's are.
     */
    public void setMoreCmds(List<Integer> cmds, List<Integer> texts) {
        // texts must hold at least as many ids as cmds has entries; each id is resolved to its
        // string now.
        moreCmds = new int[cmds.size()];
        moreTexts = new String[cmds.size()];
        for (int i = 0; i < moreCmds.length; i++) {
            moreCmds[i] = cmds.get(i);
            moreTexts[i] = getResources().getString(texts.get(i));
        }
        moreMenu = null;
    }

    public void showMoreMenu() {
        if (moreMenu == null) {
            int[] drop = DROP_CMDS[dropList - 1];
            // Drop commands come first, then the viewer's; for example, drop list 2 with viewer
            // commands {40} gives {6, 18, 19, 9, 40}.
            final int[] cmds = Arrays.copyOf(drop, drop.length + moreCmds.length);
            System.arraycopy(moreCmds, 0, cmds, drop.length, moreCmds.length);
            // copyOf pads the text array with nulls to the full length, and the viewer texts then
            // fill the tail.
            String[] texts = Arrays.copyOf(DROP_TEXTS[dropList - 1], cmds.length);
            System.arraycopy(moreTexts, 0, texts, drop.length, moreTexts.length);
            moreMenu = new PopMenu(getContext());
            moreMenu.setScaleWidth(3f);
            moreMenu.setItems(texts, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (listener != null) {
                        // Menu items are reported with the more item as the view; which picks the
                        // command from cmds, the array this menu was built with.
                        listener.onClickItem(items.get(5), cmds[which]);
                    }
                }
            });
        }
        View anchor = items.get(5);
        // When the more item is hidden or missing, the menu drops down from the whole bar instead.
        moreMenu.showAsDropDown(anchor != null && anchor.getVisibility() == VISIBLE ? anchor : this);
    }

    /**
     * Closes the more-menu, if open, with the given exit animation.
     */
    public void menuhide(int animRes) {
        // Held in a final local so that the end of the animation dismisses this menu even if
        // moreMenu is replaced in the meantime.
        final PopMenu menu = moreMenu;
        if (menu != null && menu.isShowing()) {
            View content = menu.getWindow() != null ? menu.getWindow().getDecorView() : null;
            // With no window or an animRes of 0, the menu is dismissed at once.
            if (content != null && animRes != 0) {
                Animation anim = AnimationUtils.loadAnimation(getContext(), animRes);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        menu.dismiss();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                // The animation runs on the menu window's decor view, and dismissal waits for it
                // to end.
                content.startAnimation(anim);
            } else {
                menu.dismiss();
            }
        }
    }

    /**
     * True while the listen item (3) is on screen, so it can be seen and used.
     */
    public boolean getListenIsVisible() {
        // isShown is also false when the bar or any ancestor is hidden or not attached.
        return items.get(3).isShown();
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        // The menu is closed without animation before the bar goes.
        menuhide(0);
        setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Only views tagged with an Integer, which are the bar items, are reported.
        if (listener != null && v.getTag() instanceof Integer) {
            listener.onClickItem(v, (Integer) v.getTag());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // The listener's result decides whether the long press is consumed; with no listener it is
        // not consumed.
        return listener != null && v.getTag() instanceof Integer
                && listener.onLongPressItem(v, (Integer) v.getTag());
    }
}

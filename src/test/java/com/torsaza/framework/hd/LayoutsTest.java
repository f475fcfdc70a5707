/*
 * Inflates every file in the layout resource folder under Robolectric and checks, per layout, that
 * the listed ids resolve to views of the expected classes. The static block fills USES through
 * uses(), mapping each layout name to a flat array of id and expectation pairs. The single test
 * requires exactly one entry per file and inflates each layout, putting merge layouts into a
 * LinearLayout host. It then looks up each id and checks the view's class or, for an InParent
 * expectation, its parent's class.
 */
package com.torsaza.framework.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torsaza.framework.os.android.ui.uicontrols.FileList;
import com.torsaza.framework.os.android.ui.uicontrols.IconToolbar;
import com.torsaza.framework.os.android.ui.uicontrols.WebImageView;
import com.torsaza.framework.os.android.ui.uicontrols.fragment.GuideSignView;
import com.torsaza.framework.os.android.ui.uicontrols.fragment.GuideViewNew;
import com.torsaza.framework.os.android.ui.uicontrols.widget.CustomWebView;
import com.torsaza.framework.os.android.ui.uicontrols.widget.ViewPager;
import com.torsaza.framework.os.android.ui.view.BookShelfGridView;
import com.torsaza.framework.os.android.ui.view.BookShelfListView;
import com.torsaza.framework.os.android.ui.view.DragTopLayout;
import com.torsaza.framework.os.android.ui.view.DropDownListView;
import com.torsaza.framework.os.android.ui.view.ProgressWheel;
import com.torsaza.framework.os.android.ui.view.RoundImageViewByXfermode;
import com.torsaza.framework.os.android.ui.view.SwitchView;
import com.torsaza.framework.os.android.ui.view.Titlebar;
import com.torsaza.framework.os.android.ui.view.VoiceSpeedSeekBar;

import kj.fiction.bq.widget.RefreshLayout;
import kj.fiction.bq.widget.SelectorView;
import kj.fiction.bq.widget.refresh.ScrollRefreshRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Every layout in src/main/res/layout inflates, and holds each view its users look up
 * (findViewById casts, ButterKnife bindings), of the type they cast it to.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /** Root marks a check of the inflated root itself (layouts whose root the caller casts). */
    private static final int ROOT = 0;

    /** In place of a type: the view's parent must be of this type (its LayoutParams are cast). */
    private static final class InParent {
        /**
         * Checked with isInstance, so a subclass of this type also passes.
         */
        final Class<?> type;

        InParent(Class<?> type) {
            this.type = type;
        }
    }

    /**
     * Keyed by layout file name without .xml; a repeated name replaces the earlier entry and so
     * counts only once in the size check.
     */
    private static final Map<String, Object[]> USES = new LinkedHashMap<>();

    /**
     * Pairs alternate: even indexes hold an int id or ROOT, and odd ones hold a Class or an
     * InParent. An odd-length array makes the test index past its end.
     */
    private static void uses(String layout, Object... idTypePairs) {
        // A call with no pairs still registers the layout, which then only has to inflate.
        USES.put(layout, idTypePairs);
    }

    static {
        // com.torsaza.framework.hd screens and controls
        uses("activity_home_2", R.id.txt_toolbar, IconToolbar.class, R.id.view_flipper, ViewPager.class,
                R.id.img_night_model, ImageView.class);
        // findViewById searches the whole inflated tree, so these ids may sit at any depth under
        // the root.
        uses("activity_main_shelf", R.id.ll_shelfview, LinearLayout.class, R.id.titleBar, Titlebar.class,
                R.id.commend_title_layout, RelativeLayout.class, R.id.commend_title_txt, TextView.class,
                R.id.guide_layout, GuideViewNew.class, R.id.guide_sign_layout, GuideSignView.class,
                R.id.drag_layout, DragTopLayout.class, R.id.v_back, View.class,
                R.id.llyt_empty_bookshelf, LinearLayout.class, R.id.btn_add_more_book, Button.class,
                R.id.list_bookshelf, BookShelfListView.class, R.id.grid_bookshelf, BookShelfGridView.class);
        // Each entry lists only the views its users look up; other views in the layout are not
        // checked.
        uses("activity_open_file", R.id.tip, TextView.class, R.id.file_list, FileList.class);
        uses("activity_web_booklist", R.id.title, TextView.class, R.id.panel, ViewGroup.class,
                R.id.right_panel, ViewGroup.class, R.id.back, View.class, R.id.img_night_model, ImageView.class,
                R.id.switch_layout, RelativeLayout.class, R.id.switch_view, SwitchView.class);
        uses("activity_web_pay", R.id.pay_webview, WebView.class);
        uses("chapter_page_new", R.id.tv_chapters, TextView.class, R.id.lv_chapter_list, PullToRefreshListView.class,
                R.id.drop_down_list_view, DropDownListView.class);
        uses("chapter_page_new_item", R.id.tv_chapter_name, TextView.class, R.id.tv_chapter_state, TextView.class,
                R.id.layout, LinearLayout.class);
        // No pairs: the layout counts toward the size check and must inflate, but no view inside
        // it is looked up.
        uses("ctr_change_pay_mode_dialog");
        uses("ctrl_book_list", R.id.bl_list, PullToRefreshListView.class, R.id.topPro, ProgressBar.class,
                R.id.bottomPro, ProgressBar.class, R.id.bl_container, FrameLayout.class);
        uses("ctrl_bookmark_list_item", R.id.title, TextView.class, R.id.percent, TextView.class,
                R.id.detail, TextView.class);
        uses("ctrl_bookshelf_cloud_foot_item", R.id.iv_add_bg, ImageView.class);
        uses("ctrl_bookshelf_grid_foot_item_v5");
        uses("ctrl_bookshelf_grid_foot_item_v5_large");
        uses("ctrl_bookshelf_grid_item_v5_xlarge", R.id.rlAdvert, RelativeLayout.class, R.id.img, WebImageView.class,
                R.id.text, TextView.class, R.id.btn_update, ImageView.class, R.id.progressbar, ProgressBar.class,
                R.id.newState, ImageView.class, R.id.tv_status, TextView.class, R.id.tv_book_type, TextView.class,
                R.id.seleter, CheckBox.class);
        uses("ctrl_bookshelf_guide_item", R.id.ibtn_close, ImageButton.class, R.id.tv_scroll, TextView.class,
                R.id.llyt_guideLayout, LinearLayout.class, R.id.tv_ad_title, TextView.class,
                R.id.tv_ad_desc, TextView.class, R.id.iv_ad_content, ImageView.class);
        uses("ctrl_bookshelf_list_item_header_view_v5", R.id.rlAdvert, RelativeLayout.class, R.id.tv_title, TextView.class,
                R.id.tv_desc, TextView.class, R.id.advert_view, RoundImageViewByXfermode.class,
                R.id.progressbar_head, ProgressBar.class);
        // R.id.img appears twice: once for its own class, and once through InParent, so that its
        // parent must be a RelativeLayout.
        uses("ctrl_bookshelf_list_item_v5", R.id.img, WebImageView.class, R.id.tv_title, TextView.class,
                R.id.tv_desc, TextView.class, R.id.tv_status, TextView.class, R.id.tv_update_type, TextView.class,
                R.id.progressbar, ProgressBar.class, R.id.tv_book_type, TextView.class, R.id.seleter, CheckBox.class,
                R.id.book_cover, ImageView.class, R.id.img, new InParent(RelativeLayout.class));
        // BookList's row strategies: a cover that gets a coverUrl must be a WebImageView.
        uses("ctrl_chapter_list_item", R.id.cover, WebImageView.class, R.id.bookmark, View.class,
                R.id.title, TextView.class, R.id.demo, TextView.class);
        uses("ctrl_dlg_list_item", R.id.cover, WebImageView.class, R.id.bookmark, ImageView.class,
                R.id.title, TextView.class);
        uses("ctrl_download_list_item", R.id.cover, WebImageView.class, R.id.title, TextView.class,
                R.id.detail, TextView.class, R.id.demo, TextView.class, R.id.progress, ProgressBar.class);
        uses("ctrl_file_list_item", R.id.cover, WebImageView.class, R.id.bookmark, View.class,
                R.id.title, TextView.class, R.id.detail, TextView.class, R.id.demo, TextView.class,
                R.id.detail_panel, View.class);
        // ROOT checks the inflated root itself; resource ids are never 0, so the marker cannot
        // clash with a real id.
        uses("ctrl_file_list_item_context_menu", ROOT, ViewGroup.class, R.id.btn_rename, Button.class,
                R.id.btn_delete, Button.class);
        uses("ctrl_new_chapter_list_item", R.id.title, TextView.class, R.id.demo, TextView.class);
        uses("ctrl_search_book_list_item", R.id.cover, WebImageView.class, R.id.title, TextView.class,
                R.id.detail, TextView.class, R.id.demo, TextView.class);
        // Here cover need only be an ImageView, while the rows above want a WebImageView for the
        // same id; each layout is checked only against its own entry.
        uses("ctrl_software_list_item", R.id.cover, ImageView.class, R.id.title, TextView.class,
                R.id.detail, TextView.class, R.id.demo, TextView.class);
        uses("ctrl_tree_list_item", R.id.space, View.class, R.id.cover, ImageView.class, R.id.title, TextView.class);
        // Class checks accept subclasses, so the XML may use any subclass of SwipeRefreshLayout or
        // CustomWebView at these ids.
        uses("ctrl_wap_view", R.id.rlyt_user, RelativeLayout.class, R.id.userEditLayout, LinearLayout.class,
                R.id.divider, View.class, R.id.swipeLayout, SwipeRefreshLayout.class, R.id.wap_view, CustomWebView.class,
                R.id.progress_wheel, ProgressWheel.class, R.id.tv_edit_user, View.class, R.id.wap_panel, FrameLayout.class);
        uses("ctrl_webview_progressbar", R.id.progress_horizontal, ProgressBar.class);
        uses("dialog_more_book", R.id.tvLimitFree, TextView.class, R.id.tvGoBookStore, TextView.class,
                R.id.tvLocalBook, TextView.class, R.id.tvSearchBook, TextView.class);
        uses("dlg_entire_book_download");
        // Not a merge layout, so the root checked here is the layout's own top element, which must
        // be a TextView.
        uses("dlg_info_view", ROOT, TextView.class);
        // banner_view is checked twice, for its own class and for a RelativeLayout parent; the two
        // checks are independent.
        uses("dlg_quit_advert", R.id.rlyt_root, LinearLayout.class, R.id.banner_view, ImageView.class,
                R.id.banner_view, new InParent(RelativeLayout.class),
                R.id.btn_confirm, Button.class, R.id.btn_cancel, Button.class);
        uses("dlg_read_set", R.id.voice_group, RadioGroup.class, R.id.rb_voice_online, RadioButton.class,
                R.id.rb_voice_woman, RadioButton.class, R.id.rb_voice_boy, RadioButton.class,
                R.id.cb_timer_15, CheckBox.class, R.id.cb_timer_30, CheckBox.class, R.id.cb_timer_60, CheckBox.class,
                R.id.cb_timer_90, CheckBox.class, R.id.woman_progress, ImageView.class, R.id.boy_progress, ImageView.class,
                R.id.read_speed_seekbar, VoiceSpeedSeekBar.class, R.id.quit_reading, TextView.class);
        uses("dlg_text_entry", R.id.text_entry, EditText.class, R.id.tv_tilte, TextView.class);
        // zsjh.advertising.system
        uses("gdt_item_banner", zsjh.advertising.system.R.id.gdt_banner_logo, ImageView.class,
                zsjh.advertising.system.R.id.gdt_banner_title, TextView.class,
                zsjh.advertising.system.R.id.gdt_banner_intro, TextView.class);
        // kj.fiction.bq screens (ButterKnife bindings and findViewById)
        uses("activity_billboard", kj.fiction.bq.R.id.billboard_rl_refresh, RefreshLayout.class,
                kj.fiction.bq.R.id.billboard_elv_boy, ExpandableListView.class,
                kj.fiction.bq.R.id.billboard_elv_girl, ExpandableListView.class);
        // A missing id fails with a message naming the layout and the id's entry name, for example
        // "activity_book_detail / book_detail_tv_title missing".
        uses("activity_book_detail", kj.fiction.bq.R.id.refresh_layout, RefreshLayout.class,
                kj.fiction.bq.R.id.book_detail_iv_cover, ImageView.class,
                kj.fiction.bq.R.id.book_detail_tv_title, TextView.class,
                kj.fiction.bq.R.id.book_detail_tv_author, TextView.class,
                kj.fiction.bq.R.id.book_detail_tv_type, TextView.class,
                kj.fiction.bq.R.id.book_detail_tv_word_count, TextView.class,
                kj.fiction.bq.R.id.book_detail_tv_lately_update, TextView.class,
                kj.fiction.bq.R.id.book_list_tv_chase, TextView.class,
                kj.fiction.bq.R.id.book_detail_tv_read, TextView.class,
                kj.fiction.bq.R.id.book_detail_tv_follower_count, TextView.class,
                kj.fiction.bq.R.id.book_detail_tv_retention, TextView.class,
                kj.fiction.bq.R.id.book_detail_tv_day_word_count, TextView.class,
                kj.fiction.bq.R.id.book_detail_tv_brief, TextView.class,
                kj.fiction.bq.R.id.book_detail_ll_hot_comment, LinearLayout.class,
                kj.fiction.bq.R.id.book_detail_rv_hot_comment, RecyclerView.class,
                kj.fiction.bq.R.id.book_detial_read_ll, LinearLayout.class);
        uses("activity_book_discussion", kj.fiction.bq.R.id.book_discussion_sv_selector, SelectorView.class,
                kj.fiction.bq.R.id.book_discussion_rv_content, RecyclerView.class);
        uses("activity_book_list", kj.fiction.bq.R.id.book_list_rv_tag_horizon, RecyclerView.class,
                kj.fiction.bq.R.id.book_list_cb_filter, CheckBox.class,
                kj.fiction.bq.R.id.book_list_rv_tag_filter, RecyclerView.class,
                kj.fiction.bq.R.id.tab_ll_tabs, LinearLayout.class, kj.fiction.bq.R.id.tab_fl_content, FrameLayout.class);
        uses("activity_book_list_detail", kj.fiction.bq.R.id.refresh_layout, RefreshLayout.class,
                kj.fiction.bq.R.id.refresh_rv_content, RecyclerView.class);
        // ViewGroup accepts any container class at this id, whether frame, linear or relative.
        uses("activity_book_sort_list", kj.fiction.bq.R.id.book_sort_list_fl_content, ViewGroup.class);
        // main_tv_billboard and main_tv_book_list only need to be Views, so any view class passes
        // for them.
        uses("activity_main", kj.fiction.bq.R.id.main_tv_billboard, View.class, kj.fiction.bq.R.id.main_tv_book_list, View.class,
                kj.fiction.bq.R.id.tab_ll_tabs, LinearLayout.class, kj.fiction.bq.R.id.tab_fl_content, FrameLayout.class);
        uses("dialog_sex_choose", kj.fiction.bq.R.id.choose_iv_close, ImageView.class,
                kj.fiction.bq.R.id.choose_btn_boy, Button.class, kj.fiction.bq.R.id.choose_btn_girl, Button.class);
        uses("fragment_bill_book", kj.fiction.bq.R.id.refresh_layout, RefreshLayout.class,
                kj.fiction.bq.R.id.refresh_rv_content, RecyclerView.class);
        uses("fragment_book_list", kj.fiction.bq.R.id.refresh_layout, RefreshLayout.class,
                kj.fiction.bq.R.id.refresh_rv_content, RecyclerView.class);
        // The shelf list must be the ScrollRefreshRecyclerView compound view. Its inner
        // SwipeRefreshLayout and RecyclerView are built in code without ids, so nothing inside it
        // is looked up.
        uses("fragment_book_shelf", kj.fiction.bq.R.id.book_shelf_tv_notice, TextView.class,
                kj.fiction.bq.R.id.book_shelf_rv_content, ScrollRefreshRecyclerView.class);
        uses("fragment_book_sort", kj.fiction.bq.R.id.book_sort_rv, RecyclerView.class);
    }

    /**
     * Stops at the first failing layout or view. listFiles returns files in no guaranteed order,
     * so which failure appears first may vary.
     */
    @Test
    public void everyLayoutInflatesWithTheViewsItsUsersLookUpAsTheirTypes() throws Exception {
        // setup() takes the Activity through its create-to-resume lifecycle, so layouts inflate
        // with a real Activity context and its theme.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The path is relative to the working directory, so the test must run from the module
        // folder. listFiles returns null when the folder is missing, which the next assert
        // reports.
        File[] files = new File("src/main/res/layout").listFiles();
        assertNotNull(files);
        // Equal counts, together with every file finding its entry below, mean no entry is left
        // without a file; for example, 40 files and 41 entries fail here.
        assertEquals("layouts without an entry here", files.length, USES.size());
        for (File file : files) {
            // For example, "dlg_info_view.xml" gives "dlg_info_view", the key used in USES.
            String name = file.getName().replace(".xml", "");
            Object[] pairs = USES.get(name);
            assertNotNull(name + " has no entry", pairs);
            // getIdentifier returns 0 when the app package has no layout of that name.
            int layoutId = activity.getResources().getIdentifier(name, "layout", activity.getPackageName());
            assertNotEquals(name, 0, layoutId);
            // Any "<merge" in the text, even inside an XML comment, sends the file down the merge
            // path.
            boolean merge = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("<merge");
            View root;
            try {
                if (merge) {
                    // The hosts of the merge layouts (BookList, WapView, ReadingSetBar, ...) are frames or rows.
                    ViewGroup host = new LinearLayout(activity);
                    inflater.inflate(layoutId, host, true);
                    root = host;
                } else {
                    // The FrameLayout only lets the inflater build LayoutParams from the XML
                    // attributes; false leaves the view detached, so inflate returns the layout's
                    // own top view.
                    root = inflater.inflate(layoutId, new FrameLayout(activity), false);
                }
            } catch (RuntimeException e) {
                // Turns any runtime failure, such as an InflateException for a custom view class
                // that cannot be built, into an assertion naming the layout.
                throw new AssertionError(name + " does not inflate: " + e, e);
            }
            // Steps two at a time, one id and its expectation per step.
            for (int i = 0; i < pairs.length; i += 2) {
                int id = (Integer) pairs[i];
                // For ROOT, the view under test is the root; otherwise a null result means the id
                // is absent from this tree.
                View v = id == ROOT ? root : root.findViewById(id);
                // getResourceEntryName turns the numeric id back into its name for the failure
                // messages.
                String what = name + " / " + (id == ROOT ? "root" : activity.getResources().getResourceEntryName(id));
                assertNotNull(what + " missing", v);
                Class<?> type;
                // With InParent, the class check moves to the parent; the view itself must exist,
                // but this pair does not check its own class. A view directly under a merge host
                // has the LinearLayout host as its parent.
                if (pairs[i + 1] instanceof InParent) {
                    type = ((InParent) pairs[i + 1]).type;
                    v = (View) v.getParent();
                    what += " parent";
                } else {
                    type = (Class<?>) pairs[i + 1];
                }
                // isInstance accepts subclasses, so an EditText passes a TextView check; the
                // message names the actual class found.
                assertTrue(what + " is " + v.getClass().getName() + ", not " + type.getName(), type.isInstance(v));
            }
        }
    }
}

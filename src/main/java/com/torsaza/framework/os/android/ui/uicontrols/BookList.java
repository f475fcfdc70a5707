/*
 * Shows a list of ListItem rows inside a FrameLayout that inflates a layout holding a
 * pull-to-refresh list, with refresh turned off, and two progress bars. Callers load data through
 * add or initDataModel, then call fill with one of the style constants. fill picks a layout
 * strategy, which attaches BookShelfAdapter to the inner ListView and supplies each row's layout
 * id and data binding. The adapter consults that strategy on every getView, so a strategy must be
 * in place before rows are drawn, and clearAll drops it again. Optional helpers stretch the list
 * to its full content height and report scroll direction and reaching the top or bottom to a
 * ScrollViewListener.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.method.SingleLineTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.listener.ScrollViewListener;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.util.StringUtil;

import java.lang.reflect.Field;

public class BookList extends FrameLayout {

    /**
     * Style codes passed to fill, each selecting one row strategy in BookShelfAdapter.fill; the
     * values are not contiguous, and any code outside the switch leaves the current strategy in
     * place.
     */
    public static final int FileExplorerSytle = 2;
    public static final int ProgressSytle = 3;
    public static final int SoftwareSytle = 4;
    public static final int ChapterSytle = 5;
    public static final int AlterDlgSingleSytle = 6;

    /**
     * BookStoreSytle has a case in fill but assigns no strategy, so the one set by the previous
     * fill call, or none, stays in use.
     */
    public static final int BookStoreSytle = 7;
    public static final int SearchBookSytle = 13;
    public static final int BookmarkSytle = 14;
    public static final int NewChapterSytle = 15;

    /**
     * When true, fill also calls setListViewHeightBasedOnChildren so the list reports its full
     * content height, for hosting inside an outer scrolling container.
     */
    private boolean supportScrollView = false;

    private PullToRefreshListView listView;

    /**
     * Created lazily by add or initDataModel; until then the data accessors return null or 0, and
     * fill does nothing.
     */
    private BookShelfAdapter adapter;

    private ProgressBar topPro;

    private ProgressBar bottomPro;

    private int lastTopItem = -1;

    private int lastBottomItem = -1;

    private boolean scrollFlag = false;// 标记是否滑动
    /**
     * Starts at 0 and is only rewritten in onScroll when the first visible row differs from it
     * during a touch scroll.
     */
    private int lastVisibleItemPosition = 0;// 标记上次滑动位置

    public BookList(Context context) {
        this(context, null);
    }

    public BookList(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initUI(context, attrs);
    }

    /**
     * Inflates the control's layout into itself and caches the inner list and both progress bars,
     * so the inflated layout must provide bl_list, topPro and bottomPro.
     */
    private void initUI(Context context, AttributeSet attrs) {
        ((LayoutInflater) this.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ctrl_book_list,
                this, true);

        listView = (PullToRefreshListView) this.findViewById(R.id.bl_list);
        listView.setVerticalFadingEdgeEnabled(false);

        topPro = (ProgressBar) this.findViewById(R.id.topPro);
        bottomPro = (ProgressBar) this.findViewById(R.id.bottomPro);

        // Pull-to-refresh is turned off here, so the wrapper acts as a plain list unless a caller
        // re-enables a mode through getListView.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);

        // Reaches into AbsListView's private fast-scroller field and its thumb drawable field by
        // reflection and swaps in the app's own handle drawable. Both field names belong to the
        // framework, so on builds where they differ, or where no fast scroller exists yet, an
        // exception or error is thrown and swallowed, and the list keeps its default thumb.
        try {
            Field fastScrollerField = AbsListView.class.getDeclaredField("mFastScroller");
            fastScrollerField.setAccessible(true);
            Object mFastScroller = fastScrollerField.get(listView);
            Field thumbDrawableField = fastScrollerField.getType().getDeclaredField("mThumbDrawable");
            thumbDrawableField.setAccessible(true);
            Drawable mThumbDrawable = (Drawable) thumbDrawableField.get(mFastScroller);
            thumbDrawableField.set(mFastScroller, getResources().getDrawable(R.drawable.scrollbar_handle_accelerated_anim2));
        } catch (Exception ignored) {
        } catch (Error ignored) {
        }
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE; the null check covers a
     * layout without the bar.
     */
    public void setTopProVisible(int visible) {
        if (topPro != null) {
            topPro.setVisibility(visible);
        }
    }

    public void setBottomProVisible(int visible) {
        if (bottomPro != null) {
            bottomPro.setVisibility(visible);
        }
    }

    public PullToRefreshListView getListView() {
        return listView;
    }

    public void enableSupportScrollView(boolean enabled) {
        this.supportScrollView = enabled;
    }

    /**
     * setSelection scrolls to the adapter position; getChildAt then counts from the first attached
     * row view, so focus goes to the row at that offset among those currently laid out, and
     * nothing is focused when fewer rows are attached. Negative indexes are ignored.
     */
    public void setSelectionItem(int itemIndex) {
        if (itemIndex >= 0 && listView != null) {
            ((ListView) listView.getRefreshableView())
                    .setSelection(itemIndex);
            View focusItem = ((ListView) listView.getRefreshableView())
                    .getChildAt(itemIndex);
            if (focusItem != null) {
                focusItem.requestFocus();
            }
        }
    }

    /**
     * Reports the adapter position of the topmost visible row, or 0 when there is no list, so it
     * can be saved and later passed back to setSelectionItem.
     */
    public int getSelectionItem() {
        return listView != null ? ((ListView) listView.getRefreshableView())
                .getFirstVisiblePosition() : 0;
    }

    /**
     * Appends the view as the last child of bl_container, full width and content height; as a
     * FrameLayout child it is drawn over the list rather than inside it.
     */
    public void addToListView(View view) {
        ViewGroup vg = (ViewGroup) this.findViewById(R.id.bl_container);
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        vg.addView(view, vg.getChildCount(), fl);
    }

    /**
     * Pads the bottom of the list with a transparent, non-clickable footer of the given pixel
     * height; footer dividers are turned off so no divider line is drawn above the blank space.
     */
    public void addFooterSpace(int height) {
        if (listView != null) {
            TextView txt = new TextView(this.getContext());
            txt.setBackgroundColor(Color.TRANSPARENT);
            txt.setHeight(height);
            txt.setClickable(false);
            ((ListView) listView.getRefreshableView()).addFooterView(txt);
            ((ListView) listView.getRefreshableView())
                    .setFooterDividersEnabled(false);
        }
    }

    /**
     * Returns the same bl_container that addToListView appends to.
     */
    public ViewGroup getADHostContainer() {
        return (ViewGroup) this.findViewById(R.id.bl_container);
    }

    /**
     * Loads the layout-animation resource and runs it on the pull-to-refresh wrapper, animating
     * its children as they are laid out.
     */
    public void startLayoutAnimation(int resId) {
        LayoutAnimationController lac = AnimationUtils.loadLayoutAnimation(
                this.getContext(), resId);
        listView.setLayoutAnimation(lac);
        listView.startLayoutAnimation();
    }

    /**
     * Disabling turbo makes the adapter inflate a fresh row on every getView instead of reusing
     * convertView, which also discards any ViewHolder cached in the old row's tag.
     */
    public void disableTurbo(boolean disabled) {
        if (adapter != null) {
            adapter.enableTurbo = !disabled;
        }
    }

    public void clearAll() {
        clearAll(false);
    }

    /**
     * Empties the data model and drops the row strategy, so fill must be called again before new
     * rows can be drawn.
     */
    public void clearAll(boolean clearComment) {
        if (adapter != null) {
            adapter.clearAll(clearComment);
        }
    }

    /**
     * Returns null for an index outside 0 to size-1 instead of throwing; it reads the adapter
     * directly, so add or initDataModel must have run first.
     */
    public ListItem getListItem(int index) {
        return (index >= 0 && index < adapter.dataModel.size()) ? adapter.dataModel
                .get(index)
                : null;
    }

    public int getListItemCount() {
        return adapter != null ? adapter.dataModel.size() : 0;
    }

    public ListDataModel getDataModel() {
        return adapter != null ? adapter.dataModel : null;
    }

    /**
     * Replaces the item in place and refreshes the list; a negative or too-large index, or a null
     * item, is ignored without any change.
     */
    public void updateListItem(int index, ListItem item) {
        if (index >= 0 && index < adapter.dataModel.size() && item != null) {
            adapter.dataModel.set(index, item);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Appends without notifying the list; call fill or invalidateDataSet afterwards for the new
     * row to appear.
     */
    public void add(ListItem item) {
        if (adapter == null) {
            adapter = new BookShelfAdapter();
        }
        adapter.dataModel.add(item);
    }

    /**
     * Chooses the row strategy for the style and binds the adapter to the inner ListView; with
     * supportScrollView on, it then measures all rows to fix the list height.
     */
    public void fill(int style) {
        if (adapter != null) {
            adapter.fill((ListView) listView.getRefreshableView(), style);
            if (supportScrollView) {
                setListViewHeightBasedOnChildren();
            }
        }
    }

    /**
     * The adapter keeps the given model object itself, so later changes the caller makes to it
     * show up after the next data-set notification.
     */
    public void initDataModel(ListDataModel dataModel) {
        if (adapter == null) {
            adapter = new BookShelfAdapter();
        }

        adapter.initDataModel(dataModel);
    }

    /**
     * Sends an invalidation and then a change notice, so observers receive both.
     */
    public void invalidateDataSet() {
        if (adapter != null) {
            adapter.notifyDataSetInvalidated();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Adapter that holds the items and delegates both row inflation and data binding to the
     * current strategy, so a strategy must be set before the list asks for views.
     */
    public class BookShelfAdapter extends BaseAdapter {

        ListDataModel dataModel = new ListDataModel();

        boolean enableTurbo = true;

        /**
         * Set by fill and cleared by clearAll; getView dereferences it without a null check.
         */
        IListViewLayoutStrategy stratery;

        LayoutInflater inflater = (LayoutInflater) BookList.this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return dataModel != null ? dataModel.size() : 0;
        }

        @Override
        public Object getItem(int index) {
            // Returns the position itself as a boxed Integer, not the ListItem; callers wanting
            // the item use getListItem.
            return index;
        }

        @Override
        public long getItemId(int id) {
            return id;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            if (dataModel != null) {
                ListItem book = dataModel.get(index);
                View convert = convertView;
                if (convert == null || !enableTurbo) {
                    convert = inflater.inflate(
                            stratery.getItemLayoutId(index), null);
                }
                stratery.setItemData(book, convert, index);
                return convert;
            }

            return convertView;
        }

        public void clearAll(boolean clearComment) {
            if (dataModel != null) {
                dataModel.clear();
            }
            stratery = null;
            notifyDataSetChanged();
        }

        /**
         * Swaps in the caller's model and refreshes; a null model makes getCount return 0 and
         * getView hand back convertView unchanged.
         */
        public void initDataModel(ListDataModel dataModel) {
            this.dataModel = dataModel;
            notifyDataSetChanged();
        }

        public void add(ListItem item) {
            if (item != null && dataModel != null) {
                dataModel.add(item);
                notifyDataSetChanged();
            }
        }

        /**
         * Maps a style code to a new strategy instance and, if one is set, has it attach this
         * adapter to the control's inner ListView. For example, fill(list, ChapterSytle) installs
         * ChapterListViewLayoutStrategy with ctrl_chapter_list_item rows; an unknown code such as
         * 8 keeps the previous strategy and re-attaches it.
         */
        public void fill(ListView listView, int tag) {
            switch (tag) {
                case ProgressSytle:
                    stratery = new ProgressListViewLayoutStrategy();
                    break;
                case ChapterSytle:
                    stratery = new ChapterListViewLayoutStrategy();
                    break;
                case BookStoreSytle:
                    break;
                case FileExplorerSytle:
                    stratery = new FileListViewLayoutStrategy();
                    break;
                case SearchBookSytle:
                    stratery = new SearchBookListViewLayoutStrategy();
                    break;
                case SoftwareSytle:
                    stratery = new SoftwareListViewLayoutStrategy();
                    break;
                case AlterDlgSingleSytle:
                    stratery = new AlterDlgSingleListViewLayoutStrategy();
                    break;
                case BookmarkSytle:
                    stratery = new BookmarkListViewLayoutStrategy();
                    break;
                case NewChapterSytle:
                    stratery = new NewChapterListViewLayoutStrategy();
                    break;
            }

            if (stratery != null) {
                stratery.init((ListView) BookList.this.listView.getRefreshableView(), this);
            }
        }
    }

    /**
     * Contract each row style implements: init attaches the adapter to the list, getItemLayoutId
     * gives the layout to inflate per position, and setItemData binds one item onto an inflated
     * row.
     */
    public interface IListViewLayoutStrategy {
        void init(ListView listView, BookShelfAdapter adapter);

        void setItemData(ListItem item, View itemView, int index);

        int getItemLayoutId(int index);

        ListView getListView();
    }

    /**
     * Shared base that stores one layout id for every position and provides fill, which copies
     * ListItem fields into whichever ViewHolder views are non-null.
     */
    public abstract class ListViewLayoutStrategyBase implements
            IListViewLayoutStrategy {
        protected int layoutId;

        protected ListView listView;

        protected BookShelfAdapter adapter;

        /**
         * Caches a row's child views in the row's tag so recycled rows skip findViewById; each
         * strategy fills only the fields its layout has, leaving the rest null.
         */
        class ViewHolder {
            public ImageView cover;
            public View bookmark;
            public TextView title;
            public TextView detail;
            public TextView demo;
            public ProgressBar progress;
            public TextView percent;
        }

        protected ListViewLayoutStrategyBase(int layoutId) {
            this.layoutId = layoutId;
        }

        /**
         * Setting the adapter here is what actually connects BookShelfAdapter to the ListView;
         * before a strategy's init runs, the list shows no rows.
         */
        @Override
        public void init(ListView listView, BookShelfAdapter adapter) {
            this.listView = listView;
            this.adapter = adapter;
            this.listView.setAdapter(this.adapter);
        }

        @Override
        public void setItemData(ListItem item, View itemView, int index) {

        }

        @Override
        public int getItemLayoutId(int index) {
            return layoutId;
        }

        protected void setTitle(TextView title, ListItem item) {

        }

        @Override
        public ListView getListView() {
            return listView;
        }

        /**
         * Styled text fields such as spanTitle take precedence over their plain versions, and
         * absent views are skipped. A cover URL is loaded through WebImageView, which the cover
         * view must be, with a size argument of 160 on tablets and 320 otherwise; without a URL
         * the item's drawable is set directly, even when it is null.
         */
        protected final void fill(ViewHolder holder, ListItem item) {
            if (holder.cover != null) {
                if (item.coverUrl != null) {
                    ((WebImageView) holder.cover).setImageUrl(
                            item.coverUrl,
                            AndroidHardware.isTabletDevice(BookList.this.getContext()) ? 160
                                    : 320);
                } else {
                    holder.cover.setImageDrawable(item.cover);
                }
            }

            if (holder.bookmark != null) {
                // showBm controls the bookmark marker: GONE removes it from layout rather than
                // merely hiding it.
                holder.bookmark.setVisibility(item.showBm ? View.VISIBLE
                        : View.GONE);
            }
            if (holder.title != null) {
                if (item.spanTitle != null) {
                    holder.title.setText(item.spanTitle);
                } else {
                    holder.title.setText(item.title);
                }
            }
            if (holder.detail != null) {
                if (item.spanDetail != null) {
                    holder.detail.setText(item.spanDetail);
                } else {
                    holder.detail.setText(item.detail);
                }
            }
            if (holder.demo != null) {
                if (item.spanDemo != null) {
                    holder.demo.setText(item.spanDemo);
                } else {
                    holder.demo.setText(item.demo);
                }
            }
            if (holder.progress != null) {
                // item.percent is passed straight to ProgressBar.setProgress, so it is read
                // against the bar's configured maximum.
                holder.progress.setProgress(item.percent);
            }
        }
    }

    /**
     * Forwards every call to the wrapped strategy and degrades to no-ops, a 0 layout id and a null
     * list when it wraps null.
     */
    class ProxyStrategy implements IListViewLayoutStrategy {
        IListViewLayoutStrategy realImpl;

        public ProxyStrategy(IListViewLayoutStrategy realImpl) {
            this.realImpl = realImpl;
        }

        @Override
        public void init(ListView listView, BookShelfAdapter adapter) {
            if (realImpl != null) {
                realImpl.init(listView, adapter);
            }
        }

        @Override
        public void setItemData(ListItem item, View itemView, int index) {
            if (realImpl != null) {
                realImpl.setItemData(item, itemView, index);
            }
        }

        @Override
        public int getItemLayoutId(int index) {
            return realImpl != null ? realImpl.getItemLayoutId(index) : 0;
        }

        @Override
        public ListView getListView() {
            return realImpl != null ? realImpl.getListView() : null;
        }
    }

    /**
     * Download rows: cover, title, detail, demo and progress bar, all bound through the shared
     * fill.
     */
    private class ProgressListViewLayoutStrategy extends
            ListViewLayoutStrategyBase {
        public ProgressListViewLayoutStrategy() {
            super(R.layout.ctrl_download_list_item);
        }

        @Override
        public void setItemData(ListItem item, View itemView, int index) {
            ViewHolder holder = (ViewHolder) itemView.getTag();

            if (holder == null) {
                holder = new ViewHolder();
                holder.cover = (ImageView) itemView.findViewById(R.id.cover);
                holder.title = (TextView) itemView.findViewById(R.id.title);
                holder.detail = (TextView) itemView.findViewById(R.id.detail);
                holder.demo = (TextView) itemView.findViewById(R.id.demo);
                holder.progress = (ProgressBar) itemView.findViewById(R.id.progress);

                itemView.setTag(holder);
            }

            fill(holder, item);
        }
    }

    private class SoftwareListViewLayoutStrategy extends
            ListViewLayoutStrategyBase {
        public SoftwareListViewLayoutStrategy() {
            this(R.layout.ctrl_software_list_item);
        }

        public SoftwareListViewLayoutStrategy(int resId) {
            super(resId);
        }

        /**
         * Stores item.tag as the row's tag instead of a ViewHolder, so child views are looked up
         * on every bind. Only non-null fields are written, so a recycled row keeps the previous
         * item's text or image for any field the new item leaves null. The title is forced to a
         * single line.
         */
        @Override
        public void setItemData(ListItem item, View itemView, int index) {
            itemView.setTag(item.tag);
            if (item.cover != null) {
                ImageView imageView = (ImageView) itemView
                        .findViewById(R.id.cover);
                imageView.setImageDrawable(item.cover);
            }
            if (item.title != null) {
                TextView title = (TextView) itemView.findViewById(R.id.title);
                title.setTransformationMethod(SingleLineTransformationMethod
                        .getInstance());
                title.setText(item.title);
            }
            if (item.detail != null) {
                TextView detail = (TextView) itemView.findViewById(R.id.detail);
                detail.setText(item.detail);
            }
            if (item.demo != null) {
                TextView demo = (TextView) itemView.findViewById(R.id.demo);
                demo.setText(item.demo);
            }
        }
    }

    /**
     * Search result rows: cover, title, detail and demo, without bookmark or progress.
     */
    private class SearchBookListViewLayoutStrategy extends
            ListViewLayoutStrategyBase {
        public SearchBookListViewLayoutStrategy() {
            super(R.layout.ctrl_search_book_list_item);
        }

        @Override
        public void setItemData(ListItem item, View itemView, int index) {
            ViewHolder holder = (ViewHolder) itemView.getTag();

            if (holder == null) {
                holder = new ViewHolder();
                holder.cover = (ImageView) itemView.findViewById(R.id.cover);
                holder.title = (TextView) itemView.findViewById(R.id.title);
                holder.detail = (TextView) itemView.findViewById(R.id.detail);
                holder.demo = (TextView) itemView.findViewById(R.id.demo);

                itemView.setTag(holder);
            }

            fill(holder, item);
        }
    }

    private class ChapterListViewLayoutStrategy extends
            ListViewLayoutStrategyBase {
        public ChapterListViewLayoutStrategy() {
            super(R.layout.ctrl_chapter_list_item);
        }

        /**
         * After the shared fill, the cover is made INVISIBLE for bookmarked items so it keeps its
         * space while the bookmark marker shows; the layout must contain a cover view, since it is
         * used without a null check.
         */
        @Override
        public void setItemData(ListItem item, View itemView, int index) {
            ViewHolder holder = (ViewHolder) itemView.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.cover = (ImageView) itemView.findViewById(R.id.cover);
                holder.bookmark = itemView.findViewById(R.id.bookmark);
                holder.title = (TextView) itemView.findViewById(R.id.title);
                holder.demo = (TextView) itemView.findViewById(R.id.demo);
                itemView.setTag(holder);
            }
            fill(holder, item);

            holder.cover.setVisibility(item.showBm ? View.INVISIBLE
                    : View.VISIBLE);
        }
    }

    private class AlterDlgSingleListViewLayoutStrategy extends
            ListViewLayoutStrategyBase {

        public AlterDlgSingleListViewLayoutStrategy() {
            super(R.layout.ctrl_dlg_list_item);
        }

        /**
         * Clears the list background and sets the cache colour hint to 0, which is transparent, so
         * the rows blend with the dialog behind them while scrolling.
         */
        @Override
        public void init(ListView listView, BookShelfAdapter adapter) {
            super.init(listView, adapter);
            listView.setBackgroundDrawable(null);
            listView.setCacheColorHint(0);
        }

        @Override
        public void setItemData(ListItem item, View itemView, int index) {
            ViewHolder holder = (ViewHolder) itemView.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.cover = (ImageView) itemView.findViewById(R.id.cover);
                holder.bookmark = itemView.findViewById(R.id.bookmark);
                holder.title = (TextView) itemView.findViewById(R.id.title);
                itemView.setTag(holder);
            }
            fill(holder, item);

            // fill has just set the bookmark view to GONE when showBm is false, so it is made
            // visible again and reused as a checkbox whose image reflects showBm.
            holder.bookmark.setVisibility(View.VISIBLE);
            ((ImageView) holder.bookmark)
                    .setImageResource(item.showBm ? R.drawable.icon_checkbox_on
                            : R.drawable.icon_checkbox_off);
        }
    }

    private class FileListViewLayoutStrategy extends
            ListViewLayoutStrategyBase {
        public FileListViewLayoutStrategy() {
            super(R.layout.ctrl_file_list_item);
        }

        @Override
        public void setItemData(ListItem item, View itemView, int index) {
            ViewHolder holder = (ViewHolder) itemView.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.cover = (ImageView) itemView.findViewById(R.id.cover);
                holder.bookmark = itemView.findViewById(R.id.bookmark);
                holder.title = (TextView) itemView.findViewById(R.id.title);
                holder.detail = (TextView) itemView.findViewById(R.id.detail);
                holder.demo = (TextView) itemView.findViewById(R.id.demo);
                itemView.setTag(holder);
            }
            fill(holder, item);

            // The detail panel collapses only when both detail and demo are null; an empty string
            // still keeps it visible.
            if (item.detail == null && item.demo == null) {
                itemView.findViewById(R.id.detail_panel).setVisibility(View.GONE);
            } else {
                itemView.findViewById(R.id.detail_panel).setVisibility(View.VISIBLE);
            }
        }
    }

    private class BookmarkListViewLayoutStrategy extends
            ListViewLayoutStrategyBase {
        public BookmarkListViewLayoutStrategy() {
            super(R.layout.ctrl_bookmark_list_item);
        }

        /**
         * Binds plain text only, ignoring styled fields and images; the percent view shows
         * item.demo.
         */
        @Override
        public void setItemData(ListItem item, View itemView, int index) {
            ViewHolder holder = (ViewHolder) itemView.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.title = (TextView) itemView.findViewById(R.id.title);
                holder.percent = (TextView) itemView.findViewById(R.id.percent);
                holder.detail = (TextView) itemView.findViewById(R.id.detail);
                itemView.setTag(holder);
            }
            if (holder.title != null) {
                holder.title.setText(item.title);
            }
            if (holder.percent != null) {
                holder.percent.setText(item.demo);
            }
            if (holder.detail != null) {
                holder.detail.setText(item.detail);
            }
        }
    }

    private class NewChapterListViewLayoutStrategy extends
            ListViewLayoutStrategyBase {
        public NewChapterListViewLayoutStrategy() {
            super(R.layout.ctrl_new_chapter_list_item);
        }

        /**
         * A styled title or demo keeps whatever text colour it already had, while plain text gets
         * one of two fixed colours chosen by showBm. A plain demo that is null or empty is hidden
         * with GONE, and its colour is still set for the next item that reuses this row.
         */
        @Override
        public void setItemData(ListItem item, View itemView, int index) {
            ViewHolder holder = (ViewHolder) itemView.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.title = (TextView) itemView.findViewById(R.id.title);
                holder.demo = (TextView) itemView.findViewById(R.id.demo);
                itemView.setTag(holder);
            }
            if (holder.title != null) {
                if (item.spanTitle != null) {
                    holder.title.setText(item.spanTitle);
                } else {
                    holder.title.setText(item.title);
                    if (item.showBm) {
                        holder.title.setTextColor(0xFF56768F);
                    } else {
                        holder.title.setTextColor(0xFF999999);
                    }
                }
            }
            if (holder.demo != null) {
                if (item.spanDemo != null) {
                    holder.demo.setText(item.spanDemo);
                    holder.demo.setVisibility(View.VISIBLE);
                } else {
                    if (StringUtil.isEmpty(item.demo)) {
                        holder.demo.setVisibility(View.GONE);
                    } else {
                        holder.demo.setText(item.demo);
                        holder.demo.setVisibility(View.VISIBLE);
                    }
                    if (item.showBm) {
                        holder.demo.setTextColor(0xFF56768F);
                    } else {
                        holder.demo.setTextColor(0xFF999999);
                    }
                }
            }
        }
    }

    /**
     * Sums the measured height of every row plus the dividers between them and sets that as the
     * pull-to-refresh wrapper's height. For example, three rows of 40 px with a 2 px divider give
     * 120 + 2 * 2 = 124 px; an empty adapter gives 0. Each row is freshly inflated with a null
     * convertView.
     */
    public void setListViewHeightBasedOnChildren() {
        ListView mListView = (ListView) getListView().getRefreshableView();
        ListAdapter listAdapter = mListView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, listView);
            // measure(0, 0) passes UNSPECIFIED specs of size 0, so each row reports its natural
            // height without a width constraint.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (((ListView) listView.getRefreshableView()).getDividerHeight() * Math.max(0, listAdapter
                .getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Replaces any existing scroll listener on the inner ListView with one that forwards position
     * and direction events to the given listener.
     */
    public void setScrollEventListener(final ScrollViewListener scrollViewListener) {
        if (listView != null) {
            ((ListView) listView.getRefreshableView()).setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view,
                                                 int scrollState) {
                    // Edge checks run only once scrolling has stopped; when all rows fit on screen
                    // both checks match, and scrollCurrentPosition(0) fires twice.
                    switch (scrollState) {
                        // 当不滚动时
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            // 判断滚动到底部
                            if (((ListView) listView.getRefreshableView()).getLastVisiblePosition() == (((ListView) listView.getRefreshableView()).getCount() - 1)) {
                                if (scrollViewListener != null)
                                    scrollViewListener.scrollCurrentPosition(0);
                            }
                            // 判断滚动到顶部
                            if (((ListView) listView.getRefreshableView()).getFirstVisiblePosition() == 0) {
                                if (scrollViewListener != null)
                                    scrollViewListener.scrollCurrentPosition(0);
                            }
                            scrollFlag = false;
                            break;
                        // Only finger-driven scrolling enables direction reports; a fling clears
                        // the flag, so momentum scrolling reports no direction.
                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            scrollFlag = true;
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                            scrollFlag = false;
                            break;
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    // Compares the first visible position with the last one recorded: going from 3
                    // to 5 calls scrollButtomPosition and records 5, and going back to 4 calls
                    // scrollTopPosition. An unchanged position reports nothing.
                    if (scrollFlag) {// 判断滚动方向
                        if (firstVisibleItem > lastVisibleItemPosition) {
                            if (scrollViewListener != null)
                                scrollViewListener.scrollButtomPosition();
                            lastVisibleItemPosition = firstVisibleItem;
                        } else if (firstVisibleItem < lastVisibleItemPosition) {
                            if (scrollViewListener != null)
                                scrollViewListener.scrollTopPosition();
                            lastVisibleItemPosition = firstVisibleItem;
                        }
                    }
                }
            });
        }
    }
}

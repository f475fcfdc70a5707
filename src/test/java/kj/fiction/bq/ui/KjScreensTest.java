package kj.fiction.bq.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;

import io.reactivex.disposables.CompositeDisposable;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import kj.fiction.bq.App;
import kj.fiction.bq.R;
import kj.fiction.bq.model.bean.BookSortBean;
import kj.fiction.bq.model.bean.BookSubSortBean;
import kj.fiction.bq.model.bean.packages.BookSubSortPackage;
import kj.fiction.bq.ui.activity.BillboardActivity;
import kj.fiction.bq.ui.activity.BillboardActivity_ViewBinding;
import kj.fiction.bq.ui.activity.BookDetailActivity;
import kj.fiction.bq.ui.activity.BookDetailActivity_ViewBinding;
import kj.fiction.bq.ui.activity.BookDiscussionActivity;
import kj.fiction.bq.ui.activity.BookDiscussionActivity_ViewBinding;
import kj.fiction.bq.ui.activity.BookListActivity;
import kj.fiction.bq.ui.activity.BookListActivity_ViewBinding;
import kj.fiction.bq.ui.activity.BookListDetailActivity;
import kj.fiction.bq.ui.activity.BookListDetailActivity_ViewBinding;
import kj.fiction.bq.ui.activity.BookSortListActivity;
import kj.fiction.bq.ui.dialog.SexChooseDialog;
import kj.fiction.bq.ui.dialog.SexChooseDialog_ViewBinding;
import kj.fiction.bq.ui.fragment.BillBookFragment;
import kj.fiction.bq.ui.fragment.BillBookFragment_ViewBinding;
import kj.fiction.bq.ui.fragment.BookListFragment;
import kj.fiction.bq.ui.fragment.BookListFragment_ViewBinding;
import kj.fiction.bq.ui.fragment.BookShelfFragment;
import kj.fiction.bq.ui.fragment.BookShelfFragment_ViewBinding;
import kj.fiction.bq.ui.fragment.BookSortFragment;
import kj.fiction.bq.ui.fragment.BookSortFragment_ViewBinding;
import kj.fiction.bq.utils.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The kj.fiction.bq screens: each binding fills every bound field of a screen built from its
 * layout and clears them on its one allowed unbind; the sort grid opens the tapped category.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class KjScreensTest {

    private static Object field(Object target, String name) throws Exception {
        Class<?> c = target.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static void assertBindsOnce(Object target, Unbinder binding, String... fields) throws Exception {
        for (String name : fields) {
            assertNotNull(name, field(target, name));
        }
        // Drops the screen's requests first, as its onDestroy does, so no answer reaches a cleared view.
        if (target instanceof Activity || target instanceof Fragment) {
            ((CompositeDisposable) field(target, "disposables")).clear();
        }
        binding.unbind();
        for (String name : fields) {
            assertNull(name, field(target, name));
        }
        try {
            binding.unbind();
            fail("second unbind must throw");
        } catch (IllegalStateException expected) {
        }
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static Activity host(Fragment fragment) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    @Test
    public void activityBindingsAssignEveryViewAndUnbindOnce() throws Exception {
        Intent detail = new Intent().putExtra("extra_book_id", "1001");
        BookDetailActivity detailActivity = start(BookDetailActivity.class, detail);
        assertBindsOnce(detailActivity, new BookDetailActivity_ViewBinding(detailActivity),
                "mRefreshLayout", "mIvCover", "mTvTitle", "mTvAuthor", "mTvType", "mTvWordCount",
                "mTvLatelyUpdate", "mTvChase", "mTvRead", "mTvFollowerCount", "mTvRetention",
                "mTvDayWordCount", "mTvBrief", "mHotCommentTitle", "mRvHotComment", "mReadLl");

        BillboardActivity billboard = start(BillboardActivity.class, new Intent());
        assertBindsOnce(billboard, new BillboardActivity_ViewBinding(billboard), "mRlRefresh", "mElvBoy", "mElvGirl");

        BookDiscussionActivity discussion = start(BookDiscussionActivity.class, new Intent().putExtra("extra_book_id", "1001"));
        assertBindsOnce(discussion, new BookDiscussionActivity_ViewBinding(discussion), "mSvSelector");

        BookListActivity bookList = start(BookListActivity.class, new Intent());
        assertBindsOnce(bookList, new BookListActivity_ViewBinding(bookList),
                "mRvTag", "mCbFilter", "mRvFilter", "mLlTabs", "mFlContent");

        BookListDetailActivity listDetail = start(BookListDetailActivity.class, new Intent().putExtra("extra_cv", "c1"));
        assertBindsOnce(listDetail, new BookListDetailActivity_ViewBinding(listDetail), "mRefreshLayout", "mRvContent");
    }

    @Test
    public void fragmentAndDialogBindingsAssignEveryViewAndUnbindOnce() throws Exception {
        BillBookFragment billBook = BillBookFragment.newInstance("c1");
        host(billBook);
        assertBindsOnce(billBook, new BillBookFragment_ViewBinding(billBook, billBook.getView()), "mRefreshLayout", "mRvContent");

        BookListFragment bookList = BookListFragment.newInstance(BookListFragment.ORDER_LATEST);
        host(bookList);
        assertBindsOnce(bookList, new BookListFragment_ViewBinding(bookList, bookList.getView()), "mRefreshLayout", "mRvContent");

        BookShelfFragment shelf = new BookShelfFragment();
        host(shelf);
        assertBindsOnce(shelf, new BookShelfFragment_ViewBinding(shelf, shelf.getView()), "mRvContent");

        BookSortFragment sort = new BookSortFragment();
        sort.setSortData(Arrays.asList(new BookSortBean("玄幻", 3)),
                new BookSubSortPackage(Arrays.asList(new BookSubSortBean("玄幻", "m1")), Arrays.asList(new BookSubSortBean("言情", "f1"))), "male");
        host(sort);
        assertBindsOnce(sort, new BookSortFragment_ViewBinding(sort, sort.getView()), "mRvBookSort");

        SexChooseDialog dialog = new SexChooseDialog(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.show();
        assertBindsOnce(dialog, new SexChooseDialog_ViewBinding(dialog), "mIvClose", "mBtnBoy", "mBtnGirl");
    }

    @Test
    public void sexChooseDialogStoresTheChosenSex() throws Exception {
        SexChooseDialog dialog = new SexChooseDialog(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.show();
        ((View) field(dialog, "mBtnGirl")).performClick();
        assertEquals("female", PreferenceHelper.getInstance().getString(SexChooseDialog.KEY_SEX));
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void sortGridOpensTheTappedCategoryOfEachSortType() {
        List<BookSortBean> cells = Arrays.asList(new BookSortBean("玄幻", 10), new BookSortBean("都市", 20));
        List<BookSubSortBean> male = Arrays.asList(new BookSubSortBean("玄幻", "m1"), new BookSubSortBean("都市", "m2"));
        List<BookSubSortBean> female = Arrays.asList(new BookSubSortBean("言情", "f1"), new BookSubSortBean("古言", "f2"));

        for (String sortType : new String[]{"male", "female"}) {
            List<BookSubSortBean> expected = "male".equals(sortType) ? male : female;
            for (int position = 0; position < cells.size(); position++) {
                BookSortFragment fragment = new BookSortFragment();
                fragment.setSortData(cells, new BookSubSortPackage(male, female), sortType);
                Activity host = host(fragment);
                RecyclerView grid = host.findViewById(R.id.book_sort_rv);
                grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                grid.layout(0, 0, 1080, 1920);

                grid.findViewHolderForAdapterPosition(position).itemView.performClick();

                Intent started = shadowOf(host).getNextStartedActivity();
                assertEquals(BookSortListActivity.class.getName(), started.getComponent().getClassName());
                assertEquals(sortType, started.getStringExtra(BookSortListActivity.EXTRA_SORT_TYPE));
                BookSubSortBean bean = (BookSubSortBean) started.getSerializableExtra(BookSortListActivity.EXTRA_SUB_SORT);
                assertEquals(expected.get(position).cv, bean.cv);
                assertEquals(expected.get(position).name, bean.name);
            }
        }
    }
}

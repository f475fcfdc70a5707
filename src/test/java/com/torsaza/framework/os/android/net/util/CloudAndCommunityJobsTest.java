/*
 * Each test starts NBSServer, logs in a fresh device, builds a bare Activity and clears toasts. It
 * then drives one program entry point and waits for its toast or state. Some state outlives a
 * single test: the SignManager instance and the static ApplicationInfo.cloudHistory. tearDown
 * clears both, along with the online book and the server, before the next test. onServerShelf asks
 * the server directly, while shelved() reads the shelf the client last built, so the tests can
 * compare the two views.
 */
package com.torsaza.framework.os.android.net.util;

import static com.torsaza.framework.testing.NbsTestSupport.await;
import static com.torsaza.framework.testing.NbsTestSupport.clearOnlineBook;
import static com.torsaza.framework.testing.NbsTestSupport.find;
import static com.torsaza.framework.testing.NbsTestSupport.login;
import static com.torsaza.framework.testing.NbsTestSupport.reset;
import static com.torsaza.framework.testing.NbsTestSupport.startDevice;
import static com.torsaza.framework.testing.NbsTestSupport.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApi;
import com.torsaza.framework.os.android.ui.activity.FeedbackActivity;
import com.torsaza.framework.os.android.ui.uicontrols.ListDataModel;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.os.android.ui.uicontrols.fragment.AllBookShelfOperation;
import com.torsaza.framework.sign.SignManager;
import com.torsaza.framework.testing.NbsTestSupport.Result;

import nbs.server.NBSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The cloud shelf collection, sign-in and feedback against the NBS replacement,
 * as the program starts them: ChargeCenter (JSCatch's CollectBook / UserSign), SyncUtil,
 * SignManager and FeedbackActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAndCommunityJobsTest {
    private static final String BOOK = "1253527";

    private NBSServer server;
    private Activity activity;
    private NBSApi api;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        Context context = startDevice("860000000000031", true);
        api = login(context);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowToast.reset();
    }

    @After
    public void tearDown() {
        SignManager.getInstance().setSignState(false);
        ApplicationInfo.cloudHistory = null;
        clearOnlineBook();
        reset(server);
    }

    private boolean onServerShelf() throws Exception {
        // This waits for the shelf sync through Result.ok() and matches each BookNetMark's
        // book_identity against the numeric book id.
        Result r = new Result();
        api.SyscCloudBookShelf(activity, r, null, 0, 0);
        for (Object o : (List<?>) r.ok().data) {
            if (((BookNetMark) o).book_identity == Long.parseLong(BOOK)) {
                return true;
            }
        }
        return false;
    }

    /** The book on the cloud shelf as the shelf shows it (ApplicationInfo.cloudHistory), or null. */
    private BookUrl shelved() {
        // A null cloudHistory counts as not shelved, which is how the test waits out a sync.
        if (ApplicationInfo.cloudHistory != null) {
            for (BookUrl u : ApplicationInfo.cloudHistory.records) {
                if (u.netBookId == Long.parseLong(BOOK)) {
                    return u;
                }
            }
        }
        return null;
    }

    private void awaitToast(final String text) throws Exception {
        // The toast is cleared once matched, so a following awaitToast with the same text cannot
        // pass on the stale toast. The feedback test relies on this when it submits twice.
        await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    @Test
    public void collectBookReachesCloudShelfOnceAndRemovalRemovesIt() throws Exception {
        String json = "{\"dt\":[{\"bn\":\"星河旅人\",\"bid\":\"" + BOOK + "\",\"vct\":3,\"cprs\":1,"
                + "\"oid\":1,\"vid\":\"125352701\",\"isc\":0}]}";
        ChargeCenter center = new ChargeCenter(activity);
        // The book must be absent from the server shelf before the collect, so the later true
        // comes from this call.
        assertFalse(onServerShelf());
        center.CollectBook(json);
        awaitToast("收藏成功，可在书架中阅读");
        assertTrue("the server keeps the collected book", onServerShelf());

        // a sync from the server shows it on the cloud shelf
        String user = api.getUserName();
        // cloudHistory is cleared so the await below passes only after this sync fills it again.
        ApplicationInfo.cloudHistory = null;
        SyncUtil.getInstance().sync(activity, user, true, false);
        await("synced shelf", () -> shelved() != null);

        // collecting it again is refused with where to find it
        center.CollectBook(json);
        awaitToast("已收藏，可在书架中阅读");

        // the shelf's delete command removes it from the server shelf
        ListItem item = new ListItem();
        // The row wraps the synced BookUrl and is marked as cloud, so the delete command targets
        // the server shelf.
        item.tag = shelved();
        item.isCloud = true;
        ListDataModel rows = new ListDataModel();
        rows.add(item);
        AllBookShelfOperation op = new AllBookShelfOperation(activity);
        op.setDatas(ApplicationInfo.cloudHistory, rows, 0, true);
        op.onMenuCmd(R.string.recent_page_delete);
        await("removed from the shelf", () -> shelved() == null);
        // The server shelf must lose the book as well as the local list.
        assertFalse(onServerShelf());
    }

    @Test
    public void signInOncePerDay() throws Exception {
        // The sign state starts false, so the first UserSign is a fresh sign-in.
        SignManager.getInstance().setSignState(false);
        ChargeCenter center = new ChargeCenter(activity);
        center.UserSign();
        awaitToast("签到成功");
        // A second sign-in on the same day gets a different toast.
        center.UserSign();
        awaitToast("今天已签到");
        // The state is fetched from the server and awaited, after which the sign info must be set.
        SignManager.getInstance().getUserSignState(activity);
        await("sign state", () -> SignManager.getInstance().isSigned());
        assertNotNull(SignManager.getInstance().getSignInfo());
    }

    @Test
    public void feedbackIsKeptByServerAndListedWithReplies() throws Exception {
        LinearLayout form = feedbackForm();
        // Form children are addressed by position: 0 and 1 are the text fields, 3 is submit and 4
        // is the feedback list.
        Button submit = (Button) form.getChildAt(3);
        // an empty suggestion is not sent
        submit.performClick();
        // An empty suggestion is refused at once, so the toast is checked without waiting.
        assertEquals("请输入意见内容", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        ((EditText) form.getChildAt(0)).setText("夜间模式太暗");
        ((EditText) form.getChildAt(1)).setText("12345");
        submit.performClick();
        awaitToast("提交成功, 谢谢您的反馈");
        // A new FeedbackActivity gives an empty form for the second suggestion.
        form = feedbackForm();
        ((EditText) form.getChildAt(0)).setText("希望多些武侠书");
        form.getChildAt(3).performClick();
        awaitToast("提交成功, 谢谢您的反馈");

        // the screen lists both, the latest first, and the reply the server holds for the first
        final LinearLayout list = (LinearLayout) feedbackForm().getChildAt(4);
        // Three rows are expected: two suggestions, latest first, then the server's reply to the
        // first.
        await("the feedback list", () -> list.getChildCount() == 3);
        assertTrue(((TextView) list.getChildAt(0)).getText().toString().endsWith("希望多些武侠书"));
        assertTrue(((TextView) list.getChildAt(1)).getText().toString().endsWith("夜间模式太暗"));
        assertEquals("客服回复: 夜间模式的亮度可在设置的屏幕页调节。", ((TextView) list.getChildAt(2)).getText().toString());
    }

    private static LinearLayout feedbackForm() {
        FeedbackActivity fb = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // The form is the first child of the ScrollView found in the activity's decor view.
        return (LinearLayout) find(fb.getWindow().getDecorView(), ScrollView.class).getChildAt(0);
    }
}

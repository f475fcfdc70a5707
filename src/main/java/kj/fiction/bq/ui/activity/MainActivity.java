package kj.fiction.bq.ui.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSCategoryInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApi;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kj.fiction.bq.R;
import kj.fiction.bq.model.bean.BookSortBean;
import kj.fiction.bq.model.bean.BookSubSortBean;
import kj.fiction.bq.model.bean.packages.BookSubSortPackage;
import kj.fiction.bq.model.remote.NbsRemote;
import kj.fiction.bq.ui.base.BaseTabActivity;
import kj.fiction.bq.ui.dialog.SexChooseDialog;
import kj.fiction.bq.ui.fragment.BillBookFragment;
import kj.fiction.bq.ui.fragment.BookListFragment;
import kj.fiction.bq.ui.fragment.BookShelfFragment;
import kj.fiction.bq.ui.fragment.BookSortFragment;
import kj.fiction.bq.utils.RemoteConfig;
import kj.fiction.bq.utils.RxUtils;
import kj.fiction.bq.utils.ToastUtils;
import zsjh.advertising.system.manager.AdBannerManager;
import zsjh.advertising.system.manager.AdManager;

/**
 * 主界面（kj 的启动界面）：书架、分类、排行、书单四页，顶部进入排行榜和全部书单。启动时取服务器
 * 下发的开关（RemoteConfig）并设置广告模块、取广告；设备登录后按服务器的书籍分类和排行榜建好四页。
 */
public class MainActivity extends BaseTabActivity {

    private final BookSortFragment sortFragment = new BookSortFragment();
    /** 排行页显示的榜单，取服务器的第一个排行榜 */
    private String rankCv;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected List<Fragment> createTabFragments() {
        return Arrays.<Fragment>asList(new BookShelfFragment(), sortFragment, BillBookFragment.newInstance(rankCv),
                BookListFragment.newInstance(BookListFragment.ORDER_RECOMMEND));
    }

    @Override
    protected List<String> createTabTitles() {
        return Arrays.asList("书架", "分类", "排行", "书单");
    }

    @Override
    protected void initView(final Bundle savedInstanceState) {
        ApplicationInfo.startService(this);
        // The pages show adverts by the server's switches, so the switches and the adverts come first.
        RemoteConfig.getInstance().fetchRemoteConfig(() -> runOnUiThread(() -> loadAdverts(savedInstanceState)));
    }

    /**
     * Gives the ad module the app's package, icon and advert settings, loads its adverts and then
     * logs in; a failed load leaves the pages without adverts.
     */
    private void loadAdverts(final Bundle savedInstanceState) {
        if (isDestroyed()) {
            return;
        }
        RemoteConfig config = RemoteConfig.getInstance();
        AdManager.initApp(this, getApplicationInfo().icon, config.getAdType(), config.getGdtAppId(),
                config.getGdtNativeAdId());
        AdBannerManager adverts = new AdBannerManager(this);
        adverts.setSpreadListener(new AdManager.OnSpreadListener() {
            @Override
            public void onRequestSuccess() {
                login(savedInstanceState);
            }

            @Override
            public void onRequestFail() {
                login(savedInstanceState);
            }
        });
        adverts.initAd();
    }

    /**
     * The pages load with the device's login, so they are built once the login is done (or has
     * failed).
     */
    private void login(final Bundle savedInstanceState) {
        NBSApi api = ApplicationInfo.nbsApi;
        if (api.isLogin()) {
            loadPages(savedInstanceState);
            return;
        }
        api.autoLogin(this, null, new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                loadPages(savedInstanceState);
            }

            @Override
            public void onFailed(NBSError error) {
                ToastUtils.showToast("登录失败");
                loadPages(savedInstanceState);
            }
        });
    }

    @Override
    protected void initListener() {
        super.initListener();
        findViewById(R.id.main_tv_billboard).setOnClickListener(v -> startActivity(new Intent(this, BillboardActivity.class)));
        findViewById(R.id.main_tv_book_list).setOnClickListener(v -> startActivity(new Intent(this, BookListActivity.class)));
    }

    /**
     * The sort page gets the server's categories; the server does not split them by sex, so both
     * lists are the same and the reader's chosen sex only names the list.
     */
    private void loadPages(final Bundle savedInstanceState) {
        if (isDestroyed()) {
            return;
        }
        addDisposable(NbsRemote.getCategories(this)
                .flatMap(categories -> NbsRemote.getRanks(this).map(ranks -> RxUtils.newPair(categories, ranks)))
                .compose(RxUtils::applySingleSchedulers)
                .subscribe(pair -> {
                    List<BookSortBean> cells = new ArrayList<>();
                    List<BookSubSortBean> sorts = new ArrayList<>();
                    for (NBSCategoryInfo category : pair.first) {
                        cells.add(new BookSortBean(category.name, category.bookCount));
                        sorts.add(new BookSubSortBean(category.name, category.cv));
                    }
                    String sex = SexChooseDialog.SEX_FEMALE.equals(SexChooseDialog.getSex())
                            ? SexChooseDialog.SEX_FEMALE : SexChooseDialog.SEX_MALE;
                    sortFragment.setSortData(cells, new BookSubSortPackage(sorts, sorts), sex);
                    if (!pair.second.isEmpty()) {
                        rankCv = pair.second.get(0).cv;
                    }
                    super.initView(savedInstanceState);
                }, e -> {
                    ToastUtils.showToast("分类加载失败");
                    super.initView(savedInstanceState);
                }));
    }
}

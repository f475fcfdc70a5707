/*
 * Part of a replacement for the NBS book server, which can't be had, for tests and the start
 * command: the book store's HTML pages (the host book2.app.example, NBSConstant.URL_BOOK_STORE),
 * which the app shows in its WebViews (WapView). Each page is one template filled from the
 * catalogue (books.json, store.json) and the in-memory accounts: the store home, categories,
 * book lists, rankings and their lists, search and its results, a book's detail, comments and
 * batch download, the user centre, tasks and sign-in, recharge, pay ways and an order's pay page,
 * bank cards, the promotion, the Wo order, VIP, share and share score pages.
 *
 * Links are plain addresses on this server, which WapView routes by their words (list, rank,
 * bookdetail, target=...). Buttons call the bridge that the app adds as "tkr" (JSCatch) with the
 * arguments its methods parse: a book goes as {"dt":[<the book detail>]}. The app keeps the token
 * out of page addresses, so a page about the user asks the bridge for it (tkr.getTK()) and loads
 * its body again with it (part=body&tk=...). A page's script line tells the app what it shows (a
 * signed day, a book to download whole, an unpaid Wo order). Nothing here pays: orders are shown
 * unpaid.
 */
package nbs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class StorePages {
    /** the store host's path on this server */
    static final String PREFIX = "/book2.app.example/";

    private static final String TEMPLATE = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>{title}</title></head>\n"
            + "<body><h1>{title}</h1>\n{body}</body>\n{script}</html>\n";
    /** loads the body of a user's page again with the token that the bridge gives */
    private static final String USER_SCRIPT = "<script>var tk = window.tkr ? tkr.getTK() : null;\n"
            + "if (tk) { var x = new XMLHttpRequest(); x.onload = function () { document.body.innerHTML = x.responseText;\n"
            + "document.body.querySelectorAll('script').forEach(function (s) { eval(s.text); }); };\n"
            + "x.open('GET', location.href + (location.search ? '&' : '?') + 'part=body&tk=' + encodeURIComponent(tk)); x.send(); }</script>\n";
    /** the phone-card channels that ChargeCenter.pay hands on (chid 5 to 7) */
    private static final String[] CARDS = {"移动充值卡", "联通充值卡", "电信充值卡"};
    private static final BigDecimal[] AMOUNTS = {new BigDecimal(10), new BigDecimal(30), new BigDecimal(50), new BigDecimal(100)};

    /** What the pages take from the server: a book's detail as the book ops give it, and its comments. */
    interface Data {
        JsonArray detail(Catalog.Book b);

        /** a chapter or whole volume as the book ops give it */
        JsonObject volume(Catalog.Chapter c);

        List<JsonObject> comments(String bid);
    }

    private final Catalog catalog;

    StorePages(Catalog catalog) {
        this.catalog = catalog;
    }

    /**
     * The page at path (starting with PREFIX) for the query q, with links on base (this server's
     * address of PREFIX); me is the account of the token given, or null. Null for no such page.
     * With part=body only the body goes back.
     */
    String page(String path, Map<String, String> q, String base, Account me, Data data) {
        String p = path.substring(PREFIX.length()).toLowerCase().replaceAll("^/+", "").replaceAll("\\.chtml$", "").replaceAll("/+$", "");
        p = p.replaceAll("/index$", "");
        String[] title = new String[1];
        StringBuilder b = new StringBuilder();
        boolean user = false;
        String cv = q.get("cv");
        if (p.startsWith("bookdetail/comment/")) {
            comments(b, title, book(p), base, data);
        } else if (p.equals("bookdetail/batchdownload")) {
            batchDownload(b, title, anyBook(q.get("bid"), q.get("oid")), q, data);
        } else if (p.startsWith("bookdetail/")) {
            detail(b, title, book(p), base, data);
        } else if (p.equals("search/list")) {
            search(b, title, q.get("keyword"), base, data);
        } else if (p.equals("search")) {
            title[0] = "搜索";
            b.append("<form action=\"").append(base).append("Search/List\"><input name=\"keyword\">"
                    + "<button type=\"submit\">搜索</button></form>\n<h2>热门搜索</h2><ul>");
            for (JsonElement w : catalog.array("hotKeywords")) {
                link(b, base + "Search/List?keyword=" + enc(w.getAsString()), w.getAsString(), "");
            }
            b.append("</ul>\n");
        } else if (cv != null && cv.length() > 0 && !p.startsWith("user") && !p.startsWith("share")) {
            bookList(b, title, cv, base);
        } else if (p.equals("") || p.equals("home") || p.equals("home/detail") || p.equals("chose")) {
            title[0] = "书城";
            b.append("<form action=\"").append(base).append("Search/List\"><input name=\"keyword\">"
                    + "<button type=\"submit\">搜索</button></form>\n");
            for (JsonElement e : catalog.array("bookLists")) {
                JsonObject l = e.getAsJsonObject();
                section(b, Catalog.str(l, "cn"), base + "BookList/Index?cv=" + Catalog.str(l, "cv"), Catalog.str(l, "sm"));
                books(b, catalog.booksOf(Catalog.str(l, "cv")), base);
            }
            lists(b, "排行", "ranking", base + "Rank/Index?cv=");
            lists(b, "分类", "categories", base + "Classified/List?cv=");
        } else if (p.equals("category") || p.equals("classified") || p.startsWith("class")) {
            title[0] = "分类";
            lists(b, "分类", "categories", base + "Classified/List?cv=");
        } else if (p.equals("booklist")) {
            title[0] = "书单";
            lists(b, "书单", "bookLists", base + "BookList/Index?cv=");
        } else if (p.equals("rank")) {
            title[0] = "排行";
            lists(b, "排行", "ranking", base + "Rank/Index?cv=");
        } else if (p.equals("helpinfo")) {
            title[0] = "帮助";
            button(b, "网络设置", "OpenNet");
            for (Map.Entry<String, JsonElement> e : catalog.store.getAsJsonObject("help").entrySet()) {
                b.append("<p>").append(esc(e.getValue().getAsString())).append("</p>\n");
            }
        } else if (p.equals("user/webpay")) {
            title[0] = "网页支付";
            b.append("<p>这里不能付款：没有扣款，订单未支付</p>\n");
        } else if (p.equals("user") || p.startsWith("user/") || p.startsWith("task/") || p.startsWith("share")
                || p.equals("vip")) {
            user = true;
            if (!userPage(b, title, p, q, base, me)) {
                return null;
            }
        } else {
            return null;
        }
        b.append(script(p, q, me));
        if ("body".equals(q.get("part"))) {
            return "<h1>" + esc(title[0]) + "</h1>\n" + b;
        }
        return TEMPLATE.replace("{title}", esc(title[0])).replace("{script}", user && me == null ? USER_SCRIPT : "")
                .replace("{body}", b);
    }

    // ---------------------------------------------------------------- the store

    private Catalog.Book book(String p) {
        String id = p.substring(p.lastIndexOf('/') + 1);
        return catalog.books.get(id);
    }

    private Catalog.Book anyBook(String... ids) {
        for (String id : ids) {
            if (id != null && catalog.books.containsKey(id)) {
                return catalog.books.get(id);
            }
        }
        return null;
    }

    private void lists(StringBuilder b, String name, String key, String href) {
        b.append("<h2>").append(esc(name)).append("</h2><ul>\n");
        for (JsonElement e : catalog.array(key)) {
            JsonObject l = e.getAsJsonObject();
            link(b, href + Catalog.str(l, "cv"), Catalog.str(l, "cn"), catalog.booksOf(Catalog.str(l, "cv")).size() + "本");
        }
        b.append("</ul>\n");
    }

    private void bookList(StringBuilder b, String[] title, String cv, String base) {
        JsonObject l = catalog.find("bookLists", cv);
        l = l != null ? l : catalog.find("ranking", cv);
        l = l != null ? l : catalog.find("categories", cv);
        title[0] = l != null ? Catalog.str(l, "cn") : "书单";
        if (l != null && l.has("sm")) {
            b.append("<p>").append(esc(Catalog.str(l, "sm"))).append("</p>\n");
        }
        books(b, catalog.booksOf(cv), base);
    }

    private static void books(StringBuilder b, List<Catalog.Book> books, String base) {
        b.append("<ul>\n");
        if (books.isEmpty()) {
            b.append("<li>暂无图书</li>\n");
        }
        for (Catalog.Book book : books) {
            link(b, base + "BookDetail/Index/" + book.id + ".chtml?id=" + book.id, book.name,
                    book.author + " · " + book.intro);
        }
        b.append("</ul>\n");
    }

    private void search(StringBuilder b, String[] title, String keyword, String base, Data data) {
        keyword = keyword == null ? "" : keyword.trim();
        title[0] = "搜索：" + keyword;
        List<Catalog.Book> found = new ArrayList<Catalog.Book>();
        for (Catalog.Book book : catalog.books.values()) {
            if (keyword.length() > 0 && (book.name.contains(keyword) || book.author.contains(keyword))) {
                found.add(book);
            }
        }
        if (found.isEmpty()) {
            b.append("<p>没有找到与“").append(esc(keyword)).append("”相关的书</p>\n");
            // the whole-web search is of a book (its id): the first that the web stand-in finds for the word
            List<Catalog.Book> web = keyword.length() > 0 ? catalog.search(keyword) : found;
            JsonObject o = new JsonObject();
            o.addProperty("bn", keyword);
            button(b, "全网搜索", "NetSearch", "1", dt(web.isEmpty() ? wrap(o) : data.detail(web.get(0))));
            return;
        }
        b.append("<p>找到 ").append(found.size()).append(" 本</p>\n");
        books(b, found, base);
    }

    private void detail(StringBuilder b, String[] title, Catalog.Book book, String base, Data data) {
        if (book == null) {
            title[0] = "书籍不存在";
            return;
        }
        title[0] = book.name;
        String dt = dt(data.detail(book));
        b.append("<p>作者：").append(esc(book.author)).append("　").append("e".equals(book.status) ? "完结" : "连载")
                .append("　共 ").append(book.chapters.size()).append(" 章</p>\n<p>").append(esc(book.intro)).append("</p>\n");
        button(b, "在线阅读", "OnlineRead", "1", dt);
        button(b, "立即阅读", "ImmediatelyRead", book.id, book.category, "", "");
        button(b, "目录", "OpenVolume", "1", dt);
        button(b, "收藏", "CollectBook", "0", dt);
        button(b, "下载", "BacthChapterFree", book.id, dt);
        if (book.whole != null) {
            button(b, "整本下载", "WholeRead", "1", dt(data, book.whole, 0));
        }
        b.append("<p><a href=\"").append(esc(base + "BookDetail/BatchDownload?oid=" + book.id + "&svid=&bid="
                + book.chapters.get(0).id + "&bn=" + enc(book.name) + "&total=" + book.chapters.size())).append("\">批量下载</a></p>\n");
        button(b, "全网搜索", "NetSearch", "1", dt);
        button(b, "分享", "OnAppShare", base.replace(PREFIX, "/rm2.readerstore.example/cover/") + book.id + ".png",
                book.intro, base.replace(PREFIX, "/rm2.readerstore.example/cover/") + book.id + ".png",
                base + "BookDetail/WebIndex/" + book.id, 1);
        b.append("<h2>目录</h2><ul>\n");
        for (Catalog.Chapter c : book.chapters) {
            b.append("<li>");
            button(b, c.name, "VolumeRead", "1", dt(data, c, 0));
            b.append(c.vip ? "　" + c.price + " 书币" : "　免费").append("</li>\n");
        }
        b.append("</ul>\n");
        section(b, "评论（" + data.comments(book.id).size() + "）", base + "BookDetail/Comment/" + book.id + ".chtml", "");
    }

    /** The batch download of a book from a chapter (svid, else its first): its free chapters, or all to the end. */
    private void batchDownload(StringBuilder b, String[] title, Catalog.Book book, Map<String, String> q, Data data) {
        title[0] = book == null ? "书籍不存在" : "批量下载：" + book.name;
        if (book == null) {
            return;
        }
        Catalog.Chapter from = book.chapters.get(0);
        for (Catalog.Chapter c : book.chapters) {
            from = c.id.equals(q.get("svid")) || c.id.equals(q.get("bid")) ? c : from;
        }
        int free = 0;
        while (from.oid + free <= book.chapters.size() && !book.chapter(from.oid + free).vip) {
            free++;
        }
        int all = book.chapters.size() - from.oid + 1;
        b.append("<p>从“").append(esc(from.name)).append("”起</p>\n");
        if (free > 0 && free < all) {
            button(b, "免费章节 " + free + " 章", "BacthChapterDownload", dt(data, from, free), "");
        }
        button(b, "后面全部 " + all + " 章", "BacthChapterDownload", dt(data, from, all), "");
        if (free < all) {
            b.append("<p>收费章节须先购买</p>\n");
        }
    }

    private void comments(StringBuilder b, String[] title, Catalog.Book book, String base, Data data) {
        title[0] = book == null ? "书籍不存在" : book.name + " 的评论";
        if (book == null) {
            return;
        }
        List<JsonObject> list = data.comments(book.id);
        b.append("<ul>\n");
        if (list.isEmpty()) {
            b.append("<li>还没有评论</li>\n");
        }
        for (JsonObject c : list) {
            b.append("<li>").append(esc(Catalog.str(c, "un"))).append("：").append(esc(Catalog.str(c, "cmc"))).append("</li>\n");
        }
        b.append("</ul>\n");
        button(b, "好评有礼", "PerfectComment", book.id);
        button(b, "返回书页", "OpenUrl", base + "BookDetail/Index/" + book.id + ".chtml?id=" + book.id);
    }

    // ---------------------------------------------------------------- the user's pages

    private boolean userPage(StringBuilder b, String[] title, String p, Map<String, String> q, String base, Account me) {
        if (me == null) {
            title[0] = "用户中心";
            b.append("<p>请先登录</p>\n");
            button(b, "登录", "UserLogin");
            return true;
        }
        if (p.equals("user")) {
            title[0] = "用户中心";
            b.append("<p>").append(me.device ? "游客 " : "").append(esc(me.name)).append("（ID ").append(me.uid)
                    .append("）</p>\n<p>余额：").append(me.balance).append(" 书币　书券：").append(me.coupons).append("</p>\n");
            if (me.device) {
                button(b, "登录", "UserLogin");
            } else {
                button(b, "修改密码", "ChangePassword");
                button(b, "退出登录", "UserLoginOut");
            }
            button(b, "充值", "AppRecharge", 0);
            button(b, "会员", "VipInfo");
            button(b, "分享", "OpenShareWebSite", base + "Share/Index");
            b.append("<ul>\n");
            link(b, base + "User/EditUserInfo/", "我的资料", "");
            link(b, base + "User/Task", "任务与签到", me.signDays.contains(today()) ? "今天已签到" : "今天还没签到");
            link(b, base + "User/Payway?target=_blank", "充值记录", me.trades.size() + " 笔");
            link(b, base + "User/Bank?pcht=bank&target=_blank", "银行卡", me.payChannels.size() + " 张");
            link(b, base + "User/Promotion/", "我的活动", "");
            link(b, base + "Share/ScoreMarket?target=_blank", "积分商城", "");
            b.append("</ul>\n");
        } else if (p.equals("user/task") || p.equals("task/note") || p.equals("user/signin")) {
            title[0] = "任务与签到";
            boolean signed = me.signDays.contains(today());
            b.append("<p>").append(signed ? "今天已签到" : "今天还没签到").append("，已签到 ").append(me.signDays.size())
                    .append(" 天</p>\n");
            if (!signed) {
                button(b, "签到", "UserSign");
            }
            b.append("<p>").append(me.tasksDone.isEmpty() ? "新手任务未完成" : "新手任务已完成").append("</p>\n");
            button(b, "首次购买", "FirstBuy", 1);
        } else if (p.equals("user/payway") && q.get("tid") != null) {
            order(b, title, q, me);
        } else if (p.equals("user/bank")) {
            title[0] = "银行卡";
            b.append("<ul>\n").append(me.payChannels.isEmpty() ? "<li>没有绑定的银行卡</li>\n" : "");
            for (JsonObject c : me.payChannels) {
                // 解除绑定 passes the card without its pay way: the app sends it with pcid 0, which takes it off
                JsonObject card = c.deepCopy();
                card.remove("pcid");
                b.append("<li>").append(CARDS[Integer.parseInt(Catalog.str(c, "pcid")) - 5]).append("　");
                button(b, "解除绑定", "CloseBind", card.toString());
                b.append("</li>\n");
            }
            b.append("</ul>\n");
        } else if (p.equals("user/woorder")) {
            Catalog.Chapter c = catalog.chapters.get(q.get("chapterallindex"));
            title[0] = "沃阅读订购";
            b.append("<p>").append(c == null ? "章节不存在" : esc(c.book.name + " " + c.name + "　" + c.price + " 书币"))
                    .append("</p>\n<p>订单未支付：这里不能付款</p>\n");
            button(b, "返回阅读", "Close");
        } else if (p.startsWith("user/promotion")) {
            title[0] = "我的活动";
            JsonObject c = catalog.array("memberConfigs").get(0).getAsJsonObject();
            b.append("<p>").append(esc(Catalog.str(c, "name"))).append("　").append(c.get("price").getAsInt() / 100)
                    .append(" 元　").append(esc(Catalog.str(c, "desc"))).append("</p>\n");
            button(b, "快速开通", "FastSubmitPomotion", c.get("id").getAsInt(), 0, Catalog.str(c, "name"));
            button(b, "活动规则", "ShowDlg", "Rule", "开通须付款，这里不能付款，开通不会完成");
        } else if (p.equals("user/paymoney") || p.equals("user/payway")) {
            title[0] = "充值";
            BigDecimal m = BigDecimal.ZERO;
            try {
                m = new BigDecimal(q.get("m"));
            } catch (Exception e) {
                // no amount given
            }
            b.append("<p>余额：").append(me.balance).append(" 书币</p>\n");
            for (BigDecimal cash : m.signum() > 0 ? new BigDecimal[] {m} : AMOUNTS) {
                b.append("<h2>").append(cash.toPlainString()).append(" 元</h2>\n");
                for (int i = 0; i < CARDS.length; i++) {
                    JsonObject o = new JsonObject();
                    o.addProperty("chid", 5 + i);
                    o.addProperty("pwy", "szf");
                    o.addProperty("my", cash);
                    o.addProperty("amt", cash.movePointRight(2).intValue());
                    button(b, CARDS[i], "Pay", o.toString());
                }
            }
            if (p.equals("user/paymoney")) {
                button(b, "其他金额", "InputMoney");
                button(b, "更多充值方式", "SubmitTrade");
            } else {
                button(b, "网页支付", "OnAppPay", "2", base + "User/WebPay");
                link(b, base + "User/Bank?pcht=bank&target=_blank", "银行卡", "");
            }
            trades(b, me);
        } else if (p.equals("user/vipbuysdk") || p.equals("vip")) {
            title[0] = "会员";
            b.append("<p>您还不是会员</p>\n");
            for (JsonElement e : catalog.array("memberConfigs")) {
                JsonObject c = e.getAsJsonObject();
                b.append("<p>").append(esc(Catalog.str(c, "name"))).append("　").append(c.get("price").getAsInt() / 100)
                        .append(" 元　").append(esc(Catalog.str(c, "desc"))).append("</p>\n");
                button(b, "开通" + Catalog.str(c, "name"), "SubmitPomotion", c.get("id").getAsInt(), 0, Catalog.str(c, "name"));
            }
            trades(b, me);
        } else if (p.equals("share/scoreaddinfo") || p.equals("share/scorereduceinfo")) {
            boolean add = p.endsWith("addinfo");
            title[0] = add ? "积分收入" : "积分支出";
            section(b, add ? "积分支出" : "积分收入", base + (add ? "Share/ScoreReduceInfo" : "Share/ScoreAddInfo"), "");
            b.append("<ul>\n").append(!add || me.shareSignDays.isEmpty() ? "<li>没有记录</li>\n" : "");
            for (String day : add ? me.shareSignDays : new ArrayList<String>()) {
                b.append("<li>").append(day).append("　每日分享</li>\n");
            }
            b.append("</ul>\n");
        } else if (p.equals("share/scoremarket")) {
            title[0] = "积分商城";
            // a day shared (积分收入) gives one score, and nothing is spent
            b.append("<p>积分：").append(me.shareSignDays.size()).append("</p>\n");
            for (JsonElement e : catalog.array("scoreMarket")) {
                int score = e.getAsJsonObject().get("score").getAsInt();
                button(b, "兑换" + Catalog.str(e.getAsJsonObject(), "name") + "（" + score + " 积分）", "ShowMessage",
                        me.shareSignDays.size() < score ? "积分不足，不能兑换" : "这里不能兑换，积分未扣");
            }
        } else if (p.startsWith("share")) {
            title[0] = "分享";
            b.append("<p>").append(me.shareSignDays.contains(today()) ? "今天已分享" : "今天还没分享").append("</p>\n");
            button(b, "分享内容", "ShareWebSiteContent", base + "Share/Index", "分享");
            button(b, "积分明细", "OpenShareScore");
            button(b, "每日分享", "OnAppDailyShare", Integer.parseInt(catalog.books.keySet().iterator().next()));
            button(b, "去书城", "OpenBookCity");
            button(b, "去书架", "OpenBookShelf");
        } else if (p.equals("user/edituserinfo")) {
            title[0] = "我的资料";
            b.append("<p>").append(esc(me.name)).append("　").append(esc(me.nickName)).append("　").append(esc(me.email)).append("</p>\n");
            button(b, "修改密码", "ChangePassword");
            button(b, "刷新资料", "ChangedUserProfile");
        } else {
            return false;
        }
        return true;
    }

    /** The pay page of one order (tid): it stays unpaid, as every pay way here. */
    private static void order(StringBuilder b, String[] title, Map<String, String> q, Account me) {
        title[0] = "订单支付";
        JsonObject t = null;
        for (JsonObject o : me.trades) {
            t = Catalog.str(o, "tid").equals(q.get("tid")) ? o : t;
        }
        if (t == null) {
            b.append("<p>订单不存在</p>\n");
            return;
        }
        b.append("<p>订单 ").append(esc(Catalog.str(t, "tid"))).append("　").append(esc(q.get("my") == null ? "" : q.get("my")))
                .append(" 书币　未支付</p>\n<p>这里不能付款，订单不会支付</p>\n");
        JsonObject r = new JsonObject();
        r.addProperty("f", 1);
        r.addProperty("pcid", Catalog.str(t, "pcid"));
        r.addProperty("tid", Catalog.str(t, "tid"));
        button(b, "记住这张卡", "PayResult", r.toString());
        button(b, "关闭", "PayClose");
    }

    /**
     * The line of script that tells the app what a page shows (a signed day, a book to download
     * whole, an unpaid Wo order), or takes the amount typed in the app or a card unbound.
     */
    private String script(String p, Map<String, String> q, Account me) {
        String call = null;
        if (me != null && me.signDays.contains(today())) {
            call = p.equals("user/signin") ? "OnAppSign(1)" : p.equals("user/task") ? "SignInNotify()" : null;
        }
        Catalog.Book book = p.startsWith("bookdetail/index/") ? book(p) : null;
        if (book != null && book.whole != null) {
            call = "CheckBookVersion('" + book.id + "')";
        }
        call = p.equals("user/woorder") ? "successRun(0)" : call;
        if (p.equals("user/paymoney")) {
            // the amount that 其他金额 takes comes back as Direct(amount)
            return "<script>window.Direct = function (m) { location.search = '?m=' + m.toFixed(2); };</script>\n";
        }
        if (p.equals("user/bank")) {
            // the app's CloseBind(result) when a card is unbound: the page again, without it
            return "<script>window.CloseBind = function (r) { location.reload(); };</script>\n";
        }
        return call == null ? "" : "<script>if (window.tkr) { tkr." + call + "; }</script>\n";
    }

    /** The user's orders, none of them paid here. */
    private static void trades(StringBuilder b, Account me) {
        b.append("<h2>订单</h2><ul>\n");
        if (me.trades.isEmpty()) {
            b.append("<li>没有订单</li>\n");
        }
        for (JsonObject t : me.trades) {
            b.append("<li>").append(esc(Catalog.str(t, "tid"))).append("　").append(esc(Catalog.str(t, "amt")))
                    .append(" 书币　").append("unpaid".equals(Catalog.str(t, "st")) ? "未支付" : esc(Catalog.str(t, "st")))
                    .append("</li>\n");
        }
        b.append("</ul>\n");
    }

    // ---------------------------------------------------------------- parts of a page

    private static void section(StringBuilder b, String name, String href, String note) {
        b.append("<h2><a href=\"").append(esc(href)).append("\">").append(esc(name)).append("</a></h2>");
        if (note.length() > 0) {
            b.append("<p>").append(esc(note)).append("</p>");
        }
        b.append("\n");
    }

    private static void link(StringBuilder b, String href, String text, String note) {
        b.append("<li><a href=\"").append(esc(href)).append("\">").append(esc(text)).append("</a>");
        if (note.length() > 0) {
            b.append("　").append(esc(note));
        }
        b.append("</li>\n");
    }

    /** A button calling tkr.method with these arguments: strings as JS strings, numbers as they are. */
    private static void button(StringBuilder b, String label, String method, Object... args) {
        StringBuilder call = new StringBuilder("tkr.").append(method).append("(");
        for (int i = 0; i < args.length; i++) {
            call.append(i > 0 ? ", " : "");
            if (args[i] instanceof Number) {
                call.append(args[i]);
            } else {
                call.append('\'').append(args[i].toString().replace("\\", "\\\\").replace("'", "\\'")).append('\'');
            }
        }
        b.append("<button onclick=\"").append(esc(call.append(")").toString())).append("\">").append(esc(label))
                .append("</button>\n");
    }

    private static JsonArray wrap(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    /** A book as JSCatch's book methods read it (ChargeCenter.parseBookInfo). */
    private static String dt(JsonArray detail) {
        JsonObject o = new JsonObject();
        o.add("dt", detail);
        return o.toString();
    }

    /** A book whose current volume is c (a chapter or the whole volume), with count chapters to download if not 0. */
    private static String dt(Data data, Catalog.Chapter c, int count) {
        JsonObject o = data.detail(c.book).get(0).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : data.volume(c).entrySet()) {
            o.add(e.getKey(), e.getValue());
        }
        JsonObject d = new JsonObject();
        d.add("dt", wrap(o));
        if (count > 0) {
            d.addProperty("count", count);
        }
        return d.toString();
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }
}

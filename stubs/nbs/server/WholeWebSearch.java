/*
 * Part of a replacement for the NBS book server, for tests and the start command: a plain
 * stand-in for the outside whole-web search site (m.baidu.com/s?word=<book name>&bid=<id>), which
 * can't be had. The client reaches it through the setting nbs.server like the other hosts, as
 * /m.baidu.com/s. The page lists the catalogue's books whose name, author or intro holds the word,
 * with their chapters; the chapters themselves come from the server's chapter download ops.
 */
package nbs.server;

import java.util.ArrayList;
import java.util.List;

final class WholeWebSearch {
    /** the path of the search page on this server */
    static final String PATH = "/m.baidu.com/s";

    private WholeWebSearch() {
    }

    /** The results page for the word searched for. */
    static String page(Catalog catalog, String word) {
        String w = word == null ? "" : word.trim();
        List<Catalog.Book> found = w.length() == 0 ? new ArrayList<Catalog.Book>() : catalog.search(w);
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(w)).append(" - 全网搜索</title></head><body><h1>全网搜索：")
                .append(escape(w)).append("</h1>");
        if (found.isEmpty()) {
            html.append("<p>没有找到相关的书</p>");
        }
        for (Catalog.Book b : found) {
            html.append("<div class=\"book\" data-bid=\"").append(escape(b.id)).append("\"><h2>")
                    .append(escape(b.name)).append("</h2><p>作者：").append(escape(b.author))
                    .append("</p><p>").append(escape(b.intro)).append("</p><p>共 ")
                    .append(b.chapters.size()).append(" 章</p><ol>");
            for (Catalog.Chapter c : b.chapters) {
                html.append("<li>").append(escape(c.name)).append("</li>");
            }
            html.append("</ol></div>");
        }
        return html.append("</body></html>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

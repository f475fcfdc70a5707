/*
 * Part of a replacement for the NBS book server, which can't be had, for tests and the start
 * command: the catalogue it ships as data files (books.json and store.json in the data folder),
 * read once when the server starts. Book counts of categories, rankings and lists are computed
 * from the books.
 */
package nbs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Catalog {

    /** One book of the catalogue. */
    static final class Book {
        String id;
        String name;
        String author;
        String intro;
        String category;
        String status;
        String unitType;
        String updateTime;
        /** 3: read through the operator readers (Wo and He) */
        int cprs;
        /** the whole-file volume of a book that can be downloaded whole (iswr 1), or null */
        Chapter whole;
        final List<Chapter> chapters = new ArrayList<Chapter>();

        boolean isCharge() {
            for (Chapter c : chapters) {
                if (c.vip) {
                    return true;
                }
            }
            return false;
        }

        Chapter chapter(int oid) {
            return oid >= 1 && oid <= chapters.size() ? chapters.get(oid - 1) : null;
        }
    }

    /** One chapter; oid counts from 1 as the server numbers them. */
    static final class Chapter {
        Book book;
        String id;
        String name;
        int oid;
        boolean vip;
        int price;
        String text;
        /** txt for a chapter; the whole-file volume's format (epub) */
        String ext = "txt";
    }

    final Map<String, Book> books = new LinkedHashMap<String, Book>();
    final Map<String, Chapter> chapters = new LinkedHashMap<String, Chapter>();
    final JsonObject store;

    Catalog(File dir) throws IOException {
        JsonObject data = read(new File(dir, "books.json"));
        for (JsonElement e : data.getAsJsonArray("books")) {
            JsonObject o = e.getAsJsonObject();
            Book b = new Book();
            b.id = str(o, "bid");
            b.name = str(o, "bn");
            b.author = str(o, "au");
            b.intro = str(o, "bt");
            b.category = str(o, "cv");
            b.status = str(o, "es");
            b.unitType = str(o, "uat");
            b.updateTime = str(o, "uptm");
            for (JsonElement ce : o.getAsJsonArray("chapters")) {
                JsonObject co = ce.getAsJsonObject();
                Chapter c = new Chapter();
                c.book = b;
                c.id = str(co, "vid");
                c.name = str(co, "vn");
                c.oid = b.chapters.size() + 1;
                c.vip = co.has("vip") && co.get("vip").getAsBoolean();
                c.price = co.has("price") ? co.get("price").getAsInt() : 0;
                c.text = str(co, "text");
                b.chapters.add(c);
                chapters.put(c.id, c);
            }
            if (o.has("iswr") && o.get("iswr").getAsInt() == 1) {
                JsonObject wo = o.getAsJsonObject("whole");
                b.whole = new Chapter();
                b.whole.book = b;
                b.whole.id = str(wo, "vid");
                b.whole.name = b.name;
                b.whole.ext = str(wo, "ext");
                b.whole.oid = 1;
                b.whole.text = "";
                for (Chapter c : b.chapters) {
                    b.whole.text += c.name + "\n\n" + c.text + "\n\n";
                }
                chapters.put(b.whole.id, b.whole);
            }
            b.cprs = o.has("cprs") ? o.get("cprs").getAsInt() : (b.isCharge() ? 1 : 0);
            books.put(b.id, b);
        }
        store = read(new File(dir, "store.json"));
    }

    private static JsonObject read(File file) throws IOException {
        Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8);
        try {
            return JsonParser.parseReader(in).getAsJsonObject();
        } finally {
            in.close();
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    JsonArray array(String key) {
        JsonArray a = store.getAsJsonArray(key);
        return a == null ? new JsonArray() : a;
    }

    /** The entry of a store list ("categories", "ranking", "bookLists") with this cv, or null. */
    JsonObject find(String listKey, String cv) {
        for (JsonElement e : array(listKey)) {
            if (str(e.getAsJsonObject(), "cv").equals(cv)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The books that a category, ranking or book list cv names; empty for an unknown cv. */
    List<Book> booksOf(String cv) {
        List<Book> list = new ArrayList<Book>();
        if (cv == null) {
            return list;
        }
        JsonObject listed = find("bookLists", cv);
        if (listed == null) {
            listed = find("ranking", cv);
        }
        if (listed != null) {
            for (JsonElement id : listed.getAsJsonArray("books")) {
                Book b = books.get(id.getAsString());
                if (b != null) {
                    list.add(b);
                }
            }
            return list;
        }
        for (Book b : books.values()) {
            if (cv.equals(b.category)) {
                list.add(b);
            }
        }
        return list;
    }

    /** Books whose name, author or intro holds the keyword. */
    List<Book> search(String keyword) {
        List<Book> list = new ArrayList<Book>();
        for (Book b : books.values()) {
            if (b.name.contains(keyword) || b.author.contains(keyword) || b.intro.contains(keyword)) {
                list.add(b);
            }
        }
        return list;
    }
}

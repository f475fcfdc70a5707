package kj.fiction.bq.model.bean;

/**
 * One category cell of the sort grid: its name and how many books it holds.
 */
public class BookSortBean {
    public String name;
    public int bookCount;

    public BookSortBean(String name, int bookCount) {
        this.name = name;
        this.bookCount = bookCount;
    }
}

package kj.fiction.bq.model.bean.packages;

import java.util.List;

import kj.fiction.bq.model.bean.BookSubSortBean;

/**
 * The categories of the two sort types, "male" and "female", in the order the grid shows them.
 */
public class BookSubSortPackage {
    private List<BookSubSortBean> male;
    private List<BookSubSortBean> female;

    public BookSubSortPackage(List<BookSubSortBean> male, List<BookSubSortBean> female) {
        this.male = male;
        this.female = female;
    }

    public List<BookSubSortBean> getMale() {
        return male;
    }

    public List<BookSubSortBean> getFemale() {
        return female;
    }
}

package kj.fiction.bq.model.bean;

import java.io.Serializable;

/**
 * A category opened from the sort grid: its name and the cv that selects its books on the server.
 */
public class BookSubSortBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    public String cv;

    public BookSubSortBean(String name, String cv) {
        this.name = name;
        this.cv = cv;
    }
}

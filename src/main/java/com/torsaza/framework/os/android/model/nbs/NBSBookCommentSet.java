/*
 * Collects NBSBookComment entries in an ArrayList that adds nothing beyond the list itself.
 */
package com.torsaza.framework.os.android.model.nbs;

import java.util.ArrayList;

/**
 * 书籍评论列表
 */
public class NBSBookCommentSet extends ArrayList<NBSBookComment> {
    private static final long serialVersionUID = 1L;

    public NBSBookCommentSet() {
        super();
    }
}

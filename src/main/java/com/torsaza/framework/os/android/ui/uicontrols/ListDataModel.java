package com.torsaza.framework.os.android.ui.uicontrols;

import java.util.ArrayList;

/**
 * The rows of a list view, in display order.
 */
public class ListDataModel extends ArrayList<ListItem> {

    private static final long serialVersionUID = 1L;

    public ListDataModel() {
        super();
    }
}

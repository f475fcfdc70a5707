/*
 * Keeps a book's volumes or chapters in order as a plain ArrayList with no extra behavior.
 */
package com.torsaza.framework.os.android.model.nbs;

import java.util.ArrayList;

/**
 * 分卷 / 章节列表
 */
public class NBSBookVolumeSet extends ArrayList<NBSBookVolume> {
    private static final long serialVersionUID = 1L;

    public NBSBookVolumeSet() {
        super();
    }
}

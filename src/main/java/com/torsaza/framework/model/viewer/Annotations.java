package com.torsaza.framework.model.viewer;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 一本书的全部批注
 */
public class Annotations implements Iterable<Annotation> {
    private final ArrayList<Annotation> items = new ArrayList<Annotation>();

    public void add(Annotation anno) {
        if (anno != null && !items.contains(anno)) {
            items.add(anno);
        }
    }

    public void remove(Annotation anno) {
        items.remove(anno);
    }

    public boolean contains(Annotation anno) {
        return items.contains(anno);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * 包含该位置的批注, 没有时返回 null
     */
    public Annotation intersect(long pos) {
        for (int i = items.size() - 1; i >= 0; i--) {
            Annotation a = items.get(i);
            if (a.in(pos)) {
                return a;
            }
        }
        return null;
    }

    @Override
    public Iterator<Annotation> iterator() {
        return items.iterator();
    }
}

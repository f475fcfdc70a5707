/*
 * A small replacement for xUtils 2's BitmapLoadFrom (com.lidroid.xutils), a library no registry
 * serves; written from this project's callers, with only the members they use.
 */
package com.lidroid.xutils.bitmap.callback;

/** Where a loaded bitmap came from. */
public enum BitmapLoadFrom {
    MEMORY_CACHE, URI
}

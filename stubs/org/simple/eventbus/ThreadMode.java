/*
 * A small replacement for AndroidEventBus's ThreadMode (org.simple.eventbus), a library no
 * registry serves; written from this project's callers.
 */
package org.simple.eventbus;

/** The thread a subscriber method runs on. */
public enum ThreadMode {
    /** The main thread, posted after the current main-thread task. */
    MAIN,
    /** The thread that called post, before post returns. */
    POST,
    /** A background thread. */
    ASYNC
}

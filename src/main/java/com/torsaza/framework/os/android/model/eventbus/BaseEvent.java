/*
 * Mutable event with a string and a boolean, filled through setters after the no-argument
 * constructor; until then they are null and false.
 */
package com.torsaza.framework.os.android.model.eventbus;

/**
 * EventBus 事件：携带一个字符串和一个布尔值
 */
public class BaseEvent {
    private String tagString;
    private boolean tagBoolean;

    public BaseEvent() {
    }

    public String getTagString() {
        return tagString;
    }

    public void setTagString(String tagString) {
        this.tagString = tagString;
    }

    public boolean isTagBoolean() {
        return tagBoolean;
    }

    public void setTagBoolean(boolean tagBoolean) {
        this.tagBoolean = tagBoolean;
    }
}

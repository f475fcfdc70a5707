/*
 * Immutable event created through its Builder; the constructor is private, so Builder.build is the
 * only way to get one.
 */
package com.torsaza.framework.os.android.model.eventbus;

/**
 * EventBus 事件：携带一个整数和一个字符串，由 Builder 创建
 */
public class BaseEventNew {
    public final int tagInt;
    public final String tagString;

    private BaseEventNew(Builder builder) {
        this.tagInt = builder.tagInt;
        this.tagString = builder.tagString;
    }

    /**
     * Values that are not set stay 0 and null. Each build creates a new event, so one builder can
     * produce several events.
     */
    public static class Builder {
        private int tagInt;
        private String tagString;

        public Builder() {
        }

        public Builder withInt(int tagInt) {
            this.tagInt = tagInt;
            return this;
        }

        public Builder withString(String tagString) {
            this.tagString = tagString;
            return this;
        }

        public BaseEventNew build() {
            return new BaseEventNew(this);
        }
    }
}

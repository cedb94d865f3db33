package com.velberia.support.stat;

/**
 * 事件的类型:普通、计数
 */
public enum EventType {
    /**
     * 普通事件，也是默认事件类型
     */
    GENERAL(1),

    /**
     * 计数事件
     */
    COUNT(2);

    int value = 0;

    EventType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}

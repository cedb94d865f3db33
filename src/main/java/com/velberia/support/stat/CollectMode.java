/*
 * Two collection modes, Normal and Strict, with integer codes 1 and 2.
 */
package com.velberia.support.stat;

/**
 * 收集模式：普通模式 和 严格模式
 */
public enum CollectMode {
    Normal(1),
    Strict(2);

    int value = 0;

    CollectMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

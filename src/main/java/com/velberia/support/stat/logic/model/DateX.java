package com.velberia.support.stat.logic.model;

/**
 * 时间
 *
 */
public class DateX {
    /**
     * 服务器时间
     */
    public long serverTime = 0;
    /**
     * 本地时间
     */
    public long localTime;
}

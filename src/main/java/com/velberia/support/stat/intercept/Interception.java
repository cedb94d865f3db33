package com.velberia.support.stat.intercept;

/**
 * Interception.java.
 *
 */
public interface Interception {
    /**
     * 每次发送数据之前
     * @param url 将要发送到的url
     * @param data 已经组装好的数据
     */
    public void beforeSendEventsData(String url,String data);

    /**
     * 每天请求动态配置之后
     * @param data 请求到的原始数据。
     */
    public void dynamicResponseData(String url,String data);

    /**
     * 当天事件总数
     * @param count
     */
    public void totalEventCount(long count);
}

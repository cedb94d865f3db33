/*
 * Measures each activity's load and use time, keyed by class name. onCreate or onStart opens a
 * PageRecord whose refer is the last started page. onResume records the time since creation, and
 * onStop emits a page view event and removes the record. A later onCreate for the same class
 * replaces any live entry.
 */
package com.velberia.support.stat.logic.control;

import com.velberia.support.stat.EventParcel;
import com.velberia.support.stat.config.FrequentAgent;
import com.velberia.support.stat.logic.event.EventPredefine;
import com.velberia.support.stat.utils.Utils;

import java.util.HashMap;

class PageEventController {
    private String mLastPage;

    private HashMap<String, PageRecord> mPageMap = new HashMap<>();

    private static final class InstanceHolder{
        private static PageEventController sInstance = new PageEventController();
    }

    private PageEventController(){

    }

    public static PageEventController getInstance(){
        return InstanceHolder.sInstance;
    }

    public void onCreate(CharSequence title, String className) {
        PageRecord record = createPageRecord(title, className);
        mPageMap.put(className, record);
    }

    private PageRecord createPageRecord(CharSequence title, String className) {
        PageRecord pageRecord = new PageRecord();
        pageRecord.refer = Utils.isEmpty(mLastPage) ? "" : mLastPage.substring(0, mLastPage.length());
        pageRecord.title = String.valueOf(title);
        pageRecord.url = className;
        pageRecord.crateTime = FrequentAgent.regulateTime();
        return pageRecord;
    }

    public void onPause(String className) {

    }

    public void onResume(String className) {
        PageRecord record = mPageMap.get(className);
        if ( null != record ) {
            record.loadTime = FrequentAgent.regulateTime() - record.crateTime;
        }
    }

    /**
     * After a stop removed the record, a restart creates a fresh one here, so load and use time
     * are measured from this start. mLastPage is set after the record is built, so a page's refer
     * never names itself. Example: start A, then create B, and B gets the refer A.
     */
    public void onStart(CharSequence title, String className) {
        PageRecord record = mPageMap.get(className);
        if ( null == record ) {
            record = createPageRecord(title, className);
            mPageMap.put(className, record);
        }

        mLastPage = className;
    }

    /**
     * Without a record, because the page was already stopped or never started, nothing is sent.
     */
    public void onStop(String className) {
        PageRecord record = mPageMap.get(className);
        if ( null != record ) {
            record.useTime = FrequentAgent.regulateTime() - record.crateTime;

            EventParcel eventParcel = EventPredefine.eventPageView( record.title,  record.url,  record.refer,  record.loadTime,  record.useTime);
            StatController.getInstance().onEvent(eventParcel);
            mPageMap.remove(className);
        }
    }

    private static class PageRecord {
        String refer; // 来源页面
        String title; // 页面名称
        String url; // 页面地址

        long loadTime; // 页面加载时长，从创建到 onResume
        long crateTime; // 创建时间
        long useTime; // 页面使用时长，从创建到 onStop
    }
}

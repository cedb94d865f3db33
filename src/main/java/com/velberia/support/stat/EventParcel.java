/*
 * Carries one statistics event: its type, name, parameter map and a send-timely flag. All four are
 * set at construction and only exposed through getters. The nested Builder gathers these values,
 * and build passes its own HashMap by reference, so the Builder and every parcel built from it
 * share one parameter map. The typed eventParam overloads turn primitives and dates into strings
 * before storing them, while a list of string maps is stored as it is. available reports whether a
 * usable name was given.
 */
package com.velberia.support.stat;

import com.velberia.support.stat.utils.DateUtil;
import com.velberia.support.stat.utils.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 发送的事件
 */
public class EventParcel {
    /**
     * 事件类型:普通
     */
    private EventType mEventType = EventType.GENERAL;
    /**
     * 事件名称
     */
    private String mEventName;
    /**
     * 自定义参
     */
    private Map<String, Object> mParams;
    /**
     * 是否及时发送此事件
     */
    private boolean mSendTimely;

    public EventParcel(EventType eventType, String eventName, Map<String, Object> params, boolean isSendTimely) {
        mEventType = eventType;
        mEventName = eventName;
        mParams = params;
        mSendTimely = isSendTimely;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * 是否可用，必须设定事件名称
     */
    public boolean available() {
        // Only the name is checked here; the type, params and timing flag are never checked.
        return !Utils.isEmpty(mEventName);
    }

    public String getEventName() {
        return mEventName;
    }

    public EventType getEventType() {
        return mEventType;
    }

    public Map<String, Object> getParams() {
        return mParams;
    }

    public boolean getSendTimely() {
        return mSendTimely;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64);
        sb.append("\n{\n");
        // The type is printed as its integer code, for example 1 for GENERAL. This line needs a
        // non-null type.
        sb.append("evnetType = ").append(mEventType.getValue()).append("\n");
        sb.append("eventName = ").append(mEventName).append("\n");
        // A null map prints as empty brackets rather than the word null.
        sb.append("eventParams = [").append((null == mParams) ? "" : mParams.toString()).append("]").append("\n}");
        return sb.toString();
    }

    public static class Builder {
        /**
         * 事件类型:普通
         */
        private EventType type = EventType.GENERAL;
        /**
         * 事件名称
         */
        private String name;
        /**
         * 自定义参
         */
        private HashMap<String, Object> params = new HashMap<String, Object>();
        /**
         * 是否及时发送此事件
         */
        private boolean sendTimely;

        public EventParcel build() {
            // The Builder's own map goes in, not a copy, so later eventParam calls on this Builder
            // also change parcels that were already built.
            return new EventParcel(type, name, params, sendTimely);
        }

        public Builder eventName(String eventName) {
            this.name = eventName;
            return this;
        }

        public Builder eventParam(String key, char value) {
            // Each primitive overload stores String.valueOf of the value, so 3.5f is stored as
            // "3.5" and true as "true".
            return eventParam(key, String.valueOf(value));
        }

        public Builder eventParam(String key, double value) {
            return eventParam(key, String.valueOf(value));
        }

        public Builder eventParam(String key, float value) {
            return eventParam(key, String.valueOf(value));
        }

        public Builder eventParam(String key, int value) {
            return eventParam(key, String.valueOf(value));
        }

        public Builder eventParam(String key, long value) {
            return eventParam(key, String.valueOf(value));
        }

        public Builder eventParam(String key, String value) {
            // A repeated key replaces the value stored earlier under it.
            this.params.put(key, value);
            return this;
        }

        public Builder eventParam(String key, Date value) {
            // A null date adds nothing. Any other date is first formatted with DateUtil's
            // YMD_HH_MM_SS_SSS_Z pattern and then stored as a string.
            return value != null ? eventParam(key, DateUtil.format(value, DateUtil.Format.YMD_HH_MM_SS_SSS_Z)) : this;
        }

        public Builder eventParam(String key, List<Map<String, String>> value) {
            // This is the only overload that puts a value other than a String into params; the
            // list is stored as it is.
            params.put(key, value);
            return this;
        }

        public Builder eventParam(String key, boolean value) {
            return eventParam(key, String.valueOf(value));
        }

        /**
         * 设置事件属性，注意map中的value类型，只支持如下类型：
         * String/Integer、Long、Float、Double、Boolean、Date。其它类型不支持
         */
        public Builder eventParams(Map<String, ? extends Object> params) {
            if (Utils.isEmpty(params)) {
                return this;
            }
            Set<? extends Map.Entry<String, ? extends Object>> set = params.entrySet();
            for (Map.Entry<String, ? extends Object> entry : set) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // Values of any other type, including null and List, are skipped silently.
                if (value instanceof String
                        || value instanceof Integer
                        || value instanceof Long
                        || value instanceof Float
                        || value instanceof Double
                        || value instanceof Boolean
                ) {
                    this.params.put(key, String.valueOf(value));
                } else if (value instanceof Date) {
                    // Dates here go through the long overload and become epoch milliseconds, so a
                    // Date with time 1000 is stored as "1000". eventParam(String, Date) instead
                    // stores a formatted date string.
                    eventParam(key, ((Date) value).getTime());
                }
            }
            return this;
        }

        public Builder eventType(EventType eventType) {
            this.type = eventType;
            return this;
        }

        public Builder sendTimely(boolean sendTimely) {
            this.sendTimely = sendTimely;
            return this;
        }
    }
}

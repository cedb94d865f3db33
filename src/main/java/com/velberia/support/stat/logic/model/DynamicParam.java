/*
 * Holds the dynamically supplied parameters as plain nested classes with public fields and no
 * logic of their own: A/B test tags, upload URLs, transport sizes, per-condition upload tactics
 * and per-event settings. The five tactic classes share sendGap and totalSize through BaseTactics,
 * and PowerRemain is the only one that adds a field, percent. Each toString builds a brace-wrapped
 * key=value summary that ends in a newline, so several summaries can be joined one per line.
 */
package com.velberia.support.stat.logic.model;

import java.util.Set;

/**
 * 动态参数实体类
 *
 */
public class DynamicParam {
    /**
     * AB测试标签
     */
    public static class ABTestTag {
        public String abTestName;
        public String groupId;
    }

    /**
     * Url配置
     */
    public static class SendUrl {
        public String urls;
        public String debugUrls;

        @Override
        public String toString() {
            // Prints the fields under the keys d-url and d-debug-url. A null field appears as the
            // text null, because StringBuilder.append renders null that way.
            return new StringBuilder(64)
                    .append("{d-url=").append(urls).append(",")
                    .append("d-debug-url=").append(debugUrls).append("}")
                    .append("\n")
                    .toString();
        }
    }

    /**
     * 传输参数控制
     */
    public static class TransportControl {
        /**
         * Both sizes are zero until they are assigned. toString reports them under the keys gzip
         * and split.
         */
        public int gzipSize;
        public int splitSize;

        @Override
        public String toString() {
            return new StringBuilder(32)
                    .append("{gzip=").append(gzipSize).append(",")
                    .append("split=").append(splitSize).append("}")
                    .append("\n")
                    .toString();
        }
    }

    /**
     * 上传策略的动态参数基类
     */
    public static class BaseTactics {
        /**
         * PowerAndWifi, PowerNotWifi, UsbAndWifi and UseNotWifi add nothing, so they use these two
         * fields and this toString unchanged.
         */
        public int sendGap;
        public int totalSize;

        @Override
        public String toString() {
            return new StringBuilder(32)
                    .append("{sendGap=").append(sendGap).append(",")
                    .append("totalSize=").append(totalSize).append("}")
                    .append("\n")
                    .toString();
        }
    }

    /**
     * 充电且Wify网络下上传数据的动态参数设置
     */
    public static class PowerAndWifi extends BaseTactics {
    }

    /**
     * 充电且非Wify网络下上传数据的动态参数设置
     */
    public static class PowerNotWifi extends BaseTactics {
    }

    /**
     * USB且Wify网络下上传数据的动态参数设置
     */
    public static class UsbAndWifi extends BaseTactics {
    }

    /**
     * 非Wify网络下上传数据的动态参数设置
     */
    public static class UseNotWifi extends BaseTactics {
    }

    /**
     * 按剩余电量percent上传数据的动态参数设置
     */
    public static class PowerRemain extends BaseTactics {
        public int percent;

        /**
         * Replaces the base summary so that percent sits between sendGap and totalSize. For
         * example, sendGap 60, percent 20 and totalSize 100 print as
         * {sendGap=60,percent=20,totalSize=100}.
         */
        @Override
        public String toString() {
            return new StringBuilder(64)
                    .append("{sendGap=").append(sendGap).append(",")
                    .append("percent=").append(percent).append(",")
                    .append("totalSize=").append(totalSize).append("}")
                    .append("\n")
                    .toString();
        }
    }

    /**
     * Event配置
     */
    public static class Event {
        public String name;
        public String sendUrls;
        public boolean sendTimely;
        public boolean disable;
        public Set<String> encryptAttrs;

        @Override
        public String toString() {
            // A null encryptAttrs prints as an empty value instead of null. The summary keeps a
            // comma just before the closing brace.
            return new StringBuilder(64)
                    .append("{name=").append(name).append(",")
                    .append("url=").append(sendUrls).append(",")
                    .append("send-timely=").append(sendTimely).append(",")
                    .append("disable=").append(disable).append(",")
                    .append("encrypts=").append(encryptAttrs == null ? "" : encryptAttrs.toString()).append(",")
                    .append("}")
                    .append("\n")
                    .toString();
        }
    }
}

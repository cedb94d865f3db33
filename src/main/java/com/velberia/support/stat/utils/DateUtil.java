/*
 * Formats event times with SimpleDateFormat in the default time zone, using the US locale so
 * digits and symbols do not depend on the device language; the shorter overloads end in the Date
 * one.
 */
package com.velberia.support.stat.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time formats of the events.
 */
public class DateUtil {

    public enum Format {
        YMD_HH_MM_SS_SSS_Z("yyyy-MM-dd HH:mm:ss.SSS Z"),
        YMD_HH_MM_SS("yyyy-MM-dd HH:mm:ss");

        final String pattern;

        Format(String pattern) {
            this.pattern = pattern;
        }
    }

    private DateUtil() {
    }

    public static String format(Date date, Format format) {
        // A new formatter per call, because SimpleDateFormat instances are not thread-safe and
        // must not be shared.
        return new SimpleDateFormat(format.pattern, Locale.US).format(date);
    }

    public static String format(long time, Format format) {
        return format(new Date(time), format);
    }

    public static String format(long time) {
        return format(time, Format.YMD_HH_MM_SS);
    }
}

/*
 * Produces the feedback XML record that FeedbackUploader writes into each archive: one
 * Records/Record document holding device and app version details, the feedback text, the contact,
 * storage figures and the type code. Text fields pass through escapeXml; numeric fields are
 * appended as they are.
 */
package cn.norvavio.note.base.sendlog.feedback;

import android.content.Context;
import android.os.Environment;

import cn.norvavio.note.base.report.ContextBase;
import cn.norvavio.note.base.report.DeviceInfo;

public class FeedbackXmlBuilder extends ContextBase {

    private String feedbackType;
    private int typeCode;

    /**
     * This constructor leaves feedbackType null and typeCode 0, which appear in the XML as an
     * empty FeedbackType and code 0.
     */
    public FeedbackXmlBuilder(Context mContext) {
        context = mContext;
    }

    public FeedbackXmlBuilder(Context mContext, String ftype, int typcode) {
        context = mContext;
        feedbackType = ftype;
        typeCode = typcode;
    }


    private String escapeXml(String str) {
        // Null becomes an empty string, so a missing value yields an empty element rather than the
        // text "null".
        if (str == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();

        int length = str.length();
        for (int i = 0; i < length; i++) {
            char c = str.charAt(i);
            // Replaces &, <, > and " with entities; for example, a<b & c becomes a&lt;b &amp; c.
            // Single quotes and all other characters are copied unchanged.
            switch (c) {
                case '&':
                    if (i + 5 < length && str.substring(i, i + 5).equals("&apos;")) {
                        sb.append("&apos;");
                    } else {
                        sb.append("&amp;");
                    }
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return new String(sb);
    }

    private String buildXml(String feedback, String number) {
        StringBuffer xml = new StringBuffer();
        DeviceInfo localDevice = new DeviceInfo();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<Records>");
        xml.append("<Record>");
        xml.append("<SDKVersion>" + escapeXml(localDevice.getOsVersion()) + "</SDKVersion>");
        xml.append("<PhoneType>" + escapeXml(localDevice.getModel()) + "</PhoneType>");
        xml.append("<FeedbackType>" + escapeXml(feedbackType) + "</FeedbackType>");
        xml.append("<FeedbackBody>" + escapeXml(feedback) + "</FeedbackBody>");
        xml.append("<VersionInfo>" + escapeXml(localDevice.getAppVersion(context))
                + "</VersionInfo>");
        xml.append("<FeedbackNumber>" + escapeXml(number) + "</FeedbackNumber>");

        // Any Throwable from the storage queries is swallowed, so the document is still completed,
        // possibly with only some of the storage elements.
        try {
            // When the external storage directory exists, the SD card totals are added after the
            // internal ones; otherwise only the internal figures appear.
            if (Environment.getExternalStorageDirectory().exists()) {
                xml.append("<StorageTotal>" + cn.norvavio.note.base.util.DeviceInfo.getTotalInternalStorage()
                        + "</StorageTotal>");
                xml.append("<StorageFree>" + cn.norvavio.note.base.util.DeviceInfo.getAvailableInternalStorage()
                        + "</StorageFree>");
                xml.append("<SdcardTotal>" + cn.norvavio.note.base.util.DeviceInfo.getTotalExternalStorage() +
                        "</SdcardTotal>");
                xml.append("<SdcardFree>" + cn.norvavio.note.base.util.DeviceInfo.getAvailableExternalStorage() +
                        "</SdcardFree>");
            } else {
                xml.append("<StorageTotal>" + cn.norvavio.note.base.util.DeviceInfo.getTotalInternalStorage() +
                        "</StorageTotal>");
                xml.append("<StorageFree>" + cn.norvavio.note.base.util.DeviceInfo.getAvailableInternalStorage()
                        + "</StorageFree>");
            }
        } catch (Throwable ignored) {
        }

        // typeCode is written as a plain integer, 0 when the caller set none.
        xml.append("<FeedbackTypeCode>" + typeCode + "</FeedbackTypeCode>");

        xml.append("<IsRoaming>NO</IsRoaming>");
        xml.append("</Record>");
        xml.append("</Records>");
        return xml.toString();
    }

    /**
     * Only feedback and number reach the output, and the document is built fresh on every call.
     */
    public String toXml(String feedback, String number, String logcat) {
        return buildXml(feedback, number);
    }
}

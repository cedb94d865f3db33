/*
 * Builds one crash record as an XML string: generateReport gathers OS, model and app version
 * through DeviceInfo, the package name from the stored context, and the caller's crash origin,
 * save info and stack trace. Every text passes through escapeXml before it goes between tags.
 */
package cn.norvavio.note.base.report;

import android.content.Context;

/**
 * Writes the crash report (crashlog.xml): app and device facts, where the crash came from, what
 * was being saved, and the stack trace.
 */
public class CrashReportBuilder extends ContextBase {

    public CrashReportBuilder(Context context) {
        this.context = context;
    }

    /**
     * Escapes the four characters that could break element text, and turns null into an empty
     * element, so a null saveInfo yields <SaveInfo></SaveInfo>.
     */
    private static String escapeXml(String str) {
        if (str == null) {
            return "";
        }
        // & is replaced first; doing it later would turn the &lt; produced for < into &amp;lt;.
        return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public String generateReport(String stackTrace, String crashFrom, String saveInfo) {
        DeviceInfo device = new DeviceInfo();
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<Records><Record>");
        xml.append("<SDKVersion>").append(escapeXml(device.getOsVersion())).append("</SDKVersion>");
        xml.append("<PhoneType>").append(escapeXml(device.getModel())).append("</PhoneType>");
        xml.append("<VersionInfo>").append(escapeXml(device.getAppVersion(context))).append("</VersionInfo>");
        xml.append("<PackageName>").append(escapeXml(context.getPackageName())).append("</PackageName>");
        xml.append("<CrashFrom>").append(escapeXml(crashFrom)).append("</CrashFrom>");
        xml.append("<SaveInfo>").append(escapeXml(saveInfo)).append("</SaveInfo>");
        xml.append("<CrashStack>").append(escapeXml(stackTrace)).append("</CrashStack>");
        // Milliseconds since the epoch; being a plain number, it needs no escaping.
        xml.append("<CrashTime>").append(System.currentTimeMillis()).append("</CrashTime>");
        xml.append("</Record></Records>");
        return xml.toString();
    }
}

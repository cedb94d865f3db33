/*
 * Assembles a flat string map of device details for a report. It combines the ABI and page passed
 * in with hardware, storage, memory, build and kernel values read from DeviceInfo and Build, and
 * adds the caller's entries last.
 */
package cn.norvavio.apm.common.data;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import support.DeviceInfo;

import java.util.HashMap;

public final class BusContent {
    private BusContent() {
    }

    public static HashMap<String, String> create(Context context, String abiType, String activePage, HashMap<String, String> contents) {
        // The starting capacity counts the fixed entries plus each caller entry. It is only a
        // sizing hint, so a wrong count does not change the result.
        int capacity = 12;
        if (contents != null) {
            capacity += contents.size();
        }

        HashMap<String, String> content = new HashMap<>(capacity);
        // Index 0 is read as total storage and index 1 as free storage below.
        long[] space = DeviceInfo.getStorageSpace();
        ActivityManager.MemoryInfo memoryInfo = DeviceInfo.getMemoryInfo(context);

        content.put("abi_type", abiType);
        content.put("active_page", activePage);
        content.put("abiList", DeviceInfo.getAbiList());
        content.put("manufacturer", Build.MANUFACTURER);
        content.put("model", Build.MODEL);
        content.put("totalSpace", DeviceInfo.formatSize(space[0]));
        content.put("freeSpace", DeviceInfo.formatSize(space[1]));
        content.put("totalMemory", DeviceInfo.formatSize(memoryInfo.totalMem));
        content.put("freeMemory", DeviceInfo.formatSize(memoryInfo.availMem));
        content.put("fingerprint", Build.FINGERPRINT);
        content.put("kernelVersion", DeviceInfo.getKernelVersion());
        // Caller entries go in last, so a caller key such as model overwrites the device value of
        // the same name.
        if (contents != null) {
            content.putAll(contents);
        }
        return content;
    }
}

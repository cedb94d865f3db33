/*
 * Decides whether the device clock can be trusted and, if not, measures its offset from NTP time
 * into TimePicker. init first checks the system auto-time setting, then a cached offset tied to
 * the boot instant. Only when neither applies does it schedule background NTP queries on a
 * single-thread executor, which retries until one succeeds. Results are persisted so that later
 * starts within the same boot can reuse them.
 */
package com.velberia.support.stat.logic.control;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import com.velberia.support.stat.config.TimePicker;
import com.velberia.support.stat.net.SntpClient;
import com.velberia.support.stat.utils.LogUtil;
import com.velberia.support.stat.utils.PreUtils;
import com.velberia.support.stat.utils.Utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TimeRegulater {
    /**
     * Default NTP host; init may replace it with the device's global ntp_server setting.
     */
    private String ntp_server = "pool.ntp.org";
    /**
     * Single worker thread, shut down after the first successful NTP query.
     */
    final ScheduledExecutorService service;

    private TimeRegulater() {
        service = Executors.newScheduledThreadPool(1);
    }

    // Retries every 10 seconds until an NTP request succeeds, then caches the offset and stops.
    private void asyncInitTie(final long currentStartupTime) {
        service.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                SntpClient client = new SntpClient();
                if (client.requestTime(ntp_server, 30000)) {
                    // Adds the realtime elapsed since the client's reference point to its NTP
                    // time. The offset is the local clock minus that value, e.g. a local clock
                    // 5000 ms ahead gives an offset of 5000.
                    long result = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference();
                    TimePicker.timeVerified = true;
                    TimePicker.timeOffset = System.currentTimeMillis() - result;

                    // Caching the boot instant together with the offset lets init reuse this
                    // offset until the device reboots or its clock changes.
                    PreUtils.putLong("systemStartupTime", currentStartupTime);
                    PreUtils.putLong("timeOffset", TimePicker.timeOffset);
                    LogUtil.d("Get NTP time : {} success ,and update local cache !", result);
                    service.shutdown();
                } else {
                    LogUtil.d("Get NTP time failure");
                }
            }
        }, 0, 10, TimeUnit.SECONDS);
    }

    public static TimeRegulater getInstance() {
        return InstanceHolder.timeRegulater;
    }

    public void init(final Context context) {
        if (context instanceof Application) {
            // The global ntp_server setting is read only from an Application context on API 17 and
            // later.
            if (Build.VERSION.SDK_INT >= 17) {
                String ntpServer = Settings.Global.getString(((Application) context).getContentResolver(), "ntp_server");
                if (!Utils.isEmpty(ntpServer)) {
                    ntp_server = ntpServer;
                }
            }
        }

        // Wall-clock instant of boot: the current time minus the realtime since boot. It stays
        // constant within a boot unless the clock is changed.
        long currentStartupTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        TimePicker.systemStartupTime = currentStartupTime;
        int automaticTime = 0;
        if (context != null) {
            automaticTime = Settings.System.getInt(context.getContentResolver(), "auto_time", 0);
        }
        // With automatic time on, the clock is marked verified and no offset is set or fetched.
        if (automaticTime > 0) {
            TimePicker.timeVerified = true;
            LogUtil.d("Phone has turned on automatic time synchronization");
            return;
        }

        long preStartupTime = PreUtils.getLong("systemStartupTime", 0);
        long timeOffset = PreUtils.getLong("timeOffset", 0);
        // A cached boot instant within 1000 ms of the current one means the same boot with an
        // unchanged clock, so the cached offset applies; e.g. 1700 against 2500 differs by 800 and
        // is reused. A zero (nothing cached) or a larger difference falls through to a fresh NTP
        // query.
        if (preStartupTime == 0) {
            LogUtil.d("Get NTP Server time after first installed ");
        } else if (Math.abs(currentStartupTime - preStartupTime) <= 1000l) {
            TimePicker.timeVerified = true;
            TimePicker.timeOffset = timeOffset;
            LogUtil.d("Local time is verified by cache!");
            return;
        } else {
            LogUtil.d("Startup time cached not equals currentStartupTime");
        }
        asyncInitTie(currentStartupTime);
    }

    public static final class InstanceHolder {

        private static TimeRegulater timeRegulater = new TimeRegulater();
    }
}

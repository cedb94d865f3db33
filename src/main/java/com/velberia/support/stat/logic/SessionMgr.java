/*
 * Holds the current session as a random UUID plus a start time, both fixed when the wrapper is
 * created. reset replaces the wrapper with a fresh pair, and duration is measured from its start
 * on the regulated clock.
 */
package com.velberia.support.stat.logic;

import com.velberia.support.stat.config.FrequentAgent;
import com.velberia.support.stat.utils.Utils;

public class SessionMgr {

    private SessionWrapper mWrapper = new SessionWrapper();

    private SessionMgr() {
    }

    public static SessionMgr getInstance() {
        return InstanceHolder.sInstance;
    }

    /**
     * Elapsed time in regulateTime units since the current session began; for example, a start of
     * 1,000 and a current time of 61,000 gives 60,000.
     */
    public long getSessionDuration() {
        return FrequentAgent.regulateTime() - mWrapper.startTime;
    }

    public String getSessionId() {
        return mWrapper.id;
    }

    public void init() {
    }

    public void reset() {
        mWrapper = new SessionWrapper();
    }

    private static final class InstanceHolder {
        private static final SessionMgr sInstance = new SessionMgr();
    }

    private static final class SessionWrapper {
        private String id;

        private long startTime;

        public SessionWrapper() {
            // init id.
            id = generalSessionId();
            // init time.
            startTime = FrequentAgent.regulateTime();
        }

        private String generalSessionId() {
            return Utils.uuid();
        }

    }
}

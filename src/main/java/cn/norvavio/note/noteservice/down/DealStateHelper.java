/*
 * Keeps note-count sync state per guid in the MMKV store named "note_num_state": a server update
 * time and a server count, each under its prefix plus "_" plus guid. A separate processed flag is
 * keyed by update time plus guid, so each new update time reads as not yet dealt with. Missing
 * entries read as 0 or false.
 */
package cn.norvavio.note.noteservice.down;

import com.tencent.mmkv.MMKV;

public final class DealStateHelper {
    private static final String SP_NAME = "note_num_state";
    private static final String KEY_TIME = "server_update_time";
    private static final String KEY_COUNT = "server_count";
    public final static DealStateHelper INSTANCE = new DealStateHelper();

    private DealStateHelper() {
    }


    public final long getNoteNumUpdateTime(String guid) {
        long serverTime = MMKV.mmkvWithID(SP_NAME).getLong(KEY_TIME + "_" + guid, 0L);
        return serverTime;
    }

    public final long getNoteNumServerCount(String guid) {
        long serverCount = MMKV.mmkvWithID(SP_NAME).getLong(KEY_COUNT + "_" + guid, 0L);
        return serverCount;
    }


    public final void updateNoteNumUpdateTime(long updateTime, String guid) {
        MMKV.mmkvWithID(SP_NAME).putLong(KEY_TIME + "_" + guid, updateTime);
    }

    public final void updateNoteNumServerCount(long serverCount, String guid) {
        MMKV.mmkvWithID(SP_NAME).putLong(KEY_COUNT + "_" + guid, serverCount);
    }

    /**
     * Example: with time 42 stored for guid "g", `setDealState("g")` writes key "42_g", so
     * `isDeal(42, "g")` is true while `isDeal(43, "g")` stays false.
     */
    public final boolean isDeal(long updateTime, String guid) {
        return MMKV.mmkvWithID(SP_NAME).getBoolean(updateTime + "_" + guid, false);
    }

    /**
     * Marks whatever time is currently stored, so `updateNoteNumUpdateTime` must run first; with
     * no time stored it marks "0_" plus guid.
     */
    public final void setDealState(String guid) {
        long localTime = getNoteNumUpdateTime(guid);
        MMKV.mmkvWithID(SP_NAME).putBoolean(localTime + "_" + guid, true);
    }
}

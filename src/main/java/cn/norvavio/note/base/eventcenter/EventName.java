/*
 * Keys of EventCenter's subscriber lists, one for each editor or preview event.
 */
package cn.norvavio.note.base.eventcenter;

/**
 * Names of the in-process events delivered through EventCenter.
 */
public enum EventName {
    EDIT_NOTE_LOGIN,
    EDIT_NOTE_STOP_PLAY_AUDIO,
    EDIT_NOTE_STOP_RECORD_AUDIO,
    EDIT_NOTE_TOP_BACK_PRESS,
    PREVIEW_NOTE_RESTORE,
    PREVIEW_NOTE_SHIFT_DELETE
}

/*
 * A single callback that receives an event code.
 */
package cn.norvavio.note.core;

/**
 * 接收 NoteCore.fireEvent 发出的事件。
 */
public interface Observer {
    void onEvent(int event);
}

/*
 * Receives an integer state change together with its userDriven flag.
 */
package cn.norvavio.note.edit.ui.gesture;

public interface StateListener {
    void onStateChanged(int state, boolean userDriven);
}

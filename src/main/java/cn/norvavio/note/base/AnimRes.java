/*
 * Re-exports one animation id under the same name from a constant class that cannot be
 * instantiated.
 */
package cn.norvavio.note.base;

/**
 * Animation ids used by the base classes.
 */
public final class AnimRes {

    public final static int home_passcode_wrong_code_vibration = R.anim.home_passcode_wrong_code_vibration;

    private AnimRes() {
    }
}

/*
 * Shows the network error tip, then reports a null result, which is how a caller sees a failed
 * theme load.
 */
package cn.norvavio.note.theme;

import cn.norvavio.note.common.NetworkErrorTip;

class NotifyErrorTask implements Runnable {

    final OnlineThemeCallback owner;
    NotifyErrorTask(OnlineThemeCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        NetworkErrorTip.show();
        owner.callback.onResult(null);
    }
}

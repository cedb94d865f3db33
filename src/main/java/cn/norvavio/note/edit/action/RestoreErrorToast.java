/*
 * Shows the toast for a failed restore when EventCenter runs it. Codes 1003 and 1004 get the
 * shift-deleted message, and PREVIEW_NOTE_SHIFT_DELETE is posted first if the callback had
 * received a non-empty id list. Any other code falls back to a network message: timeout when
 * connected, invalid network when not.
 */
package cn.norvavio.note.edit.action;

import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.base.eventcenter.EventName;
import cn.norvavio.note.base.util.NetworkUtil;
import cn.norvavio.note.base.util.ToastUtil;
import cn.norvavio.note.res.StringRes;

class RestoreErrorToast implements Runnable {
   final int code;
   final RestoreCallback callback;

   RestoreErrorToast(RestoreCallback callback, int code) {
      this.callback = callback;
      this.code = code;
   }

   public void run() {
      // Every branch assigns toastId, so the initial -1 never reaches showToast.
      int toastId = -1;
      switch(this.code) {
      case 1003:
         if (this.callback.restoredNoteIds != null && this.callback.restoredNoteIds.size() != 0) {
            EventCenter.getInstance().postEvent(EventName.PREVIEW_NOTE_SHIFT_DELETE);
         }

         toastId = StringRes.note_shift_deleted;
         break;
      case 1004:
         if (this.callback.restoredNoteIds != null && this.callback.restoredNoteIds.size() != 0) {
            EventCenter.getInstance().postEvent(EventName.PREVIEW_NOTE_SHIFT_DELETE);
         }

         toastId = StringRes.note_shift_deleted;
         break;
      default:
         toastId = NetworkUtil.isConnectedToNetwork(AppBase.getInstance()) ? StringRes.public_network_timeout : StringRes.public_network_invalid;
      }

      ToastUtil.showToast(toastId);
   }
}

/*
 * Receives the outcome of a note restore. Restored ids are kept here, and success posts the
 * restore event and records a stat. An error is handed to a RestoreErrorToast posted through
 * EventCenter, which reads these kept ids when it runs.
 */
package cn.norvavio.note.edit.action;

import cn.norvavio.note.base.ResultCallback;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.base.eventcenter.EventName;
import cn.norvavio.note.base.stat.Statistics;

import java.util.List;

class RestoreCallback implements ResultCallback<List<String>> {
   List<String> restoredNoteIds;

   public void onDeliverData(List<String> data) {
      this.restoredNoteIds = data;
   }

   public void onSuccess() {
      EventCenter.getInstance().postEvent(EventName.PREVIEW_NOTE_RESTORE);
      Statistics.recordEvent("recycle_preview_recovery");
   }

   public void onError(int code, String msg) {
      EventCenter.getInstance().post(new RestoreErrorToast(this, code));
   }
}

/*
 * WorkManager job that asks `NoteServiceClient` to sync notes and then groups for the online user.
 * Without a user, account id or session id, it reports success and syncs nothing. Any exception is
 * logged and the run reports failure.
 */
package cn.norvavio.note.noteservice.down;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import cn.norvavio.note.model.UserInfo;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;
import cn.norvavio.note.base.LogUtil2;

public class SyncWorker extends Worker {
    private static final String TAG = "SyncWorker";

    public SyncWorker(@NonNull Context context,
                      @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        try {
            UserInfo onlineUser = NoteServiceClient.getInstance().getOnlineUser();
            String accountId = onlineUser == null ? null : onlineUser.getAccountId();
            String sessionId = onlineUser == null ? null : onlineUser.getSessionId();

            // Success rather than failure is returned here, so a signed-out state counts as a
            // finished run.
            if (TextUtils.isEmpty(accountId) || TextUtils.isEmpty(sessionId)) {
                return ListenableWorker.Result.success();
            }

            // The note service runs both syncs; notes are asked for before groups.
            NoteServiceClient.getInstance().syncNotes(sessionId, accountId, false, null);
            NoteServiceClient.getInstance().syncGroups(sessionId, accountId, false, null);
            return ListenableWorker.Result.success();
        } catch (Exception e) {
            LogUtil2.error(TAG, "SyncWorker doWork error", e);
        }
        return ListenableWorker.Result.failure();
    }
}

/*
 * Runs a background two-step save for a NoteCore: the current paragraphs are written to a snapshot
 * file under the note's base directory, then that file is copied over the note file itself. start2
 * launches a worker thread, and claimRun lets only one worker proceed at a time. The canceled flag
 * lets NoteCore.setActive discard a run in progress. On success the snapshot is deleted, the
 * core's callback is notified and the core is marked inactive.
 */
package cn.norvavio.note.core;

import cn.norvavio.note.core.util.FileUtils;
import java.io.File;
import java.io.IOException;

public class NoteBackup {
    private final NoteCore  core;
    /**
     * Directory "<base dir>/backup"; the snapshot file is "note" inside it.
     */
    private final String    backupPath;
    private       boolean   canceled;
    private       boolean   running;
    private       boolean   restoreFailed;

    public NoteBackup(NoteCore core) {
        this.core = core;
        this.backupPath = core.getBaseDir() + "/backup";
        this.canceled = false;
        this.running = false;
    }

    /**
     * A plain file sitting at the backup path is deleted first so the directory can be created.
     * Any exception from saveTo counts as failure.
     */
    private boolean doBackup() {
        File file = new File(this.backupPath);
        if (file.isFile()) {
            FileUtils.deleteFile(file);
        }

        if (!file.exists()) {
            file.mkdirs();
        }

        try {
            return this.core.saveTo(this.backupPath + "/" + "note");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * restoreFailed is reset on each call and set only when the copy throws, so start2 reads it
     * right after this call.
     */
    private void restoreFromBackup() {
        this.restoreFailed = false;
        try {
            File backup = new File(this.backupPath + "/" + "note");
            File note = new File(this.core.getDir());
            FileUtils.copyFile(backup, note);
        } catch (IOException e) {
            e.printStackTrace();
            this.restoreFailed = true;
        }

    }

    /**
     * Synchronized re-check of the start conditions. Setting running here stops a second thread
     * from claiming the same run.
     */
    private synchronized boolean claimRun() {
        if (this.core.isRunning() && !this.running && !this.core.isClosed()) {
            this.running = true;
            return true;
        }
        return false;
    }

    /**
     * This unsynchronized check only avoids starting a pointless thread; the real claim happens
     * inside the thread through claimRun.
     */
    public void start2() {
        if (this.core.isRunning() && !this.running && !this.core.isClosed()) {
            (new Thread(new Runnable() {
                public void run() {
                    if (NoteBackup.this.claimRun()) {
                        System.out.println("NoteCore start backup...");
                        NoteBackup.this.canceled = false;

                        boolean ok;
                        NoteBackup.this.running = true;
                        ok = NoteBackup.this.doBackup();
                        if (!ok) {
                            System.out.println("NoteCore backup is failed!!!!");
                            NoteBackup.this.clearBackup();
                            NoteBackup.this.running = false;
                        } else {
                            // A cancel or close that happened during doBackup discards the
                            // snapshot instead of copying it over the note file.
                            if (!NoteBackup.this.canceled && !NoteBackup.this.core.isClosed()) {
                                System.out.println("NoteCore start backup done.");
                                NoteBackup.this.restoreFromBackup();
                                if (NoteBackup.this.restoreFailed) {
                                    System.out.println("NoteCore backup restore is failed!!!!");
                                } else {
                                    NoteBackup.this.clearBackup();
                                    NoteBackup.this.core.notifyListener();
                                    NoteBackup.this.core.setActive(false);
                                }
                            } else {
                                System.out.println("NoteCore backup is canceled.");
                                NoteBackup.this.clearBackup();
                            }
                            NoteBackup.this.running = false;
                        }

                        System.out.println("NoteCore end backup...");

                    }
                }
            })).start();
        }
    }

    /**
     * Canceling also clears running so a rescheduled start2 can claim a new run.
     */
    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
        if (this.canceled) {
            this.running = false;
        }

    }

    public void clearBackup() {
        FileUtils.deleteRecursively(new File(this.backupPath));
    }

    public boolean isRunning() {
        return this.running;
    }
}

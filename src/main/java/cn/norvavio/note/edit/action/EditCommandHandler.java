/*
 * Turns string command ids from the note editor into actions on the edit view and its note,
 * covering text-style and selection operations, tool panels, star, group, reminder, delete,
 * restore, share and export. executeCommand maps each id to a small byte code, and a second switch
 * runs the matching work. Edit operations open a transaction on the note's restore manager before
 * they run, and the transaction is committed after the switch. Dialog and service commands return
 * before that commit. Service calls go through NoteService2 with callbacks, and several results
 * that touch the view are posted back to it before being applied. The only state kept here is the
 * edit view and the time of the last accepted command.
 */
package cn.norvavio.note.edit.action;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.Callback;
import cn.norvavio.note.base.LogUtil2;
import cn.norvavio.note.base.NoteService2;
import cn.norvavio.note.base.dialog.CustomDialog;
import cn.norvavio.note.base.dialog.OkCancelDialog;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.base.eventcenter.EventName;
import cn.norvavio.note.base.remind.RemindDialog;
import cn.norvavio.note.base.sharedstorage.PersistentPublicKeys;
import cn.norvavio.note.base.sharedstorage.PersistentsMgr;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.base.util.Environment2;
import cn.norvavio.note.base.util.NetworkUtil;
import cn.norvavio.note.base.util.ToastUtil;
import cn.norvavio.note.base.permission.AutoStartManager;
import cn.norvavio.note.base.permission.PermissionHelper;
import cn.norvavio.note.core.KNoteRestoreManager.KRestoreType;
import cn.norvavio.note.core.KParagraph;
import cn.norvavio.note.core.NoteCore;
import cn.norvavio.note.core.NoteSummary;
import cn.norvavio.note.core.util.FileUtils;
import cn.norvavio.note.edit.NoteEditView;
import cn.norvavio.note.edit.NoteEditView2;
import cn.norvavio.note.edit.share.KPreviewView;
import cn.norvavio.note.edit.share.NoteShareActivity;
import cn.norvavio.note.edit.ui.tool.statistic.StatisticDialog;
import cn.norvavio.note.res.ColorRes;
import cn.norvavio.note.res.StringRes;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one edit view for its whole lifetime. Every command reads the note, selection, views and
 * menus from it at call time, so no note state is cached in this class.
 */
public class EditCommandHandler {
   private NoteEditView editView;
   /**
    * Wall-clock milliseconds of the last command that executeCommand accepted. It starts at 0, so
    * the first command is not treated as a repeat.
    */
   private long lastActionTime;

   public EditCommandHandler(NoteEditView view) {
      this.editView = view;
   }

   /**
    * Each apply helper from here to applyHeadingStyle runs one selection operation. executeCommand
    * opens a MODIFY_STYLE transaction before calling the helper and commits it afterwards.
    */
   private void applyCheckList() {
      this.editView.getNote().getSelection().cancelEdit();
   }

   private void applyNumberList() {
      this.editView.getNote().getSelection().copy();
   }

   private void applyBulletList() {
      this.editView.getNote().getSelection().focus();
   }

   private void applyBodyStyle() {
      this.editView.getNote().getSelection().save();
   }

   private void applyTitleStyle() {
      this.editView.getNote().getSelection().selectAll();
   }

   private void applyHeadingStyle() {
      this.editView.getNote().getSelection().redo();
   }

   /**
    * Tool 1 behaves as a toggle: if it is already selected, -1 is passed to close it, and any
    * other state opens it. Nothing happens while the tool views are absent.
    */
   private void togglePicturePanel() {
      if (this.editView.getViews() != null) {
         this.editView.getViews().selectTool(this.editView.getViews().getSelectedTool() == 1 ? -1 : 1);
      }
   }

   /**
    * Same toggle for tool 2. If 2 is selected, -1 is passed; otherwise 2 is.
    */
   private void toggleFormatPanel() {
      if (this.editView.getViews() != null) {
         this.editView.getViews().selectTool(this.editView.getViews().getSelectedTool() == 2 ? -1 : 2);
      }
   }

   /**
    * Runs inside the INSERT_PARAGRAPH transaction that executeCommand opens and commits. The
    * cursor's paragraph index must be a valid index into the paragraph list, or get throws.
    */
   private void insertParagraph() {
      int currentIndex = this.editView.getNote().getSelection().getCursor().getParaIndex();
      KParagraph parag = (KParagraph)this.editView.getNote().getParagraphs().get(currentIndex);
      // Container paragraphs are left as they are. The surrounding transaction still opens and
      // commits, with no change inside it.
      if (!parag.isContainer()) {
         this.editView.getNote().getSelection().cut();
         // Input is restarted only for the NoteEditView2 variant, and only when it has an input
         // manager. A plain NoteEditView skips this step.
         if (this.editView instanceof NoteEditView2) {
            NoteEditView2 view2 = (NoteEditView2)this.editView;
            if (view2.getInputManager() != null) {
               view2.getInputManager().restartInput2();
            }
         }
      }

   }

   // Commands arriving within 200 ms of the previous one count as a repeat.
   private boolean isRapidRepeat() {
      boolean isRapidRepeat = false;
      long t2 = System.currentTimeMillis();
      // Math.abs means a clock that moved back by less than 200 ms also counts as a repeat.
      // Example: last 10000, now 10150 gives 150 < 200, so it is a repeat; now 10200 gives 200,
      // which is not.
      if (Math.abs(t2 - this.lastActionTime) < 200L) {
         isRapidRepeat = true;
      }

      return isRapidRepeat;
   }

   private void markActionTime() {
      this.lastActionTime = System.currentTimeMillis();
   }

   /**
    * Asks for confirmation before calling shiftDeleteNote2 for the current note id. Cancel does
    * nothing, and touching outside the dialog does not close it.
    */
   private void confirmShiftDelete() {
      CustomDialog adlgTips = new CustomDialog(this.editView.getContext());
      adlgTips.setMessageRes(StringRes.note_shift_delete_msg);
      adlgTips.setPositiveButtonById(StringRes.note_eidt_delete, ColorRes.phone_public_dialog_highlight_color, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            NoteService2.shiftDeleteNote2(EditCommandHandler.this.editView.getNoteId(), new Callback<Boolean>() {
               public void onResult(Boolean res) {
                  if (res) {
                     EventCenter.getInstance().postEvent(EventName.PREVIEW_NOTE_SHIFT_DELETE);
                     Statistics.recordEvent("recycle_preview_delete");
                  } else {
                     // The failure toast depends on connectivity: with a network connected the
                     // message is the timeout one, and without one it is the invalid-network one.
                     ToastUtil.showToast(NetworkUtil.isConnectedToNetwork(AppBase.getInstance()) ? StringRes.public_network_timeout : StringRes.public_network_invalid);
                  }

               }
            });
         }
      });
      adlgTips.setNegativeButtonById(StringRes.public_cancel, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
         }
      });
      adlgTips.setCanceledOnTouchOutside(false);
      adlgTips.show();
   }

   private void shareNote() {
      // The page layouts go to the share screen through the static KPreviewView.sharedPageList,
      // not the Intent, so the field must be set before startActivity. Only the note directory
      // travels as an extra.
      KPreviewView.sharedPageList = this.editView.getLayouts();
      Intent intent = new Intent(this.editView.getContext(), NoteShareActivity.class);
      intent.putExtra("cn.norvavio.note.edit.share.KPreviewView.filePath", this.editView.getNote().getDir());
      this.editView.getContext().startActivity(intent);
   }

   /**
    * Builds a bundle under the app's external files directory. export/core holds copies of the
    * note's images and the saved note, and export holds an optional thumbnail and conf.xml. Each
    * run deletes the previous bundle first. Image-copy and write errors are printed and skipped,
    * so a partial bundle can remain.
    */
   private void exportNote() {
      NoteCore note = this.editView.getNote();
      Context context = this.editView.getContext();
      File extFilesFir = context.getExternalFilesDir((String)null);
      File exportDir = new File(extFilesFir, "export");
      // Removes any earlier export. If a plain file sits at that path, it is deleted as well so
      // that mkdirs can create the directory.
      FileUtils.deleteRecursively(exportDir);
      if (exportDir.exists() && exportDir.isFile()) {
         FileUtils.deleteFile(exportDir);
      }

      if (!exportDir.exists()) {
         exportDir.mkdirs();
      }

      String bundleDir = exportDir.getAbsolutePath();
      File workDir = new File(bundleDir, "core");
      FileUtils.deleteRecursively(workDir);
      if (!workDir.exists()) {
         workDir.mkdirs();
      }

      List<String> images = note.getImagePaths();

      // Image paths are relative to the note's base directory and keep the same relative name
      // under core. Example: "a.png" is copied from baseDir/a.png to export/core/a.png.
      for(int i = 0; i < images.size(); ++i) {
         String imagePath = note.getBaseDir() + "/" + (String)images.get(i);

         try {
            FileUtils.copyFile(new File(imagePath), new File(workDir, (String)images.get(i)));
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      note.saveTo(workDir + "/note");
      NoteSummary summary = note.summarize();
      String thumb = null;
      // A thumbnail is created in the export directory only when the summary has a picture.
      // Otherwise thumb_key is written empty.
      if (summary.picturePath != null) {
         thumb = cn.norvavio.note.edit.util.FileUtils.createThumbnail(summary.picturePath, exportDir.getAbsolutePath(), context);
      }

      File infoFile = new File(exportDir, "conf.xml");
      // The XML is built by plain string appends. The body text is escaped for XML. The id, order
      // and empty title are fixed values.
      StringBuilder exportInfo = new StringBuilder();
      exportInfo.append("<note>\n");
      exportInfo.append("<id>").append("NOTE_PRESET_33333333333333333333").append("</id>\n");
      exportInfo.append("<order>").append("3").append("</order>\n");
      exportInfo.append("<title>").append("").append("</title>\n");
      // htmlEncode escapes <, >, & and quotes, so body text cannot break the surrounding XML.
      exportInfo.append("<body>").append(TextUtils.htmlEncode(String.valueOf(summary.body))).append("</body>\n");
      exportInfo.append("<thumb_key>");
      if (thumb != null) {
         exportInfo.append(thumb);
      }

      exportInfo.append("</thumb_key>\n");
      exportInfo.append("<remind>").append(false).append("</remind>\n");
      exportInfo.append("</note>").append("\n");
      FileOutputStream fos = null;
      BufferedOutputStream bos = null;

      try {
         // Overwrites conf.xml, since append is false. getBytes uses the platform default charset,
         // which is UTF-8 on Android.
         fos = new FileOutputStream(infoFile, false);
         bos = new BufferedOutputStream(fos);
         bos.write(exportInfo.toString().getBytes());
         bos.flush();
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         // Closing the buffered stream also closes fos, so the later fos.close acts on a stream
         // that is already closed.
         try {
            if (bos != null) {
               bos.close();
            }

            if (fos != null) {
               fos.close();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

      }

   }

   /**
    * Only runs while the tool views exist. If the microphone permission is not granted yet, it is
    * asked for and the edit view handles it like back; the grant dispatches ID_RECORD again.
    * Otherwise the current tool is selected again so it can refresh, and recording toggles.
    */
   private void startRecording() {
      if (this.editView.getViews() != null) {
         // The context is cast to Activity, so this path needs an edit view hosted in an Activity.
         boolean ok = PermissionHelper.checkOrRequestPermission((Activity)this.editView.getContext(), "android.permission.RECORD_AUDIO", true);
         if (!ok) {
            this.editView.handleBack();
         } else {
            this.editView.getViews().selectTool(this.editView.getViews().getSelectedTool());
            this.editView.getViews().getMenuPanel().toggleRecording();
         }
      }

   }

   private void toggleStar() {
      // Flips the star: 0 becomes 1, and any other value becomes 0.
      final int state = this.editView.getStarState() == 0 ? 1 : 0;
      NoteService2.starNote2(this.editView.getNoteId(), state, new Callback<Boolean>() {
         public void onResult(Boolean ok) {
            // The callback's Boolean is not read. The view takes the new state on its own thread
            // once the service answers.
            EditCommandHandler.this.editView.post(new Runnable() {
               public void run() {
                  EditCommandHandler.this.editView.setStarState(state, true);
               }
            });
         }
      });
   }

   private void moveToGroup() {
      List<String> ids = new ArrayList();
      ids.add(this.editView.getNoteId());
      // Sends a one-item id list to the group dialog, together with whether the note has a
      // reminder and whether it already belongs to a group.
      NoteService2.showSaveToGroupDialog2(this.editView.getContext(), ids, this.editView.getRemindTime() > 0L, !TextUtils.isEmpty(this.editView.getGroupId()), new Callback<String>() {
         public void onResult(final String groupId) {
            // The chosen group id is applied through EventCenter.post. updateRemind then re-reads
            // the stored reminder so the view matches it.
            EventCenter.getInstance().post(new Runnable() {
               public void run() {
                  EditCommandHandler.this.editView.setGroupId(groupId, true);
                  EditCommandHandler.this.updateRemind((Runnable)null);
               }
            });
         }
      });
   }

   /**
    * Public entry point for the delete confirmation. The dialog shows no message, and its theme
    * hook is left empty.
    */
   public void showDeleteDialog() {
      final OkCancelDialog dialog = new OkCancelDialog(this.editView.getContext()) {
         @Override
         protected void applyThemeColors() {
         }
      };
      dialog.hideMessage();
      dialog.setOkText(this.editView.getResources().getString(StringRes.note_eidt_delete));
      dialog.setOkListener(new View.OnClickListener() {
         public void onClick(View v) {
            dialog.dismiss();
            // A running note goes through saveNote; after that it is closed and the back event is
            // posted.
            if (EditCommandHandler.this.editView.getNote().isRunning()) {
               EditCommandHandler.this.saveNote(new Runnable() {
                  public void run() {
                     EditCommandHandler.this.editView.getNote().close();
                     EventCenter.getInstance().postEvent(EventName.EDIT_NOTE_TOP_BACK_PRESS);
                  }
               });
            } else {
               // Otherwise the note is deleted by the service and then closed whatever the result.
               // The back event is posted only when the delete returns true.
               NoteService2.deleteNote2(EditCommandHandler.this.editView.getNoteId(), new Callback<Boolean>() {
                  public void onResult(Boolean ok) {
                     EditCommandHandler.this.editView.getNote().close();
                     if (ok) {
                        EventCenter.getInstance().postEvent(EventName.EDIT_NOTE_TOP_BACK_PRESS);
                     }

                  }
               });
            }

         }
      });
      dialog.show();
   }

   private void updateRemind(final Runnable onDone) {
      // Reads the stored reminder as a two-slot array, with time at index 0 and type at index 1.
      // The array needs at least two entries.
      NoteService2.getRemind2(this.editView.getNoteId(), new Callback<long[]>() {
         public void onResult(final long[] remind) {
            try {
               EditCommandHandler.this.editView.post(new Runnable() {
                  public void run() {
                     long remindTime = remind[0];
                     int remindType = Long.valueOf(remind[1]).intValue();
                     // The reminder is applied only when time or type differs from the view, so an
                     // unchanged reminder does not re-set it. onDone runs after this check either
                     // way; a null onDone is skipped.
                     if (remindTime != EditCommandHandler.this.editView.getRemindTime() || remindType != EditCommandHandler.this.editView.getRemindType()) {
                        // Passes false as the third flag, while the dialog paths below pass true.
                        EditCommandHandler.this.editView.setRemindTime(remindTime, remindType, false, (Runnable)null);
                     }

                     if (onDone != null) {
                        onDone.run();
                     }

                  }
               });
            } catch (Exception e) {
               LogUtil2.error("Note", "updateRemind " + e.getMessage());
            }

         }
      });
   }

   private void openRemindSetting() {
      // Refreshes the reminder from storage first, so the dialog opens with the current values.
      this.updateRemind(new Runnable() {
         public void run() {
            EditCommandHandler.this.showRemindDialog();
         }
      });
   }

   private void showStatistics() {
      StatisticDialog sd = new StatisticDialog(this.editView.getContext(), this.editView.getNote());
      sd.show();
   }

   private void recoverNote() {
      // Undoes through the restore manager without opening a new transaction of its own.
      this.editView.getNote().getRestoreManager().undo();
   }

   private void restoreNote() {
      // A new RestoreCallback is made for each call, so it holds only the ids delivered for this
      // restore.
      NoteService2.restoreNote2(this.editView.getNoteId(), new RestoreCallback());
   }

   private void restoreFromCloud() {
      // Restoring needs a signed-in account. Without one, a dialog offers login, and touching
      // outside it does not close it.
      if (NoteService2.isSignedIn()) {
         this.restoreNote();
      } else {
         CustomDialog adlgTips = new CustomDialog(this.editView.getContext());
         adlgTips.setMessageRes(StringRes.note_login_to_restore);
         adlgTips.setPositiveButtonById(StringRes.action_login, ColorRes.colorAccent, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               // The context must be a FragmentActivity for this cast. Sign-in state is checked
               // again when login returns, and the restore runs only if it succeeded.
               NoteService2.login((androidx.fragment.app.FragmentActivity)EditCommandHandler.this.editView.getContext(), new Runnable() {
                  public void run() {
                     if (NoteService2.isSignedIn()) {
                        EditCommandHandler.this.restoreNote();
                     } else {
                        ToastUtil.showToast(StringRes.note_restore_login_fail);
                     }

                  }
               });
            }
         });
         adlgTips.setNegativeButtonById(StringRes.public_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
         });
         adlgTips.setCanceledOnTouchOutside(false);
         adlgTips.show();
      }

   }

   public void dispatchCommand(String cmd) {
      // Always passes true, so commands that arrive here are never dropped as repeats.
      this.executeCommand(cmd, true);
   }

   public void executeCommand(String cmd, boolean checkDuplicate) {
      // When checkDuplicate is true the command always runs; with false, isRapidRepeat can drop
      // it. Every accepted command updates the last action time, including ids that are not known.
      if (checkDuplicate || !this.isRapidRepeat()) {
         this.markActionTime();
         // An id that matches no case leaves code at -1 and reaches default, which returns without
         // opening any transaction.
         byte code = -1;
         switch(cmd) {
         case "ID_CLICK_REMIND":
            code = 24;
            break;
         case "ID_STICK_NOTE":
            code = 21;
            break;
         case "ID_BOLD":
            code = 15;
            break;
         case "ID_SELECT_ALL":
            code = 13;
            break;
         case "ID_INSERT_PARAGRAPH":
            code = 8;
            break;
         case "ID_RESTORE":
            code = 31;
            break;
         case "ID_CLICK_EXPORT_TEST":
            code = 25;
            break;
         case "ID_CLICK_MORE":
            code = 27;
            break;
         case "ID_RECOVER":
            code = 29;
            break;
         case "ID_PIC":
            code = 6;
            break;
         case "ID_CUT":
            code = 11;
            break;
         case "ID_GET_STATISTIC":
            code = 28;
            break;
         case "ID_PASTE":
            code = 10;
            break;
         case "ID_BIU":
            code = 14;
            break;
         case "ID_SHIFT_DELETE":
            code = 32;
            break;
         case "ID_CLICK_SHARE":
            code = 26;
            break;
         case "ID_DELETE_NOTE":
            code = 23;
            break;
         case "ID_FORMAT":
            code = 7;
            break;
         case "ID_HIDE_KEYBOARD":
            code = 19;
            break;
         case "ID_SELECT":
            code = 12;
            break;
         case "ID_DELETE":
            code = 18;
            break;
         case "ID_STYLE_TITLE":
            code = 4;
            break;
         case "ID_STYLE_BODY":
            code = 3;
            break;
         case "ID_EXIT":
            code = 20;
            break;
         case "ID_GROUP":
            code = 22;
            break;
         case "ID_STYLE_HEADING":
            code = 5;
            break;
         case "ID_STYLE_NUMBER_LIST":
            code = 1;
            break;
         case "ID_STYLE_CHECK_LIST":
            code = 0;
            break;
         case "ID_COPY":
            code = 9;
            break;
         case "ID_STYLE_BULLET_LIST":
            code = 2;
            break;
         case "ID_ITALIC":
            code = 17;
            break;
         case "ID_RECORD":
            code = 30;
            break;
         case "ID_UNDERLINE":
            code = 16;
         }

         // Cases that break fall through to the commit after the switch, which closes the
         // transaction they opened. Cases that return skip the commit.
         switch(code) {
         case 0:
            this.editView.getNote().getRestoreManager().beginTransaction(KRestoreType.MODIFY_STYLE);
            this.applyCheckList();
            break;
         case 1:
            this.editView.getNote().getRestoreManager().beginTransaction(KRestoreType.MODIFY_STYLE);
            this.applyNumberList();
            break;
         case 2:
            this.editView.getNote().getRestoreManager().beginTransaction(KRestoreType.MODIFY_STYLE);
            this.applyBulletList();
            break;
         case 3:
            this.editView.getNote().getRestoreManager().beginTransaction(KRestoreType.MODIFY_STYLE);
            this.applyBodyStyle();
            break;
         case 4:
            this.editView.getNote().getRestoreManager().beginTransaction(KRestoreType.MODIFY_STYLE);
            this.applyTitleStyle();
            break;
         case 5:
            this.editView.getNote().getRestoreManager().beginTransaction(KRestoreType.MODIFY_STYLE);
            this.applyHeadingStyle();
            break;
         case 6:
            this.togglePicturePanel();
            return;
         case 7:
            this.toggleFormatPanel();
            return;
         case 8:
            this.editView.getNote().getRestoreManager().beginTransaction(KRestoreType.INSERT_PARAGRAPH);
            this.insertParagraph();
            break;
         case 9:
            // Clears the static cleanOnStart flag and runs the selection call without opening any
            // transaction.
            cn.norvavio.note.edit.util.FileUtils.cleanOnStart = false;
            this.editView.getNote().getSelection().clearSelection();
            return;
         case 10:
            // Paste brackets its selection call in its own transaction and commits it before
            // returning. After the commit, the static lastUpdateTime is set to -1.
            this.editView.getNote().getRestoreManager().beginTransaction(KRestoreType.PASTE);
            this.editView.getNote().getSelection().unlockLayout();
            this.editView.getNote().getRestoreManager().commitTransaction();
            cn.norvavio.note.edit.util.FileUtils.lastUpdateTime = -1L;
            return;
         case 11:
            // Clears cleanOnStart before opening the CUT transaction, which the commit after the
            // switch closes.
            cn.norvavio.note.edit.util.FileUtils.cleanOnStart = false;
            this.editView.getNote().getRestoreManager().beginTransaction(KRestoreType.CUT);
            this.editView.getNote().getSelection().paste();
            break;
         case 12:
            this.editView.getNote().getRestoreManager().beginTransaction(KRestoreType.CURSOR);
            this.editView.getNote().getSelection().undo();
            Runnable runnable = new Runnable() {
               public void run() {
                  if (!EditCommandHandler.this.editView.getNote().getSelection().selectsNothing()) {
                     EditCommandHandler.this.editView.getMenu().showContextMenu();
                  } else {
                     EditCommandHandler.this.editView.getMenu().showFloatingMenu();
                  }

               }
            };
            // The menu choice waits 200 ms and reads the selection only then. A non-empty
            // selection gets the context menu; an empty one gets the floating menu.
            this.editView.postDelayed(runnable, 200L);
            break;
         case 13:
            // Same delayed menu choice as case 12, preceded by a CURSOR transaction.
            this.editView.getNote().getRestoreManager().beginTransaction(KRestoreType.CURSOR);
            this.editView.getNote().getSelection().clear();
            runnable = new Runnable() {
               public void run() {
                  if (!EditCommandHandler.this.editView.getNote().getSelection().selectsNothing()) {
                     EditCommandHandler.this.editView.getMenu().showContextMenu();
                  } else {
                     EditCommandHandler.this.editView.getMenu().showFloatingMenu();
                  }

               }
            };
            this.editView.postDelayed(runnable, 200L);
            break;
         case 14:
            this.editView.getMenu().showTextStyleMenu();
            return;
         case 15:
            this.editView.getNote().getRestoreManager().beginTransaction(KRestoreType.MODIFY_STYLE);
            this.editView.getNote().getSelection().scrollToCursor();
            break;
         case 16:
            this.editView.getNote().getRestoreManager().beginTransaction(KRestoreType.MODIFY_STYLE);
            this.editView.getNote().getSelection().deleteSelection();
            break;
         case 17:
            this.editView.getNote().getRestoreManager().beginTransaction(KRestoreType.MODIFY_STYLE);
            this.editView.getNote().getSelection().refresh();
            break;
         case 18:
            this.editView.getNote().getRestoreManager().beginTransaction(KRestoreType.BACKSPACE);
            this.editView.getNote().getSelection().lockLayout();
            break;
         case 19:
            this.editView.handleBack();
            return;
         case 20:
            EventCenter.getInstance().postEvent(EventName.EDIT_NOTE_TOP_BACK_PRESS);
            return;
         case 21:
            this.toggleStar();
            return;
         case 22:
            this.moveToGroup();
            return;
         case 23:
            this.showDeleteDialog();
            return;
         case 24:
            this.openRemindSetting();
            return;
         case 25:
            this.exportNote();
            return;
         case 26:
            this.shareNote();
            return;
         case 27:
            this.editView.getTitleView().showMoreMenu();
            return;
         case 28:
            this.showStatistics();
            return;
         case 29:
            this.recoverNote();
            return;
         case 30:
            this.startRecording();
            return;
         case 31:
            this.restoreFromCloud();
            return;
         case 32:
            this.confirmShiftDelete();
            return;
         default:
            return;
         }

         // Reached only by codes 0 to 5, 8, 11 to 13 and 15 to 18, each of which opened a
         // transaction before breaking.
         this.editView.getNote().getRestoreManager().commitTransaction();
      }

   }

   private void showRemindDialog() {
      RemindDialog dialog;
      // A note without a reminder (time 0) opens the dialog in mode 0 with a suggested time and
      // type 1. A note with one opens in mode 1 with its stored time and type.
      if (this.editView.getRemindTime() == 0L) {
         long today = System.currentTimeMillis();
         // Next half-hour boundary that is at least 15 minutes away.
         long remindTime = ((today + 900000L) / 1800000L + 1L) * 1800000L;
         dialog = new RemindDialog(this.editView.getContext(), 0, remindTime, 1);
      } else {
         dialog = new RemindDialog(this.editView.getContext(), 1, this.editView.getRemindTime(), this.editView.getRemindType());
      }

      final RemindDialog dialog1 = dialog;
      dialog.setOkListener(new View.OnClickListener() {
         public void onClick(View v) {
            // In mode 1, OK clears a set reminder to time 0 and type 0 and refreshes the group. If
            // no reminder is set, OK instead turns the dialog into a confirmation text with its
            // content hidden, and the dialog stays open.
            if (dialog1.getMode() == 1) {
               if (dialog1.isRemindSet()) {
                  EditCommandHandler.this.editView.setRemindTime(0L, 0, true, new Runnable() {
                     public void run() {
                        EditCommandHandler.this.reloadNote();
                     }
                  });
                  dialog1.dismiss();
                  Statistics.recordEvent("edit_remove_from_calendar");
               } else {
                  dialog1.setDescription(EditCommandHandler.this.editView.getResources().getString(StringRes.public_remind_clear_tips));
                  dialog1.setOkText(EditCommandHandler.this.editView.getResources().getString(StringRes.public_ok));
                  dialog1.hideContentView();
               }
            } else {
               if (dialog1.isRemindCleared()) {
                  Statistics.recordEvent("edit_close_remind");
               }

               if (dialog1.getMode() == 2 && dialog1.isTimeChanged()) {
                  Statistics.recordEvent("edit_modify_remind_time");
               }

               final long time = dialog1.getSelectedTime();
               int type = dialog1.isRemindEnabled() ? 1 : 0;
               // Type 2 is kept when the reminder is switched off, so a type-2 note stays 2
               // instead of dropping to 0. Otherwise an enabled reminder gives 1 and a disabled
               // one gives 0.
               if (EditCommandHandler.this.editView.getRemindType() == 2 && type == 0) {
                  type = 2;
               }

               final int flag = type;
               // A note that already had a reminder is updated at once. A note without one first
               // gets a confirmation whose text depends on whether it belongs to a group, and the
               // reminder is set only when that confirmation is accepted.
               if (EditCommandHandler.this.editView.getRemindTime() > 0L) {
                  EditCommandHandler.this.editView.setRemindTime(time, flag, true, new Runnable() {
                     public void run() {
                        EditCommandHandler.this.reloadNote();
                     }
                  });
                  EditCommandHandler.this.showRemindTips();
               } else {
                  int hint = TextUtils.isEmpty(EditCommandHandler.this.editView.getGroupId()) ? StringRes.public_set_remind_from_default : StringRes.public_set_remind_from_group;
                  final OkCancelDialog dialog2 = new OkCancelDialog(EditCommandHandler.this.editView.getContext());
                  dialog2.setDescription(EditCommandHandler.this.editView.getContext().getString(hint));
                  dialog2.setOkListener(new View.OnClickListener() {
                     public void onClick(View v) {
                        Statistics.recordEvent(TextUtils.isEmpty(EditCommandHandler.this.editView.getGroupId()) ? "move_from_default_to_calendar" : "move_from_group_to_calendar");
                        dialog2.dismiss();
                        EditCommandHandler.this.editView.setRemindTime(time, flag, true, new Runnable() {
                           public void run() {
                              EditCommandHandler.this.reloadNote();
                           }
                        });
                        EditCommandHandler.this.showRemindTips();
                     }
                  });
                  dialog2.show();
               }

               // The reminder dialog closes right away in both branches. The confirmation dialog
               // is a separate dialog and stays on screen after it.
               dialog1.dismiss();
            }

         }
      });
      dialog.show();
   }

   private boolean shouldShowRemindTips() {
      // When the feature check fails, false is returned before the first-time flag is touched.
      if (!Environment2.isRemindTipsEnabled()) {
         return false;
      } else if (!PersistentsMgr.getSharedStorage().getBoolean(PersistentPublicKeys.REMIND_FIRST_TIME, true)) {
         return false;
      } else {
         // The flag is cleared on the first call that passes the feature check, even when
         // auto-start is unsupported and false is returned, so the tips appear at most once.
         PersistentsMgr.getSharedStorage().putBoolean(PersistentPublicKeys.REMIND_FIRST_TIME, false);
         return AutoStartManager.isAutoStartSupported();
      }
   }

   private void showRemindTips() {
      if (this.shouldShowRemindTips()) {
         CustomDialog adlgTips = new CustomDialog(this.editView.getContext());
         adlgTips.setTitleRes(StringRes.remind_tips_readme);
         adlgTips.setMessageRes(StringRes.remind_tips_readme_more);
         adlgTips.setNegativeButtonById(StringRes.public_cancel, (DialogInterface.OnClickListener)null);
         adlgTips.setPositiveButtonById(StringRes.remind_tips_setting, ColorRes.dialog_item_important_background, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               // Opens the auto-start settings screen. This needs an Activity context for the
               // cast.
               AutoStartManager.openAutoStartSettings((Activity)EditCommandHandler.this.editView.getContext());
            }
         });
         adlgTips.setDismissOnButtonClick(true);
         adlgTips.setCanceledOnTouchOutside(false);
         adlgTips.show();
         Statistics.recordEvent("alarm_read_me_dialog_show");
      }

   }

   private void reloadNote() {
      // Re-reads only the group id and applies it with false as the second flag. Any exception
      // thrown by setGroupId is swallowed.
      NoteService2.getGroup2(this.editView.getNoteId(), new Callback<String>() {
         public void onResult(String groupId) {
            try {
               EditCommandHandler.this.editView.setGroupId(groupId, false);
            } catch (Exception e) {
            }

         }
      });
   }

   private void saveNote(final Runnable onSaved) {
      // An empty note skips saveIfActive, but the summary and service update below still run.
      if (!this.editView.getNote().isEmpty()) {
         this.editView.getNote().saveIfActive();
      }

      NoteCore note = this.editView.getNote();
      // The old picture path is read before summarize so it can be compared with the new one;
      // either side may be null.
      String oldPic = note.getSummary().picturePath;
      NoteSummary summary = note.summarize();
      String thumbName = this.editView.getInfo().getKey();
      String thumbPath;
      String thumbnailRootPath;
      // The old picture path may be null. The thumbnail is remade only when the lead picture
      // changed.
      if (!TextUtils.equals(oldPic, summary.picturePath)) {
         thumbName = cn.norvavio.note.edit.util.FileUtils.createSmallIcon(summary.picturePath, this.editView.getContext());
         if (thumbName != null) {
            thumbPath = thumbName;
            thumbnailRootPath = cn.norvavio.note.edit.util.FileUtils.thumbnailRoot + "/" + thumbName;
            NoteService2.updateAttachment2(thumbPath, thumbnailRootPath, true);
         }
      }

      // A second attempt covers a picture that is unchanged but has no stored key, and a first
      // attempt that returned null. Example: same picture with key null means the icon is made
      // here; same picture with key "k" keeps "k".
      if (!TextUtils.isEmpty(summary.picturePath) && thumbName == null) {
         thumbName = cn.norvavio.note.edit.util.FileUtils.createSmallIcon(summary.picturePath, this.editView.getContext());
         if (thumbName != null) {
            thumbPath = thumbName;
            thumbnailRootPath = cn.norvavio.note.edit.util.FileUtils.thumbnailRoot + "/" + thumbName;
            NoteService2.updateAttachment2(thumbPath, thumbnailRootPath, true);
         }
      }

      thumbPath = thumbName;
      // The info key takes thumbName, which may be null, and the same value goes to the service as
      // the thumbnail.
      this.editView.getInfo().setKey(thumbName);
      NoteService2.updateAndDeleteNote2(this.editView.getNoteId(), summary.title, summary.body, this.editView.getFolderPath(), thumbPath, new Callback<Boolean>() {
         public void onResult(Boolean ok) {
            // The note is closed and onSaved runs whatever Boolean the service returns; a null
            // onSaved is skipped.
            EditCommandHandler.this.editView.getNote().close();
            if (onSaved != null) {
               onSaved.run();
            }

         }
      });
   }
}

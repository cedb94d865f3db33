/*
 * Opens notetest.txt at the root of external storage with NoteCore and shows it in a full-screen
 * NoteEditView2.
 */
package cn.norvavio.note.edit;

import android.os.Bundle;
import android.os.Environment;

import cn.norvavio.note.core.NoteCore;
import cn.norvavio.note.base.BaseActivity;

public class EditorActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    NoteEditView2 noteEditView = new NoteEditView2(this);
    noteEditView.loadNote(NoteCore.open(Environment.getExternalStorageDirectory().toString() + "/notetest.txt"));

    setContentView(noteEditView);
  }
}

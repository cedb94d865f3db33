/*
 * Owns one instance of each of the five editor popups and switches between them. switchTo() shows
 * the requested popup and dismisses each of the other four. showContextMenu() picks the popup that
 * fits the current selection or caret. dismissActive() works as a toggle: it closes the first
 * showing popup it finds, or opens the context menu when none is showing.
 */
package cn.norvavio.note.edit.ui.contextmenu;

import cn.norvavio.note.edit.NoteEditView;
import cn.norvavio.note.edit.util.FileUtils;

public class ContextMenuManager {

    NoteEditView editor;
    TextMenu selectionHandler;
    SelectionMenu floatingMenu;
    TextStyleMenu textStyleMenu;
    ImageContextMenu imageMenu;

    AudioContextMenu audioMenu;

    /**
     * All five popups are built eagerly from the editor's context. Each one creates its own
     * PopupWindow, but its content view is inflated only on the first show.
     */
    public ContextMenuManager(NoteEditView editor) {
        this.editor = editor;
        this.selectionHandler = new TextMenu(editor.getContext(), editor);
        this.floatingMenu = new SelectionMenu(editor.getContext(), editor);
        this.textStyleMenu = new TextStyleMenu(editor.getContext(), editor);
        this.imageMenu = new ImageContextMenu(editor.getContext(), editor);
        this.audioMenu = new AudioContextMenu(editor.getContext(), editor);
    }

    /**
     * The popups are compared by identity. An argument that matches none of the five fields leaves
     * all of them dismissed.
     */
    private void switchTo(PopupMenuBase popup) {
        if (this.selectionHandler == popup) {
            selectionHandler.show();
        } else {
            selectionHandler.dismiss();
        }
        if (this.floatingMenu == popup) {
            floatingMenu.show();
        } else {
            floatingMenu.dismiss();
        }
        if (this.textStyleMenu == popup) {
            textStyleMenu.show();
        } else {
            textStyleMenu.dismiss();
        }
        if (this.imageMenu == popup) {
            imageMenu.show();
        } else {
            imageMenu.dismiss();
        }
        if (this.audioMenu == popup) {
            audioMenu.show();
        } else {
            audioMenu.dismiss();
        }
    }

    public void hideAll() {
        selectionHandler.dismiss();
        floatingMenu.dismiss();
        imageMenu.dismiss();
        audioMenu.dismiss();
        textStyleMenu.dismiss();
    }

    public void showTextStyleMenu() {
        switchTo(textStyleMenu);
    }

    /**
     * Checks the popups in a fixed order and closes only the first one found showing. With none
     * showing it calls showContextMenu(), which returns without doing anything in preview mode.
     */
    public void dismissActive() {
        PopupMenuBase popup;
        if (this.selectionHandler != null && this.selectionHandler.isShowing()) {
            popup = this.selectionHandler;
        } else if (this.floatingMenu != null && this.floatingMenu.isShowing()) {
            popup = this.floatingMenu;
        } else if (this.textStyleMenu != null && this.textStyleMenu.isShowing()) {
            popup = this.textStyleMenu;
        } else if (this.imageMenu != null && this.imageMenu.isShowing()) {
            popup = this.imageMenu;
        } else if (this.audioMenu != null && this.audioMenu.isShowing()) {
            popup = this.audioMenu;
        } else {
            showContextMenu();
            return;
        }
        popup.dismiss();
    }

    /**
     * 触发浮动菜单显示
     */
    public void showFloatingMenu() {
        switchTo(floatingMenu);
    }

    /**
     * 触发光标点菜单显示
     */
    public void showContextMenu() {
        // In preview mode nothing is switched, so any popup that is already open stays as it is.
        if (editor.isPreviewMode()) {
            return;
        }
        PopupMenuBase popup;
        // An empty selection means a bare caret: the two FileUtils checks are tried in order,
        // giving the image menu, then the audio menu, and otherwise selectionHandler. A non-empty
        // selection always gets floatingMenu.
        if (editor.getNote().getSelection().isEmpty()) {
            if (FileUtils.isSelectionAtLastBoundary(editor.getNote())) {
                popup = imageMenu;
            } else if (FileUtils.isLastAtEnd(editor.getNote())) {
                popup = audioMenu;
            } else {
                popup = selectionHandler;
            }
        } else {
            popup = floatingMenu;
        }
        switchTo(popup);
    }
}

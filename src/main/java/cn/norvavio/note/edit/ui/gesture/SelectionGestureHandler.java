/*
 * Turns touch gestures on a NoteEditView into caret moves, selections, picture and audio actions,
 * and draws the caret, selection and highlight views. Each gesture callback hit-tests the touch
 * into a CaretPosition, updates the note's NoteEditor selection, and then calls
 * showViewBySelection, which shows a caret, a block highlight or selection handles. A long press
 * sets isLongPressing, and the drag that follows sets isScrolling, so that adjustSelection extends
 * the selection. Near the top or bottom edge, AutoScroller turns on; this handler is registered
 * with the editor as a pending scroll action, and run2 scrolls the editor and reapplies the drag.
 * The three flags are reset in onDown and onTouchUp.
 */
package cn.norvavio.note.edit.ui.gesture;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

import cn.norvavio.note.base.LogUtil2;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.base.util.DisplayUtil;
import cn.norvavio.note.core.KNoteRestoreManager;
import cn.norvavio.note.core.KParagraph;
import cn.norvavio.note.core.NoteEditor;
import cn.norvavio.note.edit.NoteEditView;
import cn.norvavio.note.edit.NoteEditView2;
import cn.norvavio.note.edit.input.InputMethodHelper;
import cn.norvavio.note.edit.layout.EditLayoutConfig;
import cn.norvavio.note.edit.layout2.CaretPosition;
import cn.norvavio.note.edit.layout2.PointPosition;
import cn.norvavio.note.edit.layout2.SelectionRange;
import cn.norvavio.note.edit.ui.EditScrollLayout;
import cn.norvavio.note.edit.ui.TextScrollBar;
import cn.norvavio.note.edit.ui.audio.AudioPlayController;
import cn.norvavio.note.edit.ui.gesture.selection.CaretDragListener;
import cn.norvavio.note.edit.ui.gesture.selection.CaretGestureListener;
import cn.norvavio.note.edit.ui.gesture.selection.CaretView;
import cn.norvavio.note.edit.ui.gesture.selection.EmptyOverlay;
import cn.norvavio.note.edit.ui.gesture.selection.HighlightView;
import cn.norvavio.note.edit.ui.gesture.selection.SelectionHandlesView;
import cn.norvavio.note.edit.ui.gesture.selection.SelectionTouchHandler;
import cn.norvavio.note.edit.ui.pic.photoview.PhotoViewController;
import cn.norvavio.note.edit.util.FileUtils;

import java.util.List;

public class SelectionGestureHandler extends TouchInterceptor.TouchListener implements StateListener,
        EditScrollLayout.PendingScrollAction {
    /**
     * Caret drag listener shared with cursorHandle; while isDragging is true, run2 sends
     * auto-scroll steps to its moveCaretTo.
     */
    private final CaretDragListener startHandle;
    /**
     * Its playAudio receives the block index of a tap that lands on a line edge.
     */
    private final AudioPlayController pictureOpener;
    private final SelectionHandlesView endHandle;
    /**
     * Highlights a block's vertical range; it is set through highlightRange and cleared through
     * clearHighlight.
     */
    private final HighlightView pictureHandle;
    private final CaretGestureListener handleLinkView;
    private final NoteEditView editor;
    private final CaretView cursorHandle;
    private final SelectionTouchHandler dragHandle;
    /**
     * Set in onLongPress. It makes onScroll extend the selection instead of scrolling the content,
     * and it skips the block-end and line-edge branches of handleTapAt.
     */
    private boolean isLongPressing = false;
    /**
     * When true, the touch point drives the anchor pair passed to applyStyle and getCursor stays
     * fixed; when false, getSelectionEnd stays fixed and the touch drives the focus pair.
     */
    private boolean isSelectionReversed = false;
    /**
     * True once a long-press drag has begun selecting; it routes run2 to adjustSelection and
     * blocks onStateChanged and dismissSelectionIfIdle.
     */
    private boolean isScrolling = false;
    private final PhotoViewController photoViewController;
    private final AutoScroller autoScroller;
    private final EmptyOverlay handleMenuView;
    private String tag = "";

    public SelectionGestureHandler(NoteEditView editor) {
        this.editor = editor;

        // Each listener is built before the view that takes it: startHandle before cursorHandle,
        // dragHandle before endHandle, and handleLinkView before handleMenuView.
        startHandle = new CaretDragListener(editor, this);
        cursorHandle = new CaretView(editor, startHandle, this);
        dragHandle = new SelectionTouchHandler(this.editor, this);
        endHandle = new SelectionHandlesView(editor, dragHandle, this);
        pictureHandle = new HighlightView(this.editor, new TouchGestureListener(), this);
        photoViewController = new PhotoViewController(this.editor);
        pictureOpener = new AudioPlayController(this.editor);
        autoScroller = new AutoScroller(this.editor);
        this.editor.addPendingAction(this);
        handleLinkView = new CaretGestureListener(editor, this);
        handleMenuView = new EmptyOverlay(editor, handleLinkView, this);
    }

    /**
     * Moves one end of the selection to the touch point and keeps the other end fixed. It orders
     * the two ends, applies them with applyStyle, and redraws the range with the handles hidden
     * while the drag continues.
     */
    private void adjustSelection(int x, int y) {
        NoteEditor noteEditor = editor.getNote().getSelection();

        CaretPosition position = editor.getHitLocate().hitTestCaret(x, y);
        if (position == null) {
            // A miss falls back to the current value of the moving end, so the selection keeps its
            // extent.
            position = CaretPosition.fromPosition(
                    isSelectionReversed ? noteEditor.getSelectionEnd() : noteEditor.getCursor());
        }

        CaretPosition anchorPos, focusPos;
        if (isSelectionReversed) {
            anchorPos = position;
            focusPos = CaretPosition.fromPosition(noteEditor.getCursor());
        } else {
            anchorPos = CaretPosition.fromPosition(noteEditor.getSelectionEnd());
            focusPos = position;
        }

        // Both ends on the same spot: step the moving end to its neighbour and flip direction
        if (anchorPos.blockIndex == focusPos.blockIndex && anchorPos.offset == focusPos.offset) {
            // The moving end becomes the neighbour of the shared spot, so the two ends are not
            // applied on one position; a null neighbour ends the call at the null check below.
            if (isSelectionReversed) {
                anchorPos = editor.getHitLocate().getNeighbor(anchorPos);
            } else {
                focusPos = editor.getHitLocate().getNeighbor(anchorPos);
            }
            isSelectionReversed = !isSelectionReversed;
        } else if (anchorPos.isAtOrAfter(focusPos)) {
            // Swapping keeps the anchor before the focus, and flipping the flag makes the finger
            // keep driving the same end. Example: unreversed, anchor (2,5), finger at (1,3); after
            // the swap the anchor is (1,3), the focus is (2,5) and the flag is true.
            isSelectionReversed = !isSelectionReversed;
            CaretPosition temp = anchorPos;
            anchorPos = focusPos;
            focusPos = temp;
        }

        if (anchorPos == null || focusPos == null) {
            return;
        }

        NoteEditor.TextPosition currentAnchor = editor.getNote().getSelection().getSelectionEnd();
        NoteEditor.TextPosition currentFocus = editor.getNote().getSelection().getCursor();

        // This skips a redundant applyStyle and redraw when the finger is still on the same
        // positions.
        if (anchorPos.matchesPosition(currentAnchor) && focusPos.matchesPosition(currentFocus)) {
            return;
        }

        // When the first paragraph is a container, a selection may not span block 0 and any other
        // block.
        if (editor.getNote().getParagraphs().get(0).isContainer()) {
            if (anchorPos.blockIndex == 0 && focusPos.blockIndex != 0) {
                return;
            }
            if (anchorPos.blockIndex != 0 && focusPos.blockIndex == 0) {
                return;
            }
        }

        if (editor.isPreviewMode()) {
            return;
        }

        noteEditor.applyStyle(anchorPos.blockIndex, anchorPos.offset, focusPos.blockIndex, focusPos.offset);
        SelectionRange range = editor.getHitLocate().selectionRange(editor.getNote().getSelection().getSelectionEnd(), editor.getNote().getSelection().getCursor());
        if (range != null) {
            endHandle.setHandlesVisible(false, false);
            endHandle.showSelection(range);
        }
    }

    private void moveCursorTo(int x, int y, int height) {
        cursorHandle.show(x, y, height);
    }

    private void drawHandle(Canvas canvas, AbstractTouchHandler handle) {
        // Empty bounds mean the view is not shown; views outside the visible rect are not drawn.
        if (handle.getBounds().isEmpty()) {
            return;
        }
        Rect bounds = handle.getBounds();
        if (editor.intersectsVisibleRect(bounds.left, bounds.top, bounds.right, bounds.bottom)) {
            handle.draw(canvas);
        }
    }

    private void handleTap(MotionEvent event, boolean withKeyboard) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        CaretPosition position = editor.getHitLocate().hitTestCaret(x, y);
        if (position == null) return;

        // A tap at a block start changes that block through setAlignment inside one CHECK_BOX
        // restore transaction; preview mode leaves the note unchanged.
        if (position.atBlockStart) {
            if (editor.isPreviewMode()) return;

            editor.getNote().getRestoreManager().beginTransaction(KNoteRestoreManager.KRestoreType.CHECK_BOX);
            editor.getNote().getSelection().setAlignment(position.blockIndex);
            editor.getNote().getRestoreManager().commitTransaction();

            // The caret is kept only while the keyboard is up.
            if (!editor.isKeyboardShowing()) {
                cursorHandle.hide();
            }
        } else {
            handleTapAt(position, withKeyboard);
            // The keyboard is requested only for taps that allow it, on a NoteEditView2 that has
            // an input manager.
            if (withKeyboard && editor instanceof NoteEditView2) {
                NoteEditView2 editor2 = (NoteEditView2) editor;
                if (editor2.getInputManager() != null) {
                    InputMethodHelper.showSoftInput(editor2);
                }
            }
        }
    }

    private void handleLongPressAt(CaretPosition position, MotionEvent event) {
        NoteEditor noteEditor = editor.getNote().getSelection();
        if (position == null) return;
        // Off a block start, this acts as a tap without the keyboard. Then, if nothing is selected
        // and the note is unmodified, it calls setEditable away from a line end, or setWrapping at
        // a line end past offset 0; a line end at offset 0 calls neither.
        if (position == null || !position.atBlockStart) {
            handleTap(event, false);
            if (noteEditor.selectsNothing() && !noteEditor.isModified()) {
                if (!position.atLineEnd) {
                    noteEditor.setEditable(true, true);
                } else if (position.offset > 0) {
                    noteEditor.setWrapping(true, true);
                }
            }
        }
    }

    public void updateCursorPosition(int x, int y, int height, boolean visible, boolean autoHide) {
        cursorHandle.showWithVisibility(x, y, height, visible);
        // An auto-hidden caret is scheduled to hide only when it is actually shown.
        if (visible && autoHide) {
            cursorHandle.scheduleHide();
        }
    }

    private void showHandlesWithSelection(boolean showMenu) {
        LogUtil2.error(tag, "showViewByHasSelection");
        cursorHandle.hide();
        NoteEditor noteEditor = editor.getNote().getSelection();
        SelectionRange range = editor.getHitLocate().selectionRange(noteEditor.getSelectionEnd(), noteEditor.getCursor());
        if (range != null) {
            endHandle.setHandlesVisible(true, false);
            endHandle.showSelection(range);
            // The context menu waits while the editor reports an active gesture.
            if (!editor.isGestureActive() && showMenu) {
                editor.getMenu().showContextMenu();
            }
        }
    }

    @Override
    public void onStateChanged(int state, boolean active) {
        // Selection display refreshes only when no drag of any kind is in progress; the state and
        // active arguments are not read.
        if (!isScrolling && !startHandle.isDragging() && !dragHandle.isPending()) {
            NoteEditor noteEditor = editor.getNote().getSelection();
            if (!noteEditor.isEmpty()) {
                SelectionRange range = editor.getHitLocate().selectionRange(noteEditor.getSelectionEnd(), noteEditor.getCursor());
                if (range != null) {
                    endHandle.showSelection(range);
                }
            }
        }
    }

    public void draw(Canvas canvas) {
        // Drawn in this order, so the highlight paints over the selection, which paints over the
        // caret.
        drawHandle(canvas, cursorHandle);
        drawHandle(canvas, endHandle);
        drawHandle(canvas, pictureHandle);
    }

    /**
     * Applies a tap to the note. The checks run in order: block end, line edge, tap against an
     * existing selection, then plain caret placement. Each branch that returns ends the tap there.
     */
    public void handleTapAt(CaretPosition position, boolean showCursor) {
        if (position == null) return;
        NoteEditor noteEditor = editor.getNote().getSelection();

        if (position.atBlockEnd && !isLongPressing) {
            if (position.leftEdge) {
                Statistics.recordEvent("edit_click_picture_left");
            }

            NoteEditor editorState = editor.getNote().getSelection();
            // At a block end, a tap on the left edge does nothing here and falls through to the
            // checks below. Otherwise, with an unmodified note that has a selection, the selection
            // resets to (0,0); in the remaining cases the keyboard closes and the block's photo
            // view opens.
            if (!editorState.isModified() && !editorState.selectsNothing() || position.leftEdge) {
                if (!position.leftEdge) {
                    noteEditor.setSelection(0, 0);
                    noteEditor.setReadOnly(false);
                    editor.getMenu().hideAll();
                    editor.invalidate();
                }
            } else {
                if (editor.isKeyboardShowing()) {
                    editor.handleBack();
                }
                photoViewController.openPhotoView(position.blockIndex);
            }
            if (!position.leftEdge) {
                return;
            }
        }

        if (position.atLineEdge && !isLongPressing) {
            if (position.leftOfFooter) {
                Statistics.recordEvent("edit_click_picture_left");
            }

            NoteEditor editorState = editor.getNote().getSelection();
            // A line-edge tap plays the block's audio unless the note is unmodified and has a
            // selection, in which case the selection resets instead. Either way the tap ends here.
            if (editorState.isModified() || editorState.selectsNothing()) {
                pictureOpener.playAudio(position.blockIndex);
            } else {
                noteEditor.setSelection(0, 0);
                noteEditor.setReadOnly(false);
                editor.getMenu().hideAll();
                editor.invalidate();
            }
            return;
        }

        // With a selection and no keyboard, a tap inside the selection (not on the last line) only
        // dismisses the active menu. Any other tap collapses the selection to the tap point.
        if (!noteEditor.isEmpty() && !editor.isKeyboardShowing()) {
            if (FileUtils.isPositionInSelection(editor.getNote(), position.blockIndex, position.offset) && !position.atLastLine) {
                editor.getMenu().dismissActive();
            } else {
                editor.getMenu().hideAll();
                editor.getNote().getSelection().setSelection(position.blockIndex, position.offset);
                hideCursorIfNotInput();
            }
            return;
        }

        if (editor.isKeyboardShowing() || !FileUtils.isSelectionAtLastBoundary(editor.getNote())) {
            if (editor.isKeyboardShowing() || !FileUtils.isLastAtEnd(editor.getNote())) {
                // Caret moves here are wrapped in a CURSOR restore transaction, and the caret or
                // highlight is then shown; showCursor also controls the menu and keyboard.
                editor.getNote().getRestoreManager().beginTransaction(KNoteRestoreManager.KRestoreType.CURSOR);
                editor.getNote().getSelection().setSelection(position.blockIndex, position.offset);
                editor.getNote().getRestoreManager().commitTransaction();
                showViewBySelection(showCursor, position);
            } else {
                // The two paths that skip the restore transaction place the caret, clear read-only
                // and hide the caret view unless soft input was requested.
                editor.getMenu().hideAll();
                editor.getNote().getSelection().setSelection(position.blockIndex, position.offset);
                editor.getNote().getSelection().setReadOnly(false);
                hideCursorIfNotInput();
            }
        } else {
            editor.getMenu().hideAll();
            editor.getNote().getSelection().setSelection(position.blockIndex, position.offset);
            editor.getNote().getSelection().setReadOnly(false);
            hideCursorIfNotInput();
        }
    }

    public void showViewBySelection(boolean showMenu, CaretPosition position) {
        LogUtil2.error(tag, "showViewBySelection isActionDone = " + showMenu);
        NoteEditor noteEditor = editor.getNote().getSelection();
        // An empty selection, or one at the last boundary, gets a caret or a block highlight; any
        // other selection gets handles.
        if (noteEditor.isEmpty() || FileUtils.isSelectionAtLastBoundary(editor.getNote())) {
            PointPosition point = editor.getHitLocate().caretAt(noteEditor.getSelectionEnd());
            if (point == null) {
                LogUtil2.error(tag, "showViewBySelection and locateResult is null");
                return;
            }
            if (!FileUtils.isSelectionAtLastBoundary(editor.getNote()) || (position != null && position.leftEdge)) {
                // When isLastAtEnd holds, the block at the selection end is highlighted instead of
                // showing a caret.
                if (FileUtils.isLastAtEnd(editor.getNote())) {
                    pictureHandle.highlightRange(point.y, point.height);
                    if (showMenu) {
                        editor.getMenu().showContextMenu();
                        if (editor.getViews().hasSelection()) {
                            editor.getViews().selectTool(-1);
                        }
                    }
                    LogUtil2.error(tag, "onClick Image");
                } else {
                    if (showMenu) {
                        boolean wasVisible = cursorHandle.isVisible();
                        int lastX = cursorHandle.getLastX();
                        int lastY = cursorHandle.getLastY();
                        // A second tap on the caret's current spot opens the context menu.
                        if (wasVisible && point.x == lastX && point.y == lastY) {
                            editor.getMenu().showContextMenu();
                        }
                        // Subtracting half the width centres the caret on the point; for example,
                        // x 300 and width 20 give 290.
                        updateCursorPosition(point.x - point.width / 2, point.y, point.height, true, true);
                        editor.handleInput(editor.getNote().getSelection().getSelectionEnd());
                        if (editor.getViews().hasSelection()) {
                            editor.getViews().selectTool(-1);
                        } else if (!isLongPressing) {
                            if (!editor.isKeyboardShowing()) {
                                editor.showSoftKeyboardWithoutCallback();
                            } else if (editor.getContext() instanceof Activity &&
                                    DisplayUtil.isPad(editor.getContext())) {
                                editor.showSoftKeyboard(true, null);
                            }
                        }
                    } else {
                        moveCursorTo(point.x - point.width / 2, point.y, point.height);
                    }
                }
            } else {
                pictureHandle.highlightRange(point.y, point.height);
                if (showMenu) {
                    editor.getMenu().showContextMenu();
                    if (editor.getViews().hasSelection()) {
                        editor.getViews().selectTool(-1);
                    }
                }
                LogUtil2.error(tag, "onClick Image");
            }
        } else {
            showHandlesWithSelection(showMenu);
        }
    }

    @Override
    public boolean isPending() {
        return autoScroller.isScrolling();
    }

    @Override
    public void run2() {
        int x = autoScroller.getLastX();
        int y = autoScroller.getLastY() + autoScroller.getScrollDelta();
        editor.scrollBy(0, autoScroller.getScrollDelta());

        if (isScrolling) {
            adjustSelection(x, y);
        } else if (startHandle.isDragging()) {
            startHandle.moveCaretTo(x, y);
        } else if (dragHandle.isPending()) {
            dragHandle.selectAt(x, y);
        }
        autoScroller.setLastY(y);
    }

    @Override
    public void onTouchUp(MotionEvent event) {
        super.onTouchUp(event);
        autoScroller.stopAutoScroll();

        // At the end of a long press, a selection gets the menu, visible handles and input focus
        // on its moving end. An empty selection with the keyboard up is treated as a tap.
        if (isLongPressing) {
            if (!editor.getNote().getSelection().isEmpty()) {
                editor.getMenu().showContextMenu();
                endHandle.setHandlesVisible(true, true);
                editor.handleInput(isSelectionReversed
                        ? editor.getNote().getSelection().getSelectionEnd()
                        : editor.getNote().getSelection().getCursor());
            } else if (editor.isKeyboardShowing()) {
                handleTap(event, true);
            }
        } else if (cursorHandle.isVisible()) {
            cursorHandle.scheduleHide();
        }
        // Flags are cleared so the next gesture starts as a plain touch.
        isLongPressing = false;
        isScrolling = false;
        if (editor != null) {
            editor.scheduleScrollBarHide();
        }
    }

    public void dismissSelectionIfIdle() {
        if (!isScrolling && !startHandle.isDragging() && !dragHandle.isPending()) {
            editor.getMenu().hideAll();
            showViewBySelection(false, null);
        }
    }

    public void moveCaretToEnd() {
        List<KParagraph> paragraphs = editor.getNote().getParagraphs();
        if (paragraphs == null || paragraphs.size() == 0) return;

        KParagraph tail = paragraphs.get(paragraphs.size() - 1);
        // Only a last paragraph whose content type is 0 is handled; its text is read through
        // getTextParagraph.
        if (tail.content.getType() != 0) return;

        int textLen = tail.content.getTextParagraph().getText().length();
        // An offset equal to the text length puts the caret after the last character.
        editor.getNote().getSelection().setSelection(paragraphs.size() - 1, textLen);
        scrollToCursor();
        // Posting delays the keyboard request until after the current message.
        editor.post(new Runnable() {
            @Override
            public void run() {
                editor.showSoftKeyboard(true, null);
            }
        });
    }

    public TextScrollBar createMenu() {
        return new TextScrollBar(editor, createMenuCallback());
    }

    public EditLayoutConfig.ItemStyle createMenuCallback() {
        // Each method returns editor or caret state read at call time: keyboard shown, gesture
        // active, fling finished, visible top, render height, caret visible, scrolling and scroll
        // Y.
        return new EditLayoutConfig.ItemStyle() {
            @Override
            public boolean isCheckable() {
                return editor.isKeyboardShowing();
            }

            @Override
            public boolean isChecked() {
                return editor.isGestureActive();
            }

            @Override
            public boolean isBulleted() {
                return editor.isFlingFinished();
            }

            @Override
            public int getIndentLevel() {
                return editor.getVisibleRect().getTop();
            }

            @Override
            public int getLineStart() {
                return editor.getRenderRect().height();
            }

            @Override
            public boolean isHighlighted() {
                return cursorHandle.isVisible();
            }

            @Override
            public boolean isCollapsed() {
                return editor.isScrolling();
            }

            @Override
            public int getDepth() {
                return editor.getScrollY();
            }
        };
    }

    public int getHandleTop() {
        // Priority goes to the caret, then the selection handles, then the highlight; 0 is
        // returned when none is shown.
        AbstractTouchHandler target = null;
        if (cursorHandle.isVisible()) {
            target = cursorHandle;
        } else if (endHandle.isActive()) {
            target = endHandle;
        } else if (pictureHandle.isHighlighted()) {
            target = pictureHandle;
        }
        return target != null ? target.bounds.top : 0;
    }

    public boolean isHandleReady() {
        // With no dragHandle, this reports ready.
        return dragHandle != null ? dragHandle.isSelectingEnd() : true;
    }

    public AutoScroller getAutoScroller() {
        return autoScroller;
    }

    public void hideAllHandles() {
        cursorHandle.hide();
        pictureHandle.clearHighlight();
        endHandle.hideSelection();
    }

    public void hideCursor() {
        cursorHandle.hide();
    }

    /**
     * Shows the caret, highlight or handles again for the note's current selection, without a menu.
     */
    public void refresh() {
        showViewBySelection(false, null);
    }

    public boolean isSelectionReversed() {
        return isSelectionReversed;
    }

    public void setSelectionReversed(boolean reversed) {
        isSelectionReversed = reversed;
    }

    public void hideImageAndEndHandles() {
        pictureHandle.clearHighlight();
        endHandle.hideSelection();
    }

    public void hideCursorAndEnd() {
        cursorHandle.hide();
        endHandle.hideSelection();
    }

    public void hideCursorAndImage() {
        cursorHandle.hide();
        pictureHandle.clearHighlight();
    }

    public boolean isCursorVisible() {
        return cursorHandle.isVisible();
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        editor.requestFocus();
        int x = (int) event.getX();
        int y = (int) event.getY();

        // Only plain positions react; the event is consumed in every case.
        CaretPosition position = editor.getHitLocate().hitTestCaret(x, y);
        if (position == null) return true;
        if (!position.isPlainPosition()) return true;

        NoteEditor noteEditor = editor.getNote().getSelection();
        // The caret is set at the tap point and then undo is called. The result decides between a
        // caret and handles.
        noteEditor.setSelection(position.blockIndex, position.offset);
        noteEditor.undo();

        if (noteEditor.isEmpty()) {
            PointPosition point = editor.getHitLocate().positionOf(position);
            if (point != null) {
                cursorHandle.showWithVisibility(point.x - point.width / 2, point.y, point.height, true);
            }
        } else {
            SelectionRange range = editor.getHitLocate().selectionRange(noteEditor.getSelectionEnd(), noteEditor.getCursor());
            if (range != null) {
                cursorHandle.hide();
                endHandle.setHandlesVisible(true, false);
                endHandle.showSelection(range);
                // The context menu appears 200 ms after the handles are shown.
                editor.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        editor.getMenu().showContextMenu();
                    }
                }, 200L);
            }
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // Clearing these at touch-down keeps state from the previous gesture out of this one.
        isLongPressing = false;
        isScrolling = false;
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        editor.fling(0, (int) -velocityY);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        editor.requestFocus();
        isLongPressing = true;
        NoteEditor noteEditor = editor.getNote().getSelection();

        int x = (int) event.getX();
        int y = (int) event.getY();
        CaretPosition position = editor.getHitLocate().hitTestCaret(x, y);

        // A long press off a block end places the caret or delegates to handleLongPressAt, while a
        // line edge puts the caret at offset 0 of its block. A long press on a block end selects
        // offsets 0 to 1 of that block. When the note is at its last boundary, the selection
        // resets to (0,0) instead.
        if (position == null || !position.atBlockEnd) {
            if (position == null || !position.atLineEdge) {
                if (editor.isKeyboardShowing()) {
                    handleTap(event, false);
                } else {
                    handleLongPressAt(position, event);
                }
            } else if (!FileUtils.isLastAtEnd(editor.getNote())) {
                if (editor.isPreviewMode()) return;
                editor.getNote().getSelection().setSelection(position.blockIndex, 0);
                showViewBySelection(true, position);
            } else {
                noteEditor.setSelection(0, 0);
                noteEditor.setReadOnly(false);
                editor.getMenu().hideAll();
                editor.invalidate();
            }
        } else if (!FileUtils.isSelectionAtLastBoundary(editor.getNote())) {
            if (editor.isPreviewMode()) return;
            NoteEditor editorState = editor.getNote().getSelection();
            editorState.applyStyle(position.blockIndex, 0, position.blockIndex, 1);
            showViewBySelection(true, position);
        } else {
            noteEditor.setSelection(0, 0);
            noteEditor.setReadOnly(false);
            editor.getMenu().hideAll();
            editor.invalidate();
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (isLongPressing) {
            int x = (int) e2.getX();
            int y = (int) e2.getY();
            // While the edge auto-scroll is active, run2 applies the drag, so this event stops
            // here.
            autoScroller.updateScroll(x, y);
            if (autoScroller.isScrolling()) {
                return true;
            }

            int ex = (int) e1.getX();
            int ey = (int) e1.getY();
            NoteEditor noteEditor = editor.getNote().getSelection();
            // The first drag after a long press anchors the selection at the down point and sets
            // the direction from where the finger now is. A miss at the current point falls back
            // to the selection end and the cursor.
            if (noteEditor.isEmpty() || !isScrolling) {
                CaretPosition start = editor.getHitLocate().hitTestCaret(ex, ey);
                CaretPosition end = editor.getHitLocate().hitTestCaret(x, y);
                if (start == null || !start.isPlainPosition() || (end != null && !end.isPlainPosition())) {
                    return true;
                }
                if (end == null) start = CaretPosition.fromPosition(noteEditor.getSelectionEnd());
                isSelectionReversed = start.isAtOrAfter(end == null ? CaretPosition.fromPosition(noteEditor.getCursor()) : end);
                noteEditor.setSelection(start.blockIndex, start.offset);
            }
            isScrolling = true;
            if (cursorHandle.isVisible()) {
                cursorHandle.hide();
            }
            adjustSelection(x, y);
        } else {
            // With the keyboard up, a downward drag (negative distanceY) at or below the render
            // bottom closes the keyboard. On a pad with a selected tool it scrolls instead.
            if (editor.isKeyboardShowing() && distanceY < 0.0F &&
                    e2.getY() >= editor.getRenderBottom()) {
                if (!editor.getViews().hasSelection() || !DisplayUtil.isPad(editor.getContext())) {
                    editor.handleBack();
                    return true;
                }
            }
            editor.scrollBy(0, (int) distanceY);
        }
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        editor.requestFocus();
        handleTap(event, true);
        return true;
    }

    public void hideCursorIfNotInput() {
        // The caret stays visible while soft input is requested.
        if (!InputMethodHelper.isSoftInputRequested()) {
            cursorHandle.hide();
        }
    }

    public void scrollToCursor() {
        NoteEditor noteEditor = editor.getNote().getSelection();
        // Places the caret view at the selection end without showing it, then shows the keyboard;
        // a null point does neither.
        PointPosition point = editor.getHitLocate().caretAt(noteEditor.getSelectionEnd());
        if (point == null) return;
        updateCursorPosition(point.x - point.width / 2, point.y, point.height, false, false);
        editor.showSoftKeyboardWithoutCallback();
    }

    public void setHandleVisibility(boolean visible) {
        if (dragHandle != null) {
            // Forwarded to dragHandle as its selecting-end state.
            dragHandle.setSelectingEnd(visible);
        }
    }

    public void registerTouchListeners(TouchInterceptor interceptor) {
        // Registers the menu overlay, caret and selection views with the interceptor and sets its
        // slop to 100.
        interceptor.addHandler(handleMenuView);
        interceptor.addHandler(cursorHandle);
        interceptor.addHandler(endHandle);
        interceptor.setSlop(100);
    }
}

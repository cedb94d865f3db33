/*
 * A scrollable note editor view. openNote fills the shared NoteInfo, opens or creates the note
 * directory as a NoteCore, and calls loadNote. loadNote builds the gesture handlers, item list,
 * caret locator, command handler and menu, then hooks clipboard access, path resolving, undo
 * statistics and audio-aware undo checks into the core. dispatchDraw paints only the items near
 * the visible area, clipped under the date header. Touch passes through TouchInterceptor and
 * GestureDispatcher until reapplyScroll sets inputLocked, which release also triggers.
 */
package cn.norvavio.note.edit;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;

import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.Callback;
import cn.norvavio.note.base.NoteService2;
import cn.norvavio.note.base.cache.AudioController;
import cn.norvavio.note.base.cache.RequestTracker;
import cn.norvavio.note.base.cache.VoiceRecorder;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.base.util.DisplayUtil;
import cn.norvavio.note.base.util.ToastUtil;
import cn.norvavio.note.res.Dimens;
import cn.norvavio.note.res.StringRes;
import cn.norvavio.note.core.AudioTag;
import cn.norvavio.note.core.ChangeVerifier;
import cn.norvavio.note.core.text.TextHolder;
import cn.norvavio.note.core.KNoteRestoreManager;
import cn.norvavio.note.core.KParagraph;
import cn.norvavio.note.core.NoteCore;
import cn.norvavio.note.core.NoteEditor;
import cn.norvavio.note.core.NoteInfo;
import cn.norvavio.note.core.ParagraphContent;
import cn.norvavio.note.core.ResourceLookup;
import cn.norvavio.note.core.util.NoteFileLister;
import cn.norvavio.note.edit.action.EditCommandHandler;
import cn.norvavio.note.edit.conflict.ConflictReceiver;
import cn.norvavio.note.edit.input.InputMethodHelper;
import cn.norvavio.note.edit.layout.DateHeader;
import cn.norvavio.note.edit.layout.EditLayoutConfig;
import cn.norvavio.note.edit.layout.NoteItem;
import cn.norvavio.note.edit.layout.NoteItemList;
import cn.norvavio.note.edit.layout2.CaretLocator;
import cn.norvavio.note.edit.ui.EditScrollLayout;
import cn.norvavio.note.edit.ui.TextScrollBar;
import cn.norvavio.note.edit.ui.audio.AudioRecordController;
import cn.norvavio.note.edit.ui.contextmenu.ContextMenuManager;
import cn.norvavio.note.edit.ui.gesture.GestureDispatcher;
import cn.norvavio.note.edit.ui.gesture.SelectionGestureHandler;
import cn.norvavio.note.edit.ui.gesture.StateListener;
import cn.norvavio.note.edit.ui.gesture.TouchInterceptor;
import cn.norvavio.note.edit.ui.tool.TitleBar;
import cn.norvavio.note.edit.util.BitmapCache;
import cn.norvavio.note.edit.util.FileUtils;
import cn.norvavio.note.edit.util.InvalidateNotifier;
import cn.norvavio.note.edit.util.RectInvalidateNotifier;
import cn.norvavio.note.edit.util.ScrollHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NoteEditView extends EditScrollLayout {

	/**
	 * NoteInfo fields are used as follows: title is the folder name, count is the star state,
	 * summary is the group id, modifiedTime and version are the remind time and type, and key is
	 * the checksum.
	 */
	NoteInfo info = new NoteInfo();

	NoteCore note;
	NoteItemList layouts;
	CaretLocator hitLocate;
	Rect clipBounds = new Rect();
	EditViews views;
	private EditCommandHandler commandCenter;
	private ContextMenuManager menu;

	private SelectionGestureHandler uiController;
	private TouchInterceptor touchHandler;
	private GestureDispatcher gestureHandler;
	private int toolbarHeight;
	/**
	 * While true, dispatchTouchEvent and onTouchEvent return false and onInterceptTouchEvent
	 * returns true, so no touch reaches the editor. loadNote resets it to false.
	 */
	boolean inputLocked = false;
	private ArrayList<StateListener> scrollListeners = new ArrayList<>();

	/**
	 * Set when a star, group or remind change is marked or sent to the server.
	 */
	boolean dirty;
	private BroadcastReceiver conflictReceiver;

	/**
	 * Cleared on the first layout pass with non-zero height, so that pass's one-time work runs
	 * only once.
	 */
	private boolean firstLayoutPending = true;
	/**
	 * Set only for a newly created note. clearPendingLayout consumes it to put the caret at the
	 * end.
	 */
	private boolean pendingLayout;
	/**
	 * Runs 200 ms after onLayout sees a width change: it detaches the core, reloads margins and
	 * hides the keyboard. Any Throwable is dropped.
	 */
	private Runnable deferredLayoutTask = new Runnable() {
		@Override
		public void run() {
			try {
				if (note != null) {
					note.detachAll();
				}
				updateLayoutSize();
				hideSoftKeyboard();
			} catch (Throwable e) {
			}
		}
	};

	public NoteEditView(Context context) {
		super(context);
	}

	public NoteEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void registerConflictReceiver() {
		// Bound to the current note and id. It is registered only for notes whose directory
		// already existed, and release unregisters it.
		conflictReceiver = new ConflictReceiver(getNote(), info.getId());

		IntentFilter intentFilter = new IntentFilter("cn.norvavio.note.noteservice.broadcast.CONFLICT_NOTE");
		getContext().registerReceiver(conflictReceiver, intentFilter);
	}

	private void setupListeners() {

		// A clipboard-backed text source. getText returns an empty string when there is no primary
		// clip or it has no items, and otherwise coerces the first item to text.
		note.setDataSource(new TextHolder() {

			@Override
			public CharSequence getText() {
				ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				if (!clipboard.hasPrimaryClip()) {
					return "";
				}
				ClipData data = clipboard.getPrimaryClip();
				if (data.getItemCount() > 0) {
					return data.getItemAt(0).coerceToText(getContext());
				} else {
					return "";
				}
			}

			@Override
			public void setText(CharSequence text) {
				ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clipdata = ClipData.newPlainText("simple text", text);
				clipboard.setPrimaryClip(clipdata);
			}

			@Override
			public boolean hasText() {
				ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				return clipboard.hasPrimaryClip();
			}
		});
		note.setName(FileUtils.rootPath);

		note.setResolver(new NoteCore.FileKeyResolver() {
			@Override
			public String resolvePath(String path) {
				return NoteFileLister.encodePath(path);
			}

			@Override
			public String getFileKey(String fid) {
				return NoteService2.getFileKey2(fid);
			}
		});

		note.getRestoreManager().setListener(new KNoteRestoreManager.RestoreCallback() {

			@Override
			public void onFlush(int size) {
				// Buckets the flush size for statistics. For example, 7 falls in "six_to_ten",
				// while 0 or anything above 20 records nothing.
				if (size >= 1 && size <= 5) {
					Statistics.recordEventWithValue("note_edit_undo_continuity", "one_to_five");
				}
				if (size >= 6 && size <= 10) {
					Statistics.recordEventWithValue("note_edit_undo_continuity", "six_to_ten");
				}
				if (size >= 11 && size <= 15) {
					Statistics.recordEventWithValue("note_edit_undo_continuity", "eleven_to_fifteen");
				}
				if (size >= 16 && size <= 20) {
					Statistics.recordEventWithValue("note_edit_undo_continuity", "sixteen_to_twenty");
				}
			}
		});

		note.setListener(new ChangeVerifier() {

			@Override
			public boolean canRestoreNodes(List<KParagraph> oldList, List<KParagraph> newList) {
				// record audio
				if (VoiceRecorder.getInstance().isRecording()) {
					// While recording, find the old audio paragraph (type 2) that is the recording
					// target. The restore is allowed only if that same tag is still in the new
					// list; if no target is found, _delete stays true and the restore is refused.
					AudioTag target = null;
					for (KParagraph paragraph : oldList) {
						int paraType = paragraph.getContent().getType();
						if (paraType != 2) {
							continue;
						}

						AudioTag block = paragraph.getContent().getBlock();
						if (block == null) {
							continue;
						}

						if (VoiceRecorder.getInstance().isRecordingTo(block.getPath())) {
							target = block;
							break;
						}
					}

					boolean _delete = true;
					if (target != null) {
						for (KParagraph paragraph : newList) {
							if (target.equals(paragraph.getContent().getBlock())) {
								_delete = false;
								break;
							}
						}
					}

					if (_delete) {
						ToastUtil.showToast(StringRes.note_audio_recording_forbid_exit);
						return false;
					} else {
						return true;
					}
				} else if (!AudioController.getInstance().isPlaying()) {
					return true;
				}

				// playing audio

				AudioTag audioTag = null;
				// During playback, block paths are resolved against the note's base directory. If
				// the playing block is missing from the new list, playback stops, but the restore
				// still goes ahead.
				for (KParagraph paragraph : oldList) {
					int paraType = paragraph.getContent().getType();
					if (paraType != 2) {
						continue;
					}

					AudioTag block = paragraph.getContent().getBlock();
					if (block == null) {
						continue;
					}

					File file = new File(note.getBaseDir(), block.getPath());
					boolean isPlaying = AudioController.getInstance().isPlayingFile(file.getPath());
					if (isPlaying) {
						audioTag = block;
						break;
					}
				}

				boolean _delete = true;
				if (audioTag != null) {
					for (KParagraph paragraph : newList) {
						if (audioTag.equals(paragraph.getContent().getBlock())) {
							_delete = false;
							break;
						}
					}
				}

				if (_delete) {
					AudioController.getInstance().stopIfPlaying();
				}

				return true;
			}

			@Override
			public boolean canRestoreInserted(Map<Integer, ParagraphContent> inserted) {
				// Refuses the restore if any inserted audio is the recording target. An inserted
				// audio that is playing is stopped and released, and entries without a block are
				// skipped.
				if (inserted == null || inserted.size() == 0) {
					return true;
				}

				for (Map.Entry<Integer, ParagraphContent> entry : inserted.entrySet()) {
					ParagraphContent content = entry.getValue();
					AudioTag tag = content.getBlock();
					if (tag == null) {
						continue;
					}

					// 录音中不给撤销
					if (VoiceRecorder.getInstance().isRecordingTo(tag.getPath())) {
						ToastUtil.showToast(StringRes.note_audio_recording_forbid_exit);
						return false;
					}

					File file = new File(note.getBaseDir(), tag.getPath());
					boolean isPlaying = AudioController.getInstance().isPlayingFile(file.getPath());
					if (isPlaying) {
						AudioController.getInstance().stopIfPlaying();
						AudioController.getInstance().release();
					}
				}

				return true;
			}

			@Override
			public boolean canRestoreDeleted(Map<Integer, ParagraphContent> deleted) {
				if (deleted == null || deleted.size() == 0) {
					return true;
				}

				// can turns false on a recording target. play and itemIndex keep the last playing
				// entry, whose footer is refreshed after playback stops.
				boolean can = true;
				boolean play = false;
				int itemIndex = -1;
				for (Map.Entry<Integer, ParagraphContent> entry : deleted.entrySet()) {
					ParagraphContent content = entry.getValue();
					AudioTag tag = content.getBlock();
					if (tag == null) {
						continue;
					}

					// 录音中不给撤销
					if (VoiceRecorder.getInstance().isRecordingTo(tag.getPath())) {
						ToastUtil.showToast(StringRes.note_audio_recording_forbid_exit);
						can = false;
						break;
					}

					File file = new File(note.getBaseDir(), tag.getPath());
					boolean isPlaying = AudioController.getInstance().isPlayingFile(file.getPath());
					if (isPlaying) {
						play = true;
						itemIndex = entry.getKey();
					}
				}

				if (!can || !play) {
					return can;
				}

				AudioController.getInstance().stopIfPlaying();

				// The key is used as an item index, checked against getCount().
				if (itemIndex < getLayouts().getCount()) {
					NoteItem item = getLayouts().getItemAt(itemIndex);
					item.getFooter().refresh();
				}
				return true;
			}
		});

		note.setStorage(new ResourceLookup() {

			@Override
			public <T> T find(String name) {
				// Looks up a system service by name, with an unchecked cast to whatever type the
				// caller expects.
				return (T) getContext().getSystemService(name);
			}
		});
	}

	/**
	 * Construction order matters. The touch interceptor wraps uiController. The item list gets the
	 * header from the remind fields before CaretLocator takes the list. setupListeners runs last,
	 * once note is set.
	 */
	protected void loadNote(NoteCore newNote) {
		inputLocked = false;
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		InputMethodHelper.markSoftInputShown();

		EditLayoutConfig.init(AppBase.getInstance());
		// Content width is the screen width minus both side margins; for example, 1080 - 2×48 =
		// 984.
		int viewWidth = DisplayUtil.getScreenWidth(getContext()) - getResources().getDimensionPixelSize(Dimens.note_edit_margin_leftright) * 2;
		EditLayoutConfig.loadContentMargins(new Rect(0, 0, viewWidth, DisplayUtil.getScreenHeight(getContext())), false);

		this.note = newNote;
		this.note.setInfo(this.info);

		uiController = new SelectionGestureHandler(this);
		touchHandler = new TouchInterceptor(this, new TouchInterceptor.LocalizedTouchListener(this, uiController));

		gestureHandler = new GestureDispatcher(this);
		uiController.registerTouchListeners(touchHandler);

		TextScrollBar bar = uiController.createMenu();
		setTextScrollBar(bar);
		layouts = new NoteItemList(this.note, uiController.createMenuCallback());
		if (info != null) {
			long time = info.getModifiedTime();
			int type = info.getVersion();
			layouts.setHeader(time, type);
		}

		hitLocate = new CaretLocator(this.note, layouts, AppBase.getInstance());
		commandCenter = new EditCommandHandler(this);
		menu = new ContextMenuManager(this);

		addScrollListener(uiController);
		setupListeners();
	}

	public void addScrollListener(StateListener listener) {
		if (!scrollListeners.contains(listener)) {
			scrollListeners.add(listener);
		}
	}

	public void openNote(String name, String id, int state, long remindDate, int remindType, boolean success, String group, String checksum) {

		// views is created first so that setRemindTime can refresh the title bar. layouts is still
		// null here, which is why setRemindTime guards it.
		views = new EditViews(this);
		info.setId(id);
		info.setTitle(name);
		info.setCount(state);
		info.setKey(checksum);

		setRemindTime(remindDate, remindType, success, null);

		RectInvalidateNotifier.install(this);
		InvalidateNotifier.install(this);

		String path = FileUtils.getNoteDir(name);
		File dir = new File(path);
		// An existing directory is opened, its group is set locally only, and conflicts are
		// watched. A missing directory is created, its group is sent to the server, and the caret
		// is marked to move to the end on first layout.
		if (dir.exists()) {
			NoteCore newNote = NoteCore.open(dir.getAbsolutePath());
			loadNote(newNote);
			if (!TextUtils.isEmpty(group)) {
				setGroupId(group, false);
			}
			registerConflictReceiver();
		} else {
			NoteCore newNote = NoteCore.create(dir.getAbsolutePath());
			loadNote(newNote);
			if (!TextUtils.isEmpty(group)) {
				setGroupId(group, true);
			}
			pendingLayout = true;
		}
	}

	public void setStarState(int starState, boolean markDirty) {
		info.setCount(starState);

		if (views != null) {
			views.hideTitleView();
		}
		if (markDirty) {
			dirty = true;
		}
	}

	public void setGroupId(String groupId, boolean needAddToServer) {
		// Returns early when the group is unchanged, so no server call or layout happens.
		if (TextUtils.equals(groupId, info.getSummary())) {
			return;
		}

		if (needAddToServer) {
			NoteService2.setGroup2(info.getId(), groupId);
			dirty |= true;
		}
		info.setSummary(groupId);

		if (views != null) {
			views.collapseTitleView();
		}
		requestLayout();
	}

	public void setRemindTime(long remindTime, int remindType, boolean needAddToServer, final Runnable done) {
		// Returns early only when both time and type match the stored values.
		if (info.getModifiedTime() == remindTime && info.getVersion() == remindType) {
			return;
		}

		if (needAddToServer) {
			// done runs only from the server callback; when needAddToServer is false it is never
			// called.
			NoteService2.setRemind2(info.getId(), remindTime, remindType, new Callback<Boolean>() {
				@Override
				public void onResult(Boolean aBoolean) {
					if (done != null) {
						done.run();
					}
				}
			});
			dirty = true;
		}

		info.setModifiedTime(remindTime);
		info.setVersion(remindType);

		if (views != null) {
			views.showTitleView();
		}
		if (layouts != null) {
			layouts.setHeader(remindTime, remindType);
		}
		invalidate();
		requestLayout();
	}

	public boolean isLocked() {
		return inputLocked;
	}

	public boolean handleInput(NoteEditor.TextPosition textPos) {
		return ScrollHelper.scrollToPosition(this, textPos);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		canvas.getClipBounds(clipBounds);

		DateHeader header = layouts.getHeader();
		if (header != null) {
			canvas.save();
			Rect clip = this.clipBounds;
			// Items are clipped above the header's top. Once they are drawn, the clip is restored
			// and the header is painted over them.
			canvas.clipRect(clip.left, clip.top, clip.right, Math.min(clip.bottom, header.getRect().top));
		}

		// Drawing cutoff: the scroll position plus two view heights.
		int bottom = relayoutIfKeyboardShown();

		int h = 0;
		int count = layouts.getCount();
		// Items ending above the clip top are skipped and those overlapping the clip are drawn.
		// The loop stops at the first item past the clip bottom whose end exceeds the cutoff. For
		// example, with scrollY 0 and height 1920, the cutoff is 3840.
		for (int i = 0; i < count; i++) {
			NoteItem layout = layouts.getItemAt(i);

			h = layout.getTop() + layout.getHeight2();
			if (h >= clipBounds.top) {
				if (layout.getTop() <= clipBounds.bottom) {
					layout.draw2(canvas);
				} else if (h > bottom) {
					break;
				}
			}
		}

		// update clip
		Rect visibleRect = getRenderRect();
		// h is the bottom of the last item examined. The render bounds here only grow, never
		// shrink.
		h = computeRenderBottom(h);
		if (visibleRect.height() < h) {
			setRenderBounds(visibleRect.left, visibleRect.top, visibleRect.right, h);
		}

		if (header != null) {
			canvas.restore();
			header.draw(canvas);
		}

		uiController.draw(canvas);

		if (textScrollBar != null) {
			textScrollBar.draw(canvas);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (inputLocked) {
			return false;
		}

		// Touch state is updated before dispatch even starts, and a down event also stops any
		// fling.
		touchHandler.updateTouchState(ev);

		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			stopFling();
		}

		return super.dispatchTouchEvent(ev);
	}

	public final EditCommandHandler getCommandCenter() {
		return commandCenter;
	}

	public String getFolderPath() {
		return info.getTitle();
	}

	public String getGroupId() {
		return info.getSummary();
	}

	public CaretLocator getHitLocate() {
		return hitLocate;
	}

	public NoteInfo getInfo() {
		return info;
	}

	public NoteItemList getLayouts() {
		return layouts;
	}

	public ContextMenuManager getMenu() {
		return menu;
	}

	public NoteCore getNote() {
		return note;
	}

	public String getNoteId() {
		return info.getId();
	}

	public DateHeader getRemindLayout() {
		return layouts.getHeader();
	}

	public long getRemindTime() {
		return info.getModifiedTime();
	}

	public int getRemindType() {
		return info.getVersion();
	}

	public int getRenderBottomWithToolbar() {
		// Bottom of the render area minus the toolbar height, which onLayout sets to 0 when the
		// keyboard is hidden.
		return getRenderBottom() - getToolbarHeight();
	}

	public int getStarState() {
		return info.getCount();
	}

	public TitleBar getTitleView() {
		return views.titleView;
	}

	public int getToolbarHeight() {
		return toolbarHeight;
	}

	public SelectionGestureHandler getUIController() {
		return uiController;
	}

	public EditViews getViews() {
		return views;
	}

	protected int relayoutIfKeyboardShown() {
		// Looks two view heights below the current scroll position; dispatchDraw uses this as its
		// stop limit.
		return getScrollY() + getHeight() * 2;
	}

	/**
	 * Teardown: it locks input and cancels the touch in progress, stops the record timer if the
	 * controller exists, clears the notifiers and request tracker, and unbinds the input-method
	 * listener. The bitmap cache is cleared 500 ms later. A repeat call returns early.
	 */
	public void reapplyScroll() {
		if (inputLocked) {
			return;
		}
		inputLocked = true;
		touchHandler.cancel();

		AudioRecordController recordMenu = views.peekMenuPanel();
		if (recordMenu != null) {
			recordMenu.cancelTimer();
		}

		RectInvalidateNotifier.clear();
		InvalidateNotifier.clear();
		RequestTracker.getInstance().clear();
		InputMethodHelper.unbindInputMethodChange(this);

		postDelayed(new Runnable() {
			@Override
			public void run() {
				BitmapCache.clearAll();
			}
		}, 500);
	}

	protected void onEditReady() {
	}

	public void handleBack() {
		// Back first closes an open tool panel; only when none is open does it hide the keyboard.
		if (views != null && views.hasSelection()) {
			views.clearSelection();
		} else {
			hideSoftKeyboard();
		}
	}

	public boolean isGestureActive() {
		return touchHandler.isTouching();
	}

	protected boolean isPendingLayout() {
		return pendingLayout;
	}

	public void release() {
		if (conflictReceiver != null) {
			getContext().unregisterReceiver(conflictReceiver);
			conflictReceiver = null;
		}
		reapplyScroll();
	}

	public void reload() {
		// The conflict check is requested only when the note directory exists.
		String path = FileUtils.getNoteDir(info.getTitle());
		File dir = new File(path);
		if (dir.exists()) {
			NoteService2.checkNoteCoreConflict2(info.getId());
		}

		if (isKeyboardShowing() && uiController != null && note != null && note.getSelection().isEmpty() && !uiController.isCursorVisible()) {
			uiController.scrollToCursor();
		}

		updateLayoutSize();
		requestLayout();
	}

	public void dismissPanels() {
		if (uiController != null) {
			uiController.hideCursor();
		}
	}

	public void updateClipBottom() {
		if (layouts != null) {
			// The render bottom comes from the content bottom and is padded by
			// computeRenderBottom.
			int bottom = computeRenderBottom(layouts.getContentBottom());
			setRenderBounds(0, 0, getWidth(), bottom);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (inputLocked) {
			return true;
		}
		if (touchHandler.interceptTouchEvent(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		boolean layoutChanged = false;
		// A width change counts only after a width has been recorded, so the first layout never
		// triggers the deferred task.
		if (getVisibleRect().getWidth() > 0 && getVisibleRect().getWidth() != (r - l)) {
			layoutChanged = true;
		}

		boolean isKeyboardShow = isKeyboardShowing();
		// The toolbar height counts only while the keyboard is showing.
		toolbarHeight = isKeyboardShow ? getResources().getDimensionPixelSize(Dimens.note_edit_bottom_layout_height) : 0;
		setVisibleBounds(l, t, r, b);

		if (getRenderRect().isEmpty()) {
			setRenderBounds(0, 0, getWidth(), getHeight());
		}

		if (changed && note.getSelection() != null) {
			updateClipBottom();

			// first open empty layout
			if (b > t && firstLayoutPending) {
				firstLayoutPending = false;
				clearPendingLayout();

				if (layouts.isFirstEmpty()) {
					scrollTo(0, layouts.getHeaderHeight());
				}
			}

			// This branch runs when a keyboard request is pending and the keyboard is now visible.
			// It closes the request, brings the cursor into view and signals onEditReady.
			if (InputMethodHelper.isSoftInputShown() && isKeyboardShow) {
				InputMethodHelper.finishSoftInputRequest();

				if (isKeyboardShowing() && uiController != null && note != null && note.getSelection().isEmpty() && !uiController.isCursorVisible()) {
					uiController.scrollToCursor();
				}
				handleInput(note.getSelection().getCursor());
				onEditReady();
			} else {
				if (!isKeyboardShow && getUIController() != null) {
					getUIController().hideCursorIfNotInput();
				}
			}
		}

		if (layoutChanged) {
			// Debounced: each width change restarts the 200 ms delay.
			removeCallbacks(deferredLayoutTask);
			postDelayed(deferredLayoutTask, 200);
		}

		super.onLayout(changed, l, t, r, b);
	}

	private int computeRenderBottom(int props) {
		// Bottom = content bottom + caret radius + header height, but never less than the visible
		// bottom plus header height. For example, 2000 + 10 + 150 = 2160 unless the visible floor
		// is higher.
		int bottom = props;
		bottom = bottom + EditLayoutConfig.getCaretRadius();
		if (layouts != null && layouts.getHeader() != null) {
			bottom += layouts.getHeader().getTotalHeight();
		}
		bottom = Math.max(getVisibleRect().getBottom() + layouts.getHeaderHeight(), bottom);
		return bottom;
	}

	private void clearPendingLayout() {
		if (pendingLayout) {
			pendingLayout = false;
			uiController.moveCaretToEnd();
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Each listener gets the new scroll y and whether a touch or an unfinished fling is still
		// moving the content.
		for (int i = 0; i < scrollListeners.size(); i++) {
			scrollListeners.get(i).onStateChanged(t, isGestureActive() || !isFlingFinished());
		}
	}

	private void updateLayoutSize() {
		int viewWidth = DisplayUtil.getScreenWidth(getContext()) - getResources().getDimensionPixelSize(Dimens.note_edit_margin_leftright) * 2;
		EditLayoutConfig.loadContentMargins(new Rect(0, 0, viewWidth, DisplayUtil.getScreenHeight(getContext())), false);
		layouts.setItemsTop(EditLayoutConfig.getContentTop());
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (inputLocked) {
			return false;
		}

		// The gesture dispatcher gets the first chance at the event; only if it declines does the
		// touch interceptor handle it.
		if (gestureHandler.dispatchTouch(e)) {
			return true;
		}

		return touchHandler.dispatchTouchEvent(e);
	}
}

/*
 * Sorts note lists by one of two user-selectable orders and remembers the choice in shared storage
 * under a key per user. setUser picks the storage key and loads the saved option, and
 * setSortOption changes and saves it. sortNotes fills in a default title for untitled image-only
 * notes, then sorts with the comparator matching the option's ordinal. Both orders put
 * higher-priority notes first. The option is stored as the SortOptions ordinal written as a
 * decimal string.
 */
package cn.norvavio.note.main.notelist;

import android.text.TextUtils;

import cn.norvavio.note.R;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.sharedstorage.PersistentsMgr;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.model.NoteInfo;
import cn.norvavio.note.model.UserInfo;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

import java.text.Collator;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class NoteSorter {

    /**
     * Storage key of the current user; null until the constructor's setUser call.
     */
    private String sortKey;
    /**
     * Ordinal of the chosen SortOptions value.
     */
    private int sortOption = 0;

    public NoteSorter() {
        setUser(NoteServiceClient.getInstance().getOnlineUser());
    }

    /**
     * Finds the SortOptions value with this ordinal; an unknown value such as 5 or -1 falls back
     * to update-time order.
     */
    private Comparator<Note> getComparator(int option) {
        for (SortOptions sortOption : SortOptions.values()) {
            if (sortOption.ordinal() == option) {
                return sortOption.comparator;
            }
        }
        return updateTimeComparator;
    }

    public List<SortOptions> getSortOptions() {
        return Arrays.asList(SortOptions.UPDATE_TIME, SortOptions.TITLE);
    }

    /* 设置当前用户 */
    public void setUser(UserInfo user) {
        // Signed-out use shares the key note_sort_local, and each signed-in user gets note_sort_
        // plus their id; calling again with the same user changes nothing.
        String key = (null == user) ? "note_sort_local" : "note_sort_" + user.getId();
        if (!key.equals(sortKey)) {
            String sortString = PersistentsMgr.getSharedStorage().getString(key, "");
            // 用户变成登录模式时，将非登录模式的图标排序类型同步至用户，没有用户存储的情况下
            if ("note_sort_local".equals(sortKey) && TextUtils.isEmpty(sortString)) {
                // For example, option 1 chosen while signed out, then user 42 signing in with
                // nothing saved, writes 1 under note_sort_42 and keeps 1.
                sortKey = key;
                PersistentsMgr.getSharedStorage().putString(key, String.valueOf(this.sortOption));
            } else {
                sortKey = key;
                // With nothing stored the option defaults to update time; a stored non-numeric
                // string makes parseInt throw NumberFormatException.
                int sortOption = TextUtils.isEmpty(sortString) ? SortOptions.UPDATE_TIME.ordinal() : Integer.parseInt(sortString);
                this.sortOption = sortOption;
            }
        }
    }

    /**
     * 排序笔记
     *
     * @param notes 要排序的笔记
     */
    public void sortNotes(List<Note> notes) {
        // Null or empty lists are left untouched.
        if (notes == null || notes.size() == 0) {
            return;
        }

        // 放置图片类型的无标题笔记
        for (Note note : notes) {
            NoteInfo noteInfo = note.getInfo();
            String summary = noteInfo.getSummary();
            String title = note.getInfo().getTitle();
            if (TextUtils.isEmpty(summary) && TextUtils.isEmpty(title) && !TextUtils.isEmpty(noteInfo.getThumbnail())) {
                // Changes the note's title in place, so the placeholder stays on the objects after
                // sorting.
                noteInfo.setTitle(AppBase.getInstance().getString(R.string.note_img_default_info));
            }
        }

        // Collections.sort is stable, so notes the comparator ranks equal keep their incoming
        // order.
        Collections.sort(notes, getComparator(sortOption));
    }


    /**
     * Returns true when the option was already set and nothing was saved. Returns false when it
     * changed and was written under the current user's key.
     */
    public boolean setSortOption(int option) {
        boolean isEqual = sortOption == option;
        if (!isEqual) {
            this.sortOption = option;
            PersistentsMgr.getSharedStorage().putString(sortKey, String.valueOf(sortOption));
        }
        return isEqual;
    }

    public int getSortOption() {
        return sortOption;
    }

    public void reloadSortOption() {
        // Rereads the saved option for the current key; an empty value keeps the in-memory one.
        String sortString = PersistentsMgr.getSharedStorage().getString(sortKey, "");
        int sortOption;
        if (TextUtils.isEmpty(sortString)) {
            return;
        } else {
            sortOption = Integer.parseInt(sortString);
        }
        if (sortOption != this.sortOption) {
            this.sortOption = sortOption;
        }
    }

    /**
     * Each option carries its label string resource and its comparator. Its ordinal is the value
     * saved and passed to setSortOption, so reordering the constants changes the meaning of stored
     * values.
     */
    public enum SortOptions {

        UPDATE_TIME(R.string.sort_option_update_time, updateTimeComparator),
        TITLE(R.string.sort_option_title, titleComparator),;

        public final int msgRes;
        public final Comparator<Note> comparator;

        SortOptions(int msg, Comparator<Note> comparator) {
            this.msgRes = msg;
            this.comparator = comparator;
        }
    }

    /**
     * Higher priority first, then most recently updated first; at equal priority a note updated at
     * 2000 ms sorts before one updated at 1000 ms.
     */
    private static Comparator<Note> updateTimeComparator = new Comparator<Note>() {
        @Override
        public int compare(Note lhs, Note rhs) {
            if (lhs.getProperty().getPriority() < rhs.getProperty().getPriority()) {
                return 1;
            } else if (lhs.getProperty().getPriority() > rhs.getProperty().getPriority()) {
                return -1;
            } else {
                long l = lhs.getInfo().getUpdateTime();
                long r = rhs.getInfo().getUpdateTime();
                if (l < r) {
                    return 1;
                } else if (l > r) {
                    return -1;
                }
            }
            return 0;
        }
    };

    /**
     * Compares titles with Chinese-locale collation rules rather than raw character codes.
     */
    private final static Comparator<Object> collator = Collator.getInstance(Locale.CHINA);
    /**
     * Higher priority first, then by list title under the collator with null treated as empty,
     * then newest update first as the tie-breaker.
     */
    private static Comparator<Note> titleComparator = new Comparator<Note>() {
        @Override
        public int compare(Note lhs, Note rhs) {


            if (lhs.getProperty().getPriority() < rhs.getProperty().getPriority()) {
                return 1;
            } else if (lhs.getProperty().getPriority() > rhs.getProperty().getPriority()) {
                return -1;
            } else {
                String lTitle = listTitle(lhs.getInfo());
                String rTitle = listTitle(rhs.getInfo());
                lTitle = lTitle == null ? "" : lTitle;
                rTitle = rTitle == null ? "" : rTitle;
                int ret = collator.compare(lTitle, rTitle);
                if (ret != 0)
                    return ret;
                long l = lhs.getInfo().getUpdateTime();
                long r = rhs.getInfo().getUpdateTime();
                return (l > r) ? -1 : ((l < r) ? 1 : 0);
            }
        }
    };

    /**
     * The title the note list shows: with no title, the summary's first line stands for it.
     */
    private static String listTitle(NoteInfo info) {
        String summary = info.getSummary();
        // The -1 limit keeps trailing empty pieces, but only element 0 is used, so a summary of ""
        // yields "" and "a\nb" yields "a"; a null summary returns the title, which may itself be
        // empty or null.
        return TextUtils.isEmpty(info.getTitle()) && summary != null ? summary.split("\n", -1)[0] : info.getTitle();
    }

    /**
     * Oldest creation time first.
     */
    public static final Comparator<Note> createTimeAscComparator = new Comparator<Note>() {
        @Override
        public int compare(Note lhs, Note rhs) {
            long l = lhs.getProperty().getCreateTime();
            long r = rhs.getProperty().getCreateTime();
            if (l < r) {
                return -1;
            } else if (l > r) {
                return 1;
            }
            return 0;
        }
    };

    /**
     * Compares update time, not creation time, with the newest first.
     */
    public static final Comparator<Note> createTimeDescComparator = new Comparator<Note>() {
        @Override
        public int compare(Note lhs, Note rhs) {
            long l = lhs.getInfo().getUpdateTime();
            long r = rhs.getInfo().getUpdateTime();
            if (l > r) {
                return -1;
            } else if (l < r) {
                return 1;
            }
            return 0;
        }
    };
}
